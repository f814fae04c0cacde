/*
 * Wraps the driver-identification flow as a no-argument callback that UI code can hand over as a
 * single click handler. The context and state holders are captured when the object is built, and
 * each call forwards them unchanged to identifyDriver. The read-only holders expose vehicle,
 * platform, camera and driver status; the MutableState holders are the ones that identifyDriver is
 * able to update.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.vehicle.VehicleState

internal class DriveAppIdentifyDriverAction(
    private val context: Context,
    private val activeTrip: MutableState<Long?>,
    private val vehicleState: State<VehicleState>,
    private val remoteCameraChannel: State<Int?>,
    private val platformState: State<PlatformState>,
    private val cameraState: State<CameraState?>,
    private val message: MutableState<String?>,
    private val driverState: State<DriverIdentityState?>,
    private val driverSessionAtOpen: MutableState<String?>,
    private val showDriver: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * The holders are passed rather than their values, so identifyDriver sees the values current
     * at the time of the click.
     */
    override fun invoke() {
        identifyDriver(
            context,
            activeTrip,
            vehicleState,
            remoteCameraChannel,
            platformState,
            cameraState,
            message,
            driverState,
            driverSessionAtOpen,
            showDriver,
        )
    }
}
