/*
 * Builds a card that summarises data usage from a DataUsageState. The status picks the branch:
 * usage is set only when the status is AVAILABLE, and then the card shows the total, the start
 * time, the sent and received split, and the sensor payload. Otherwise a single status message is
 * chosen from the status. The title row and the scope note are drawn in both cases. Each changing
 * text has a test tag so UI tests can find it.
 */
package br.com.fenrenex.drive.ui

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DataUsage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.usage.DataUsageState
import br.com.fenrenex.drive.usage.DataUsageStatus
import java.text.DateFormat
import java.util.Date

@Composable
internal fun DataUsageCard(
    state: DataUsageState,
    modifier: Modifier = Modifier,
) {
    // Formatter.formatShortFileSize needs this context for its locale and size units, so each byte
    // count turns into a short string such as about "1.5 MB" for 1,500,000 bytes.
    val context = LocalContext.current
    // Only show figures when the counter reports a usable snapshot
    val usage = state.snapshot.takeIf { state.status == DataUsageStatus.AVAILABLE }
    // Full width so the card lines up with its siblings, and the test tag lets tests check that
    // the card is present whatever the status.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("data-usage-card"),
        shape = RoundedCornerShape(16.dp),
        color = FenreNexColors.surface,
        border = BorderStroke(1.dp, FenreNexColors.border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    Icons.Outlined.DataUsage,
                    contentDescription = null,
                    tint = FenreNexColors.primary,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = stringResource(R.string.usage_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // This branch runs only when the status is AVAILABLE and takeIf returned a non-null
            // snapshot, so every field read below comes from that snapshot.
            if (usage != null) {
                Text(
                    text = Formatter.formatShortFileSize(context, usage.totalBytes),
                    modifier = Modifier.testTag("data-usage-total"),
                    style = MaterialTheme.typography.headlineMedium,
                    color = FenreNexColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
                // Date reads startedAt as epoch milliseconds, and it is formatted with the default
                // locale's SHORT date and time styles. The format instance is rebuilt on each
                // recomposition.
                Text(
                    text = stringResource(
                        R.string.usage_since,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(Date(usage.startedAt)),
                    ),
                    modifier = Modifier.testTag("data-usage-since"),
                    style = MaterialTheme.typography.bodySmall,
                    color = FenreNexColors.textSecondary,
                )
                // txBytes comes before rxBytes to match the order of the arguments that
                // usage_sent_received expects.
                Text(
                    text = stringResource(
                        R.string.usage_sent_received,
                        Formatter.formatShortFileSize(context, usage.txBytes),
                        Formatter.formatShortFileSize(context, usage.rxBytes),
                    ),
                    modifier = Modifier.testTag("data-usage-directions"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = FenreNexColors.textSecondary,
                )
                // Only the sensor bytes that were sent are shown here; no received count for
                // sensors is read.
                Text(
                    text = stringResource(
                        R.string.usage_sensor_payload,
                        Formatter.formatShortFileSize(context, usage.sensorPayloadTxBytes),
                    ),
                    modifier = Modifier.testTag("data-usage-sensors"),
                    style = MaterialTheme.typography.bodySmall,
                    color = FenreNexColors.textSecondary,
                )
            } else {
                // The when maps each named failure status to its own message. Any other status,
                // including AVAILABLE with no usage, falls through to the generic
                // counter-unavailable text.
                val statusText = stringResource(
                    when (state.status) {
                        DataUsageStatus.UNBOUND -> R.string.usage_unbound
                        DataUsageStatus.STORAGE_UNAVAILABLE -> R.string.usage_storage_unavailable
                        DataUsageStatus.COUNTER_RESET -> R.string.usage_counter_reset
                        DataUsageStatus.CLOCK_UNAVAILABLE -> R.string.usage_clock_unavailable
                        else -> R.string.usage_counter_unavailable
                    },
                )
                // UNBOUND is drawn in the neutral secondary colour, while every other status on
                // this path uses the warning colour.
                val statusColor = if (state.status == DataUsageStatus.UNBOUND) {
                    FenreNexColors.textSecondary
                } else {
                    FenreNexColors.warning
                }
                Text(
                    text = statusText,
                    modifier = Modifier.testTag("data-usage-status"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = statusColor,
                )
            }
            // This sits outside the if, so the scope note appears under both the figures and the
            // status message.
            Text(
                text = stringResource(R.string.usage_scope),
                style = MaterialTheme.typography.bodySmall,
                color = FenreNexColors.textMuted,
            )
        }
    }
}
