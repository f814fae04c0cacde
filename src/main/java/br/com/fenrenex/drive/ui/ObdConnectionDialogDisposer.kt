/*
 * Acts as a DisposableEffect cleanup result that calls detachPanel on the discovery when the
 * effect leaves composition or restarts.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import br.com.fenrenex.drive.vehicle.ObdBluetoothDiscovery

class ObdConnectionDialogDisposer(
    private val discovery: ObdBluetoothDiscovery
) : DisposableEffectResult {

    override fun dispose() {
        discovery.detachPanel()
    }
}
