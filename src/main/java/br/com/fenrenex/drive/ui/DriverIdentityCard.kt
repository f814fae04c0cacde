package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.OutlinedButton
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
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * The identified driver and their 24 h score, or "not identified". The button opens the identity
 * dialog and is enabled only while registration is allowed and no request runs.
 */
@Composable
fun DriverIdentityCard(state: DriverIdentityState, registrationEnabled: Boolean, onStart: () -> Unit) {
    Surface(Modifier.fillMaxWidth().testTag("driver-identity-card"), RoundedCornerShape(16.dp), FenreNexColors.surface, border = BorderStroke(1.dp, FenreNexColors.border)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoundIcon(Icons.Outlined.Badge, FenreNexColors.accent)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(stringResource(R.string.driver_title), color = FenreNexColors.textMuted, fontSize = 11.sp)
                    Text(state.session?.name ?: stringResource(R.string.driver_unidentified), fontWeight = FontWeight.Bold, modifier = Modifier.testTag("driver-name"))
                }
            }
            if (state.session != null) {
                Text(
                    "${stringResource(R.string.driver_score)}: ${state.score?.toString() ?: stringResource(R.string.driver_score_waiting)}",
                    color = FenreNexColors.textSecondary, fontSize = 12.sp,
                )
                Text(stringResource(R.string.driver_score_period), color = FenreNexColors.textMuted, fontSize = 11.sp)
            }
            OutlinedButton(onClick = onStart, enabled = registrationEnabled && !state.busy, modifier = Modifier.fillMaxWidth().testTag("driver-identify")) {
                DriverIdentityButtonLabel(state.session)(this)
            }
        }
    }
}
