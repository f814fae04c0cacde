/*
 * Shows the platform pairing dialog. When `state.configured` is true, it reports the link status,
 * pending record counts and the last confirmation time. Otherwise it drives pairing through
 * `PlatformPairingClient`: it shows the code while it is valid, offers copy and open-portal
 * actions, and shows controls for each `PairingPhase`. Pairing state is collected from the
 * client's flow, and a once-a-second clock re-checks the code's expiry. Retry, generate and cancel
 * are disabled while `journeyActive` is true.
 */
package br.com.fenrenex.drive.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.remote.PairingPhase
import br.com.fenrenex.drive.remote.PairingPolicy
import br.com.fenrenex.drive.remote.PlatformPairingClient
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * `state` drives the linked view and `pairingClient` drives the unlinked pairing flow.
 * `journeyActive` blocks the pairing actions, and `onDismiss` is called by the close button, by
 * outside dismissal and after cancel.
 */
@Composable
fun PlatformDialog(
    state: PlatformState,
    journeyActive: Boolean,
    onDismiss: () -> Unit,
    pairingClient: PlatformPairingClient,
) {
    val context = LocalContext.current
    // The portal launch below runs only inside this guard's block, so `browserError` changes only
    // if the guard runs it.
    val externalGuard = LocalExternalActionGuard.current
    val scope = rememberCoroutineScope()
    // Recomposes whenever the client publishes a new pairing state, while the lifecycle is at
    // least started.
    val pairing by pairingClient.state.collectAsStateWithLifecycle()
    // Keyed on the code, so a newly generated code resets the button to its copy label and clears
    // any earlier browser failure.
    var copied by remember(pairing.code) { mutableStateOf(false) }
    var browserError by remember(pairing.code) { mutableStateOf(false) }
    // Has no key, so the clock keeps its value across code changes; its starting value is the time
    // of first composition.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the clock once a second so the code's expiry is re-evaluated.
    LaunchedEffect(pairing.code) {
        // The effect restarts whenever the code changes. A blank code ends the loop at once, so no
        // ticking happens while there is nothing to expire.
        while (isActive && pairing.code.isNotBlank()) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // A code is shown only if the policy accepts it and its expiry is still ahead of the ticking
    // clock. For example, with expiresAt at 10:05:00, the tick after that moment hides the code
    // within about a second, even if the phase has not yet changed to EXPIRED.
    val validCode = PairingPolicy.validCode(pairing.code) && pairing.expiresAt > now.longValue
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDismiss() }) { Text(stringResource(R.string.ui_close)) } },
        title = { Text(stringResource(R.string.pairing_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The linked view replaces the whole pairing flow; the divider and note at the end
                // appear in both branches.
                if (state.configured) {
                    Text(
                        stringResource(R.string.pairing_linked),
                        color = FenreNexColors.success,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("platform-linked"),
                    )
                    state.vehicleLabel?.let { Text(it, fontWeight = FontWeight.Bold, color = FenreNexColors.textPrimary) }
                    Text(
                        stringResource(
                            when {
                                // An error takes precedence over `connected`, so a connected state
                                // that also carries an error still reads as pending.
                                state.error != null -> R.string.pairing_connection_pending
                                state.connected -> R.string.pairing_data_confirmed
                                else -> R.string.pairing_ready
                            },
                        ),
                        fontSize = 13.sp,
                    )
                    Text(stringResource(R.string.pairing_pending_records, state.pendingCount), fontSize = 12.sp)
                    // The preserved-records warning appears only for a positive count; zero or a
                    // negative count shows nothing.
                    if (state.otherPendingCount > 0) {
                        Text(stringResource(R.string.pairing_preserved_records), color = FenreNexColors.warning, fontSize = 12.sp)
                    }
                    // `Date` takes milliseconds since the epoch; the result is formatted in the
                    // default locale with a short date and a medium time.
                    state.lastAckAt?.let {
                        Text(
                            stringResource(R.string.ui_last_confirmation, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(it))),
                            color = FenreNexColors.success,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    Text(stringResource(R.string.pairing_instructions), fontSize = 13.sp)
                    if (validCode) {
                        // Groups the code in fours for reading, so "ABCD1234" shows as "ABCD
                        // 1234"; a length that is not a multiple of four leaves a shorter last
                        // group.
                        Text(
                            pairing.code.chunked(4).joinToString(" "),
                            color = FenreNexColors.accent,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("pairing-code"),
                        )
                        // Shows only the time of expiry, in short format, with no date.
                        Text(stringResource(R.string.pairing_expires_at, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(pairing.expiresAt))), fontSize = 12.sp)
                        OutlinedButton({
                            // A missing clipboard service makes `checkNotNull` throw;
                            // `runCatching` absorbs it and leaves the label at "copy". The clip is
                            // labelled with the dialog title.
                            copied = runCatching { checkNotNull(context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(ClipData.newPlainText(context.getString(R.string.pairing_title), pairing.code)) }.isSuccess
                        }, Modifier.fillMaxWidth().testTag("copy-pairing-code")) {
                            Text(stringResource(if (copied) R.string.pairing_copied else R.string.pairing_copy))
                        }
                        OutlinedButton({
                            externalGuard {
                                // Set to true when `startActivity` throws, for example when no app
                                // can open the portal URL, and back to false after a later
                                // successful launch.
                                browserError = runCatching {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PairingPolicy.portalUrl(pairing.code))))
                                }.isFailure
                            }
                        }, Modifier.fillMaxWidth().testTag("open-fenrenex")) { Text(stringResource(R.string.pairing_open_portal)) }
                        if (browserError) Text(stringResource(R.string.pairing_browser_failed), color = FenreNexColors.warning, fontSize = 12.sp)
                    }
                    // Status and controls follow the client's phase and appear below the code
                    // block, whether or not a valid code is shown.
                    when (pairing.phase) {
                        PairingPhase.CREATING -> {
                            CircularProgressIndicator(Modifier.size(24.dp))
                            Text(stringResource(R.string.pairing_creating))
                        }
                        PairingPhase.RECOVERING -> Text(stringResource(R.string.pairing_checking), color = FenreNexColors.accent)
                        PairingPhase.WAITING -> Text(stringResource(R.string.pairing_waiting), color = FenreNexColors.accent, modifier = Modifier.testTag("pairing-waiting"))
                        PairingPhase.ERROR -> {
                            Text(pairing.error ?: stringResource(R.string.pairing_poll_failed), color = FenreNexColors.warning)
                            // Retry is delegated to the client and is disabled during a journey.
                            Button({ pairingClient.retry() }, Modifier.fillMaxWidth(), enabled = !journeyActive) {
                                Text(stringResource(R.string.pairing_retry))
                            }
                        }
                        // READY and EXPIRED share the generate button; only EXPIRED adds the
                        // expiry notice.
                        PairingPhase.READY, PairingPhase.EXPIRED -> {
                            if (pairing.phase == PairingPhase.EXPIRED) Text(stringResource(R.string.pairing_expired), color = FenreNexColors.warning)
                            // Runs in the dialog's composition scope, so a generation still in
                            // progress is cancelled if the dialog leaves composition.
                            Button({ scope.launch { pairingClient.generateCode() } }, Modifier.fillMaxWidth().testTag("generate-pairing-code"), enabled = !journeyActive) {
                                Text(stringResource(R.string.pairing_generate))
                            }
                        }
                        PairingPhase.LINKED -> Text(stringResource(R.string.pairing_linked), color = FenreNexColors.success)
                    }
                    // Cancel appears only while a code exists. It tells the client to cancel
                    // before closing the dialog.
                    if (pairing.code.isNotBlank()) {
                        TextButton({ pairingClient.cancel(); onDismiss() }, enabled = !journeyActive) { Text(stringResource(R.string.ui_cancel)) }
                    }
                    // Explains why the pairing buttons above are disabled.
                    if (journeyActive) Text(stringResource(R.string.pairing_end_journey), color = FenreNexColors.warning, fontSize = 12.sp)
                }
                HorizontalDivider(color = FenreNexColors.border)
                Text(stringResource(R.string.pairing_monitoring_note), color = FenreNexColors.textMuted, fontSize = 12.sp)
            }
        },
        containerColor = FenreNexColors.surfaceRaised,
        titleContentColor = FenreNexColors.textPrimary,
        textContentColor = FenreNexColors.textSecondary,
    )
}
