/*
 * Wraps dismissal as a function object that passes its discovery and callback to
 * dismissObdConnectionDialog when invoked.
 */
package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.vehicle.ObdBluetoothDiscovery

internal class ObdConnectionDialogDismissAction(
    private val discovery: ObdBluetoothDiscovery,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dismissObdConnectionDialog(discovery, onDismiss)
    }
}
