/*
 * Renders the driver-monitoring card from two sources: the calibration state flow read from the
 * camera controller and the CameraState passed in by the caller. The calibration status selects
 * one string resource, and CameraState decides whether the calibrate button is enabled, which
 * monitoring message and colour appear, and whether the error notice is shown. Pressing the button
 * calls requestDriverCalibration on the same controller. Any new value from the calibration flow
 * or any new CameraState recomposes the card.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.camera.CameraMode
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.camera.DriverCalibrationStatus
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * Card de Driver Monitoring. Mostra o estado de calibração do motorista, permite solicitar nova
 * calibração quando a câmera da cabine está ativa e apresenta o status do monitoramento.
 */
@Composable
fun DriverDmsCard(
    camera: CameraController,
    state: CameraState,
    modifier: Modifier = Modifier,
) {
    // Collection runs only while the lifecycle is at least STARTED, so the card stops tracking
    // calibration updates in the background and resumes with the latest value when visible again.
    val calibrationState by camera.driverCalibrationState.collectAsStateWithLifecycle()
    // Used as an expression without an else branch, this when must cover every status, so a new
    // DriverCalibrationStatus value will not compile until it is mapped to a string here.
    val calibrationStatusText = when (calibrationState.status) {
        DriverCalibrationStatus.REQUIRED -> R.string.dms_calibration_required
        DriverCalibrationStatus.WAITING_FOR_STOP -> R.string.dms_calibration_wait_stop
        DriverCalibrationStatus.WAITING_FOR_DRIVER -> R.string.dms_calibration_wait_driver
        DriverCalibrationStatus.HOLD_STILL -> R.string.dms_calibration_hold_still
        DriverCalibrationStatus.READY -> R.string.dms_calibration_ready
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("driver-dms-card"),
        shape = RoundedCornerShape(16.dp),
        color = FenreNexColors.surface,
        border = BorderStroke(1.dp, FenreNexColors.border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.dms_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.dms_validation),
                style = MaterialTheme.typography.bodySmall,
                color = FenreNexColors.warning,
            )
            Text(
                text = stringResource(calibrationStatusText),
                style = MaterialTheme.typography.bodyMedium,
                color = FenreNexColors.textSecondary,
                modifier = Modifier.testTag("driver-dms-calibration-status"),
            )
            Text(
                text = stringResource(R.string.dms_calibration_instructions),
                style = MaterialTheme.typography.bodySmall,
                color = FenreNexColors.textMuted,
            )

            // Keyed on camera, so recompositions keep the same onClick reference and a new one is
            // made only when a different controller is passed in.
            val recapture = remember(camera) { camera::requestDriverCalibration }
            // Recalibration needs a ready camera whose active mode includes the cabin view: ready
            // in CABIN or DUAL enables the button, while any other mode or a not-ready state
            // disables it.
            val captureEnabled = state.ready && (state.activeMode == CameraMode.CABIN || state.activeMode == CameraMode.DUAL)
            Button(
                onClick = recapture,
                enabled = captureEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("driver-dms-calibrate"),
            ) {
                Text(stringResource(R.string.dms_calibrate))
            }

            Text(
                text = stringResource(
                    when {
                        // Order sets precedence: when both phone use and distraction are
                        // confirmed, only the phone message is shown.
                        state.driverDms.phoneUseConfirmed -> R.string.dms_phone_confirmed
                        state.driverDms.distractionConfirmed -> R.string.dms_distraction_confirmed
                        else -> R.string.dms_monitoring_description
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
                color = when {
                    // Uses the warning colour for either confirmed flag, so both alert messages
                    // above are highlighted the same way.
                    state.driverDms.phoneUseConfirmed || state.driverDms.distractionConfirmed -> FenreNexColors.warning
                    else -> FenreNexColors.textSecondary
                },
            )
            // Only whether an error is present matters here; its content is never displayed, and a
            // fixed message is shown instead.
            if (state.driverDmsError != null) {
                Text(
                    text = stringResource(R.string.dms_hands_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                    color = FenreNexColors.warning,
                )
            }
        }
    }
}
