/*
 * Shows delivery progress as a "done of total" heading above a full-width linear progress bar.
 * Both are derived from the tasks state held by the panel.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.data.DeliveryTask
import br.com.fenrenex.drive.ui.theme.FenreNexColors

internal class TaskProgressPanel(private val tasks: MutableState<List<DeliveryTask>>) {
    @Composable
    fun ColumnScope.Content() {
        // The done count and the list size are format arguments to the string resource. For
        // example, 3 finished tasks out of 4 give 3 and 4.
        Text(androidx.compose.ui.res.stringResource(R.string.ui_task_progress, tasks.value.count { it.done }, tasks.value.size), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The progress lambda is remembered once but reads tasks.value each time it runs, so it
        // stays current. An empty list gives 0 instead of the 0/0 NaN, and 3 done of 4 gives 0.75.
        LinearProgressIndicator(progress = remember<() -> Float> { { if (tasks.value.isEmpty()) 0f else tasks.value.count { it.done }.toFloat() / tasks.value.size } }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = FenreNexColors.secondary, trackColor = FenreNexColors.border)
    }

}
