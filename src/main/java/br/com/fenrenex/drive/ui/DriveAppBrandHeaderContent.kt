/*
 * Builds the callbacks for BrandHeader. The mode switch flips demoMode only while no journey runs,
 * and the remote action opens the remote view.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.vehicle.VehicleRuntime
import br.com.fenrenex.drive.vehicle.VehicleState

@Composable
internal fun DriveAppBrandHeaderContent(
    demo: Boolean,
    running: Boolean,
    vehicleState: State<VehicleState>,
    vehicle: VehicleRuntime,
    demoMode: MutableState<Boolean>,
    context: Context,
    showRemote: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // When any key changes, a new lambda is built, so the captured running and demo values stay
    // current. Otherwise BrandHeader keeps the same instance. While running, the demo flag is
    // untouched and a message is shown instead.
    val onModeSwitch = remember(running, vehicleState, demo, vehicle, demoMode, context) {
        {
            // The mode switches only between journeys.
            if (running) message.value = context.getString(R.string.ui_mode_end_journey) else demoMode.value = !demo
        }
    }
    val onRemote = remember(showRemote) {
        { showRemote.value = true }
    }
    BrandHeader(demo, onModeSwitch, onRemote)
}
