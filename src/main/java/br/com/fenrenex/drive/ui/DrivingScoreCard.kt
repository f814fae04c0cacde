/*
 * Renders a card that shows a driving score from a DrivingScoreState and an expandable explanation
 * of how penalties are weighted. The score is checked once at the top, and that result alone
 * decides the branch: a valid score shows its value, a progress bar, the points deducted and the
 * event count; otherwise a status message appears instead. The expanded flag is kept with
 * rememberSaveable, and the button toggles it to show or hide the explanation column. Each region
 * carries a test tag so UI tests can find it.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.scoring.DrivingScorePolicy
import br.com.fenrenex.drive.scoring.DrivingScoreState
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * The caller's modifier is applied to the outer Surface, and fillMaxWidth and the test tag are
 * chained after it.
 */
@Composable
fun DrivingScoreCard(
    state: DrivingScoreState,
    modifier: Modifier = Modifier
) {
    // The card starts collapsed, and rememberSaveable keeps the flag across configuration changes
    // such as rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // A score is shown only when storage is available and it lies within 0..100
    val score = state.score?.takeIf { state.storageAvailable && it in 0..100 }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("driving-score-card"),
        shape = RoundedCornerShape(16.dp),
        color = FenreNexColors.surface,
        border = BorderStroke(1.dp, FenreNexColors.border)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Outlined.Speed,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = FenreNexColors.primary
                )
                Text(
                    text = stringResource(R.string.driving_score_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // A score of 150, or any score while storage is unavailable, becomes null here and
            // falls to the else branch.
            if (score != null) {
                // The polite live region lets accessibility services announce a changed score
                // without interrupting current speech.
                Text(
                    text = stringResource(R.string.driving_score_value, score),
                    modifier = Modifier
                        .testTag("driving-score-value")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = FenreNexColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge
                )
                // Progress is the score as a fraction, so 73 draws as 0.73 of the track.
                LinearProgressIndicator(
                    progress = { score / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = FenreNexColors.primary,
                    trackColor = FenreNexColors.border
                )
                // The deducted points are the gap to a perfect score, so 73 shows 27, and this is
                // never negative because the score was limited to 0..100.
                Text(
                    text = stringResource(R.string.driving_score_deducted, 100 - score),
                    modifier = Modifier.testTag("driving-score-deducted"),
                    color = FenreNexColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                // totalEvents is passed twice: first to choose the plural form and then as the
                // number put into the text.
                Text(
                    text = pluralStringResource(
                        R.plurals.driving_score_events,
                        state.totalEvents,
                        state.totalEvents
                    ),
                    modifier = Modifier.testTag("driving-score-events"),
                    color = FenreNexColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Storage errors take priority, so when storage is unavailable the error text is
                // shown in the warning colour even if a score exists. When storage is available, a
                // missing or out-of-range score shows the unknown message.
                Text(
                    text = stringResource(
                        if (state.storageAvailable) R.string.driving_score_unknown
                        else R.string.driving_score_storage_error
                    ),
                    modifier = Modifier.testTag("driving-score-status"),
                    color = if (state.storageAvailable) {
                        FenreNexColors.textSecondary
                    } else {
                        FenreNexColors.warning
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Flipping the flag recomposes the card, which swaps the label and icon and adds or
            // removes the explanation column.
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.testTag("driving-score-explain")
            ) {
                // weight(1f) works inside the button's row scope, so the label takes the spare
                // width and pushes the icon to the end.
                Text(
                    text = stringResource(
                        if (expanded) R.string.driving_score_hide_explanation
                        else R.string.driving_score_show_explanation
                    ),
                    modifier = Modifier.weight(1f)
                )
                // The icon gets no content description because the text beside it already names
                // the action.
                Icon(
                    imageVector = if (expanded) {
                        Icons.Outlined.ExpandLess
                    } else {
                        Icons.Outlined.ExpandMore
                    },
                    contentDescription = null
                )
            }

            // The explanation is composed only while expanded, so its penalty lookups happen only
            // when it is shown.
            if (expanded) {
                Column(
                    modifier = Modifier.testTag("driving-score-explanation"),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = stringResource(R.string.driving_score_policy),
                        color = FenreNexColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The three penalties must be passed in the order the format string's
                    // placeholders expect, and toInt() keeps only the whole part of a fractional
                    // penalty.
                    Text(
                        text = stringResource(
                            R.string.driving_score_weights_g,
                            DrivingScorePolicy.penalty("HARD_BRAKING").toInt(),
                            DrivingScorePolicy.penalty("HARD_ACCELERATION").toInt(),
                            DrivingScorePolicy.penalty("HARD_CORNERING").toInt()
                        ),
                        color = FenreNexColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The second group of weights goes into its own format string in the same way,
                    // so the order of the three arguments must match that string.
                    Text(
                        text = stringResource(
                            R.string.driving_score_weights_dms,
                            DrivingScorePolicy.penalty("PHONE_IN_HAND").toInt(),
                            DrivingScorePolicy.penalty("DRIVER_DISTRACTION").toInt(),
                            DrivingScorePolicy.penalty("EYES_CLOSED").toInt()
                        ),
                        color = FenreNexColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // This closing note uses the muted colour, which sets it apart from the weight
                    // lines above.
                    Text(
                        text = stringResource(R.string.driving_score_confirmed_policy),
                        color = FenreNexColors.textMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
