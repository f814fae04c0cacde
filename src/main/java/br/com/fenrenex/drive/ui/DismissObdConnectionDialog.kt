package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.vehicle.ObdBluetoothDiscovery

/** Detaches the dialog from discovery before closing it. */
internal fun dismissObdConnectionDialog(discovery: ObdBluetoothDiscovery, onDismiss: () -> Unit) {
    discovery.detachPanel()
    onDismiss()
}
