/*
 * Draws a status panel inside a Column. It starts with a monitoring header whose subtitle follows
 * the running flag, then shows three capability rows: maneuvers, sleepiness signs and operational
 * limit. The vehicle, camera and speed-limit states are read during composition, so changes to
 * them recompose the panel. Content is an extension on ColumnScope, so it can only be called from
 * within a Column or another ColumnScope receiver.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Traffic
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.vehicle.VehicleState

/**
 * Holds the inputs for one panel. Demo and running are plain values, so a new instance is needed
 * before the panel can reflect changes to them.
 */
internal class DriveAppPanelContent(
    private val demo: Boolean,
    private val running: Boolean,
    private val vehicleState: State<VehicleState>,
    private val cameraState: State<CameraState>,
    private val speedLimit: MutableIntState
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoundIcon(Icons.Outlined.Shield, FenreNexColors.secondary)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                    stringResource(R.string.ui_journey_monitoring),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                // Picks the active text when running is true, and the start-monitoring text when
                // it is false.
                Text(
                    stringResource(
                        if (running) R.string.ui_journey_active else R.string.ui_journey_start_monitoring
                    ),
                    color = FenreNexColors.textMuted,
                    fontSize = 11.sp
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // Demo mode takes priority over calibration: when demo is true, the calibrated flag is
        // never read.
        Capability(
            stringResource(R.string.ui_maneuvers),
            stringResource(
                if (demo) R.string.ui_demonstration
                else if (vehicleState.value.calibrated) R.string.ui_sensors_calibrated
                else R.string.ui_calibration_required
            ),
            Icons.Outlined.Speed,
            FenreNexColors.primary
        )
        // Checked in order: an eyes-closed warning wins. Otherwise any non-null face count,
        // including zero, shows active observation. Only a null count gives the no-observation
        // text.
        Capability(
            stringResource(R.string.ui_sleepiness_signs),
            stringResource(
                if (cameraState.value.eyesClosedWarning) R.string.ui_attention_required
                else if (cameraState.value.faceCount != null) R.string.ui_cabin_observation_active
                else R.string.ui_no_cabin_observation
            ),
            Icons.Outlined.Visibility,
            FenreNexColors.accent
        )
        // The speed limit's int value is converted to a string and used as the format argument of
        // the speed text, so 80 is passed as "80".
        Capability(
            stringResource(R.string.ui_operational_limit),
            stringResource(R.string.ui_speed_value, speedLimit.intValue.toString()),
            Icons.Outlined.Traffic,
            FenreNexColors.warning
        )
    }
}
