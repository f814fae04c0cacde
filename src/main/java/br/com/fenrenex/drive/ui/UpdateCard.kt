/*
 * Renders the over-the-air update UI from an UpdateState: a full card with status, progress and
 * actions, plus a compact notice that appears only when the user has something to act on. Both
 * read state.phase to pick their string resources, and neither changes the state. The card only
 * calls back through onCheck, onDownload and onInstall, and journeyActive locks the download and
 * install actions.
 */
package br.com.fenrenex.drive.ui

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.updates.UpdatePhase
import br.com.fenrenex.drive.updates.UpdateState

@Composable
fun UpdateCard(
    state: UpdateState, journeyActive: Boolean,
    onCheck: () -> Unit, onDownload: () -> Unit, onInstall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // busy is true only while CHECKING or DOWNLOADING, and it disables both the check button and
    // the download button; statusRes maps every phase to a single status message.
    val context = LocalContext.current; val busy = state.phase == UpdatePhase.CHECKING ||
        state.phase == UpdatePhase.DOWNLOADING; val statusRes = when (state.phase) {
        UpdatePhase.IDLE -> R.string.update_status_idle
        UpdatePhase.CHECKING -> R.string.update_status_checking
        UpdatePhase.AVAILABLE -> R.string.update_status_available
        UpdatePhase.DOWNLOADING -> R.string.update_status_downloading
        UpdatePhase.READY -> R.string.update_status_ready
        // In ERROR the specific errorRes takes precedence, and the generic error text is used only
        // when errorRes is null.
        UpdatePhase.ERROR -> state.errorRes ?: R.string.update_status_error
    }
    Surface(modifier.fillMaxWidth(), RoundedCornerShape(16.dp), FenreNexColors.surface,
        border = BorderStroke(1.dp, FenreNexColors.border)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.SystemUpdateAlt, null, Modifier.size(24.dp),
                    tint = FenreNexColors.primary)
                Text(stringResource(R.string.update_title), Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // Keyed on context, so the package lookup runs once per context rather than on every
            // recomposition; a null versionName is turned into text by orEmpty before formatting.
            val installedVersion = remember(context) {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            }
            Text(stringResource(R.string.update_installed_version, installedVersion),
                color = FenreNexColors.textMuted, style = MaterialTheme.typography.bodySmall)
            val release = state.release
            // Release details appear only once a release is known, with sizeBytes formatted into a
            // short, locale-aware size string.
            if (release != null) Text(stringResource(
                R.string.update_release_details, release.versionName,
                Formatter.formatShortFileSize(context, release.sizeBytes)
            ), color = FenreNexColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            // The polite live region lets accessibility services announce phase changes without
            // interrupting, and the test tag lets UI tests find the status line.
            Text(
                stringResource(statusRes),
                color = if (state.phase == UpdatePhase.ERROR) FenreNexColors.error
                else FenreNexColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("ota-status")
                    .semantics { liveRegion = LiveRegionMode.Polite }
            )
            // Outside ERROR, a non-null errorRes is shown as a separate warning line; in ERROR it
            // is already the status text above, so it is not repeated here.
            if (state.phase != UpdatePhase.ERROR) state.errorRes?.let {
                Text(
                    stringResource(it), color = FenreNexColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("ota-warning")
                )
            }
            if (state.phase == UpdatePhase.CHECKING) CircularProgressIndicator(
                Modifier.size(24.dp), color = FenreNexColors.primary, strokeWidth = 2.dp)
            if (state.phase == UpdatePhase.DOWNLOADING) {
                // Progress is clamped before scaling, so 130 shows a full bar (1f) and -5 shows an
                // empty one; the lambda form reads the value when the bar is drawn.
                LinearProgressIndicator({ state.progress.coerceIn(0, 100) / 100f },
                    Modifier.fillMaxWidth(), color = FenreNexColors.primary,
                    trackColor = FenreNexColors.border)
                Text(
                    stringResource(R.string.update_progress, state.progress.coerceIn(0, 100)),
                    color = FenreNexColors.textMuted, style = MaterialTheme.typography.bodySmall
                )
            }
            // While a journey is active this explains why the download and install buttons below
            // are disabled.
            if (journeyActive) Text(
                stringResource(R.string.update_after_journey),
                color = FenreNexColors.warning, style = MaterialTheme.typography.bodySmall
            )
            // The button stays visible during DOWNLOADING so the layout does not jump, but busy
            // disables it then; it is actually pressable only in AVAILABLE with no active journey.
            if (state.phase == UpdatePhase.AVAILABLE || state.phase == UpdatePhase.DOWNLOADING)
                Button(onDownload, Modifier.fillMaxWidth().testTag("ota-download"),
                    enabled = !journeyActive && !busy) { updateDownloadLabel() }
            // Install is offered only in READY and is blocked during a journey; the authorization
            // note sits directly under the button.
            if (state.phase == UpdatePhase.READY) {
                Button(onInstall, Modifier.fillMaxWidth().testTag("ota-install"),
                    enabled = !journeyActive) { updateInstallLabel() }
                Text(stringResource(R.string.update_install_authorization),
                    color = FenreNexColors.textMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Check stays usable in IDLE, AVAILABLE, READY and ERROR, and its label switches to a
            // retry wording only in ERROR.
            OutlinedButton(onCheck, Modifier.fillMaxWidth().testTag("ota-check"),
                enabled = !busy) {
                Text(
                    stringResource(
                        if (state.phase == UpdatePhase.ERROR) R.string.update_retry
                        else R.string.update_check
                    )
                )
            }
        }
    }
}

/**
 * Shows a tappable one-line summary that calls onOpen, and emits nothing for any phase other than
 * AVAILABLE, READY and ERROR, so callers can place it unconditionally.
 */
@Composable
fun UpdateNotice(state: UpdateState, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The early return from the when skips composition entirely, so IDLE, CHECKING and DOWNLOADING
    // leave no empty surface behind.
    val title = when (state.phase) {
        UpdatePhase.AVAILABLE -> R.string.update_notice_available
        UpdatePhase.READY -> R.string.update_notice_ready
        UpdatePhase.ERROR -> R.string.update_status_error
        else -> return
    }
    // The whole surface is the click target, and the ota-open tag is applied before clickable so
    // that tests can locate and tap it.
    Surface(modifier.fillMaxWidth().testTag("ota-open").clickable(onClick = onOpen),
        RoundedCornerShape(16.dp), FenreNexColors.surface,
        border = BorderStroke(1.dp, FenreNexColors.border)) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.SystemUpdateAlt, null, Modifier.size(24.dp),
                tint = FenreNexColors.primary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(title), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium)
                Text(stringResource(R.string.update_view), color = FenreNexColors.textMuted,
                    style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp),
                tint = FenreNexColors.primary)
        }
    }
}
