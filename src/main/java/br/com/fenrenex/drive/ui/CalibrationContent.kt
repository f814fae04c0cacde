/*
 * Builds the g-force calibration section of a column: a title whose badge shows whether the
 * vehicle state is calibrated, an instruction line, a calibrate button and a readout of the
 * current longitudinal and lateral g. Every value is read from vehicleState.value during
 * composition, so the badge and the readout recompose whenever a new VehicleState is published.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.vehicle.VehicleRuntime
import br.com.fenrenex.drive.vehicle.VehicleState

@Composable
internal fun ColumnScope.CalibrationContent(runtime: VehicleRuntime, context: Context, running: Boolean, vehicleState: State<VehicleState>, message: MutableState<String?>) {
    SectionTitle(stringResource(R.string.ui_g_force), if (vehicleState.value.calibrated) stringResource(R.string.ui_calibrated) else stringResource(R.string.ui_adjust))
    Text(stringResource(R.string.ui_calibration_instructions), color = FenreNexColors.textMuted, fontSize = 11.sp)
    // The click lambda is remembered per runtime and context, so recompositions reuse it. The
    // button is enabled only while running is true.
    Button(onClick = remember(runtime, context) {
        {
            // Calibration is requested first, and then a hint telling the user to keep still is
            // shown through the shared message state. context.getString is used because
            // stringResource can only be called from composable code, not from a click handler.
            runtime.calibrate()
            message.value = context.getString(R.string.ui_calibration_keep_still)
        }
    }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), enabled = running) { Text(stringResource(R.string.ui_calibrate_mount)) }
    // Longitudinal g fills the first slot of ui_g_axes and lateral g the second; both go through
    // decimal first.
    Text(stringResource(R.string.ui_g_axes, decimal(vehicleState.value.longitudinalG), decimal(vehicleState.value.lateralG)),
        modifier = Modifier.padding(top = 12.dp),
        color = FenreNexColors.accent,
        fontSize = 10.sp)
}
