/*
 * Runs the confirm button of the dedicated-mode dialog, which either stops the mode for
 * maintenance with the PIN or turns it on, first setting a PIN if none exists. The dialog's shared
 * states for busy, PIN, confirmation and home choice are passed in, so the dismiss button sees the
 * same busy flag and PIN fields. A click sets busy, runs the controller calls in a coroutine,
 * clears the PIN fields, and closes the dialog only when the call succeeded.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.dedicated.DedicatedModeController
import br.com.fenrenex.drive.dedicated.DedicatedModeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DedicatedModeDialogActionButton(
    private val scope: CoroutineScope,
    private val state: State<DedicatedModeState>,
    private val controller: DedicatedModeController,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val useAsHome: MutableState<Boolean>,
    private val initialSetup: Boolean,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    try {
                        // The case depends on the state at click time: active leads to maintenance
                        // stop, no PIN leads to setup then enable, otherwise a plain enable.
                        val succeeded = if (state.value.isActive) {
                            controller.stopForMaintenance(pin.value)
                        } else if (!state.value.pinConfigured) {
                            // The && short-circuits, so enable runs only after configurePin
                            // returns true.
                            controller.configurePin(pin.value, confirmation.value) &&
                                controller.enable(useAsHome.value)
                        } else {
                            controller.enable(useAsHome.value)
                        }
                        // Both fields are cleared whether or not the call succeeded, so a failed
                        // attempt needs the PIN typed again.
                        pin.value = ""
                        confirmation.value = ""
                        if (succeeded) {
                            dismiss(controller, onDismiss, pin, confirmation)
                        }
                    } finally {
                        // The finally block clears busy even if a controller call throws, so the
                        // buttons do not stay disabled.
                        busy.value = false
                    }
                }
            },
            // Without a configured PIN, a new 6-digit PIN must be entered twice
            enabled = !busy.value && if (state.value.isActive) {
                // While active, exactly six characters unlock it: "123456" enables, "12345" does
                // not.
                pin.value.length == 6
            } else {
                // With a PIN already set, enabling needs no input; otherwise PIN and confirmation
                // must both be six characters long.
                state.value.pinConfigured ||
                    (pin.value.length == 6 && confirmation.value.length == 6)
            },
            modifier = Modifier.testTag(
                if (state.value.isActive) "dedicated-maintenance-confirm" else "dedicated-mode-activate"
            )
        ) {
            Text(
                stringResource(
                if (state.value.isActive) R.string.dedicated_exit
                else if (initialSetup) R.string.dedicated_save_and_enter
                else R.string.dedicated_activate,
            ))
        }
    }
}
