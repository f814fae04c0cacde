/*
 * Draws the record button's content inside a Row: an 18 dp icon, a 6 dp gap and an 11 sp label.
 * Both icon and label read the camera state's recording flag, showing a stop icon and stop text
 * while recording and a record dot and record text otherwise.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraState

@Composable
internal fun RowScope.RecordButtonLabel(cameraState: State<CameraState>) {
    // Reading cameraState.value during composition makes this label recompose whenever the state
    // changes.
    Icon(if (cameraState.value.recording) Icons.Outlined.StopCircle else Icons.Outlined.FiberManualRecord, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(if (cameraState.value.recording) R.string.ui_stop else R.string.ui_record), fontSize = 11.sp)
}
