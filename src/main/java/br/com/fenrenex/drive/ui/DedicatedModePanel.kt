/*
 * Compose screens for a dedicated device mode: a summary card, a startup hook and a PIN dialog.
 * All three read the controller's state flow through collectAsStateWithLifecycle and change it
 * only through controller calls. The card opens the dialog through its caller. The startup hook
 * asks the controller to enter the mode automatically on every resume, and it shows an
 * undismissable first-setup dialog while setup is requested. In the dialog, a suspend controller
 * call returns a Boolean: true closes the dialog and false keeps it open so the current problem
 * can be shown.
 */
package br.com.fenrenex.drive.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.dedicated.DedicatedMode
import br.com.fenrenex.drive.dedicated.DedicatedModeController
import br.com.fenrenex.drive.dedicated.DedicatedModeProblem
import br.com.fenrenex.drive.ui.theme.FenreNexColors

/**
 * The card shows the mode label, tinted with the secondary colour only while the mode is active.
 * The button calls controller.refresh() before onOpen(), so the dialog the caller opens starts
 * from freshly loaded state.
 */
@Composable
fun DedicatedModeCard(controller: DedicatedModeController, onOpen: () -> Unit) {
    val stateHolder = controller.state.collectAsStateWithLifecycle()
    val state by stateHolder
    Surface(
        shape = MaterialTheme.shapes.large,
        color = FenreNexColors.surface,
        border = BorderStroke(1.dp, FenreNexColors.border)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Outlined.Lock, null, tint = FenreNexColors.primary)
                Text(stringResource(R.string.dedicated_title), fontWeight = FontWeight.Bold)
            }
            Text(
                stringResource(modeLabel(state.mode)),
                modifier = Modifier.testTag("dedicated-mode-status"),
                color = if (state.isActive) FenreNexColors.secondary else FenreNexColors.textSecondary
            )
            Text(
                stringResource(R.string.dedicated_summary),
                style = MaterialTheme.typography.bodySmall,
                color = FenreNexColors.textMuted
            )
            Button(
                onClick = { controller.refresh(); onOpen() },
                modifier = Modifier.fillMaxWidth().testTag("dedicated-mode-open")
            ) {
                with(DedicatedModeCardLabel(stateHolder)) { invoke() }
            }
        }
    }
}

/**
 * When ready is false, enterAutomatically still receives false and the first-setup dialog is never
 * composed, so callers can defer both until their own loading is done.
 */
@Composable
fun DedicatedModeStartup(controller: DedicatedModeController, ready: Boolean = true) {
    val state by controller.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lambda is remembered with controller and ready as keys. LifecycleEventEffect therefore
    // gets a stable callback that still reflects the current ready value.
    val onResume = remember(controller, ready) { { controller.enterAutomatically(ready) } }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = onResume)
    // Retry automatic entry when a pending entry shows up while the screen is already resumed.
    LaunchedEffect(controller, ready, state.automaticEntryPending) {
        // This effect also runs on first composition, which can happen before the resume event.
        // The state check keeps it from entering early, and the ON_RESUME handler covers that
        // first case instead.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.enterAutomatically(ready)
        }
    }
    // The dialog gets a no-op onDismiss and initialSetup = true, which removes outside dismissal
    // and the cancel button. It stays on screen for as long as ready and initialSetupRequested are
    // both true.
    if (ready && state.initialSetupRequested) {
        DedicatedModeDialog(controller, initialSetup = true, onDismiss = {})
    }
}

/**
 * The dialog has three shapes. An active mode shows one PIN field for exiting. An inactive mode
 * without a PIN shows new and confirm fields. An inactive mode with a PIN configured shows no
 * fields, and its submit passes the current pin and confirmation values, which are reset on every
 * mode change.
 */
@Composable
fun DedicatedModeDialog(
    controller: DedicatedModeController,
    initialSetup: Boolean = false,
    onDismiss: () -> Unit
) {
    val stateHolder = controller.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val scope = rememberCoroutineScope()
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val confirmationState = remember { mutableStateOf("") }
    var confirmation by confirmationState
    // The initial value is taken from homeAssigned only once, because remember has no key. Later
    // changes to homeAssigned do not overwrite the user's checkbox choice.
    val useAsHomeState = remember { mutableStateOf(state.homeAssigned) }
    var useAsHome by useAsHomeState
    // The busy flag is true while a controller call is running. It disables the fields, the
    // checkbox and both buttons, and it blocks outside dismissal, which prevents double submits.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Every close path goes through this helper, so the problem shown now does not reappear the
    // next time the dialog opens.
    fun dismiss() {
        // Entered codes are cleared whenever the dialog closes.
        dismiss(controller, onDismiss, pinState, confirmationState)
    }
    // The effect is keyed on controller, so it runs once per dialog appearance. It clears a
    // problem left by an earlier attempt and reloads state before the user acts.
    LaunchedEffect(controller) { controller.clearProblem(); controller.refresh() }
    // This also runs on first composition. After a mode switch, for example OFF to PINNED after
    // activation, it keeps digits typed for setup out of the new exit field.
    LaunchedEffect(state.mode) { pin = ""; confirmation = "" }
    // Outside taps and back presses are ignored while busy and during initial setup. The confirm
    // button is then the only way to close the dialog.
    AlertDialog(
        onDismissRequest = { if (!busy && !initialSetup) dismiss() },
        title = { Text(stringResource(if (initialSetup) R.string.dedicated_first_setup_title else R.string.dedicated_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Text(stringResource(modeLabel(state.mode)), fontWeight = FontWeight.Bold)
                Text(stringResource(when {
                    // A device-owner install or a LOCKED mode gets the managed explanation. Every
                    // other state gets the personal one.
                    state.deviceOwner || state.mode == DedicatedMode.LOCKED -> R.string.dedicated_managed_explanation
                    else -> R.string.dedicated_personal_explanation
                }))
                if (state.isActive) {
                    Text(stringResource(R.string.dedicated_exit_explanation), style = MaterialTheme.typography.bodySmall)
                    PinField(pin, { pin = it }, R.string.dedicated_pin, "dedicated-maintenance-pin", busy)
                } else if (!state.pinConfigured) {
                    Text(stringResource(R.string.dedicated_once_setup_explanation), style = MaterialTheme.typography.bodySmall)
                    PinField(pin, { pin = it }, R.string.dedicated_new_pin, "dedicated-new-pin", busy)
                    PinField(confirmation, { confirmation = it }, R.string.dedicated_confirm_pin, "dedicated-confirm-pin", busy)
                }
                if (!state.isActive) {
                    Text(
                        stringResource(R.string.dedicated_auto_entry_explanation),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        stringResource(R.string.dedicated_before_activate),
                        style = MaterialTheme.typography.bodySmall,
                        color = FenreNexColors.textMuted
                    )
                    // Only a device owner sees the home checkbox. Other installs see the fleet
                    // setup hint instead, unless the mode is LOCKED.
                    if (state.deviceOwner) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Checkbox(
                                checked = useAsHome,
                                onCheckedChange = { useAsHome = it },
                                enabled = !busy,
                                modifier = Modifier.testTag("dedicated-use-as-home")
                            )
                            Text(
                                stringResource(R.string.dedicated_use_as_home),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    } else if (state.mode != DedicatedMode.LOCKED) {
                        Text(
                            stringResource(R.string.dedicated_fleet_setup),
                            style = MaterialTheme.typography.bodySmall,
                            color = FenreNexColors.textMuted
                        )
                    }
                }
                // A problem set by the controller is shown here in the error colour until
                // clearProblem runs or the state changes it.
                state.problem?.let {
                    Text(
                        stringResource(it.problemLabel()),
                        color = FenreNexColors.error,
                        modifier = Modifier.testTag("dedicated-mode-error")
                    )
                }
            }
        },
        // The confirm button calls the controller's stopForMaintenance, or configurePin then
        // enable, or enable alone; a success closes the dialog.
        confirmButton = { DedicatedModeDialogActionButton(scope, stateHolder, controller, onDismiss, busyState, pinState, confirmationState, useAsHomeState, initialSetup)() },
        dismissButton = if (initialSetup) null else { { DedicatedModeDialogDismissButton(controller, onDismiss, busyState, pinState, confirmationState)() } }
    )
}

/**
 * Input is reduced to digits and then cut to six, whether typed or pasted. For example, "12a34567"
 * filters to "1234567" and is cut to "123456". The NumberPassword keyboard and password
 * transformation mask what is entered.
 */
@Composable
private fun PinField(value: String, onValueChange: (String) -> Unit, @StringRes label: Int, tag: String, busy: Boolean) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { char -> char in '0'..'9' }.take(6)) },
        label = { Text(stringResource(label)) },
        enabled = !busy,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/**
 * The when is exhaustive over DedicatedMode. A new mode value will not compile until it has a
 * label here, and both the card and the dialog use this label.
 */
@StringRes fun modeLabel(mode: DedicatedMode): Int = when (mode) {
    DedicatedMode.OFF -> R.string.dedicated_status_off
    DedicatedMode.PINNED -> R.string.dedicated_status_pinned
    DedicatedMode.LOCKED -> R.string.dedicated_status_locked
}

/**
 * The when is exhaustive, so every DedicatedModeProblem needs a message here before the dialog's
 * error line can compile.
 */
@StringRes private fun DedicatedModeProblem.problemLabel(): Int = when (this) {
    DedicatedModeProblem.PIN_REQUIRED -> R.string.dedicated_error_pin_required
    DedicatedModeProblem.PIN_INVALID -> R.string.dedicated_error_pin_invalid
    DedicatedModeProblem.PIN_MISMATCH -> R.string.dedicated_error_pin_mismatch
    DedicatedModeProblem.PIN_LOCKED_OUT -> R.string.dedicated_error_pin_locked_out
    DedicatedModeProblem.SCREEN_LOCKED -> R.string.dedicated_error_screen_locked
    DedicatedModeProblem.SYSTEM_UNAVAILABLE -> R.string.dedicated_error_system
}
