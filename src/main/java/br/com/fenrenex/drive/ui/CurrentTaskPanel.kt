package br.com.fenrenex.drive.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.data.DeliveryTask
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * The next pending stop on Home. "Open delivery" selects it, which opens the delivery dialog;
 * navigation opens a maps app at its coordinates, or at its address when it has none.
 */
@Composable
internal fun ColumnScope.currentTaskPanel(task: DeliveryTask, selectedTask: MutableState<DeliveryTask?>) {
    val context = LocalContext.current
    val externalAction = LocalExternalActionGuard.current
    var navigationMissing by remember(task.id) { mutableStateOf(false) }
    Label(stringResource(R.string.ui_next_delivery))
    Text(task.title, Modifier.padding(top = 6.dp), fontWeight = FontWeight.Bold, fontSize = 15.sp)
    Text(task.address, color = FenreNexColors.textSecondary, fontSize = 12.sp)
    Text("${task.product} · ${stringResource(R.string.ui_product_expected, task.quantity.toString())}", color = FenreNexColors.textMuted, fontSize = 11.sp)
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(onClick = { selectedTask.value = task }, modifier = Modifier.weight(1f).testTag("current-task-open")) {
            Text(stringResource(R.string.ui_open_delivery))
        }
        OutlinedButton(
            onClick = {
                val target = if (task.latitude != null && task.longitude != null) "${task.latitude},${task.longitude}" else task.address
                externalAction {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(target))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { navigationMissing = true }
                }
            },
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.ui_open_navigation)) }
    }
    if (navigationMissing) Text(stringResource(R.string.ui_navigation_unavailable), color = FenreNexColors.warning, fontSize = 11.sp)
}
