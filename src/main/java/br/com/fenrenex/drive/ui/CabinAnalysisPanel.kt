/*
 * Renders a cabin-analysis section from the current camera state: a title marked as local, then
 * five capability rows for visible faces, visible people, phone object, eye observation and
 * concurrent camera support. Each row reads cameraState.value during composition, so the panel
 * recomposes when that State changes. Missing readings are shown as a placeholder string, never as
 * a blank or an error.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.VideoCameraBack
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.ui.theme.FenreNexColors

internal class CabinAnalysisPanel(
    private val cameraState: State<CameraState>
) {
    @Composable
    fun ColumnScope.Content() {
        SectionTitle(androidx.compose.ui.res.stringResource(R.string.ui_cabin_analysis), androidx.compose.ui.res.stringResource(R.string.ui_local))
        // A null count means no reading yet and falls back to the no-reading string, while a real
        // zero is still shown as "0".
        Capability(
            androidx.compose.ui.res.stringResource(R.string.ui_visible_faces),
            cameraState.value.faceCount?.toString() ?: androidx.compose.ui.res.stringResource(R.string.ui_no_reading),
            Icons.Outlined.Groups,
            FenreNexColors.accent
        )
        Capability(
            androidx.compose.ui.res.stringResource(R.string.ui_visible_people),
            cameraState.value.visiblePersons?.toString() ?: androidx.compose.ui.res.stringResource(R.string.ui_no_reading),
            Icons.Outlined.PersonOutline,
            FenreNexColors.accent
        )
        Capability(
            androidx.compose.ui.res.stringResource(R.string.ui_phone_object),
            androidx.compose.ui.res.stringResource(
                when (cameraState.value.phoneVisible) {
                    true -> R.string.ui_phone_visible
                    false -> R.string.ui_not_observed
                    null -> R.string.ui_no_reading
                }
            ),
            Icons.Outlined.PhoneAndroid,
            FenreNexColors.warning
        )
        Capability(
            androidx.compose.ui.res.stringResource(R.string.ui_eye_observation),
            androidx.compose.ui.res.stringResource(
                when {
                    cameraState.value.eyesClosedWarning -> R.string.ui_eye_prolonged
                    cameraState.value.eyesOpenProbability != null -> R.string.ui_analyzing
                    else -> R.string.ui_no_observation
                }
            ),
            Icons.Outlined.Visibility,
            if (cameraState.value.eyesClosedWarning) FenreNexColors.error else FenreNexColors.secondary
        )
        Capability(
            androidx.compose.ui.res.stringResource(R.string.ui_concurrent_camera),
            androidx.compose.ui.res.stringResource(
                when (cameraState.value.concurrentSupported) {
                    true -> R.string.ui_available
                    false -> R.string.ui_unsupported
                    null -> R.string.ui_to_check
                }
            ),
            Icons.Outlined.VideoCameraBack,
            FenreNexColors.primary
        )
    }

}
