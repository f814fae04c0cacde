package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * Today's journey: its state, the elapsed clock, the pending stops and the button that starts or
 * ends it.
 */
@Composable
fun JourneyCard(running: Boolean, demo: Boolean, elapsed: String, pendingTasks: Int, onPrimary: () -> Unit) {
    Surface(Modifier.fillMaxWidth().testTag("journey-card"), RoundedCornerShape(18.dp), FenreNexColors.surface, border = BorderStroke(1.dp, if (running) FenreNexColors.secondary else FenreNexColors.border)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ui_today_journey), Modifier.weight(1f), color = FenreNexColors.textSecondary, fontSize = 12.sp)
                if (demo) Text(stringResource(R.string.ui_demo), color = FenreNexColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(if (running) FenreNexColors.secondary else FenreNexColors.textMuted)
                Text(stringResource(if (running) R.string.ui_traveling else R.string.ui_ready_to_leave), Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
            }
            Text(elapsed, Modifier.testTag("journey-elapsed"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
            Text("${stringResource(R.string.ui_pending_stops)}: $pendingTasks", color = FenreNexColors.textMuted, fontSize = 12.sp)
            Button(
                onClick = onPrimary,
                modifier = Modifier.fillMaxWidth().testTag("journey-toggle"),
                colors = ButtonDefaults.buttonColors(containerColor = if (running) FenreNexColors.error else FenreNexColors.primary),
            ) { Text(stringResource(if (running) R.string.ui_end_journey else R.string.ui_start_journey)) }
        }
    }
}
