/*
 * Declares a device admin receiver that overrides no callbacks.
 */
package br.com.fenrenex.drive.dedicated

import android.app.admin.DeviceAdminReceiver

class DedicatedDeviceAdminReceiver : DeviceAdminReceiver()
