package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.data.DeliveryTask
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/** One stop of the route, numbered from 1; a done stop shows what was delivered. */
@Composable
fun TaskCard(position: Int, task: DeliveryTask, onClick: () -> Unit) {
    OutlinedCard(onClick, Modifier.fillMaxWidth().testTag("task-$position"), colors = CardDefaults.outlinedCardColors(containerColor = FenreNexColors.surface), border = BorderStroke(1.dp, if (task.done) FenreNexColors.success else FenreNexColors.border)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(30.dp).background(FenreNexColors.primary.copy(alpha = .16f), CircleShape), contentAlignment = Alignment.Center) {
                Text(position.toString(), color = FenreNexColors.primary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(task.title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(task.address, color = FenreNexColors.textSecondary, fontSize = 11.sp)
                Text(
                    "${task.product} · " + if (task.done) stringResource(R.string.ui_task_done_units, task.delivered.toString())
                    else stringResource(R.string.ui_task_pending_units, task.quantity.toString()),
                    color = FenreNexColors.textMuted, fontSize = 11.sp,
                )
            }
            if (task.done) Icon(Icons.Outlined.CheckCircle, contentDescription = stringResource(R.string.ui_delivery_completed), tint = FenreNexColors.success)
        }
    }
}
