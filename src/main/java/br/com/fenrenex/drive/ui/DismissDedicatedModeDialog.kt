package br.com.fenrenex.drive.ui

import androidx.compose.runtime.MutableState
import br.com.fenrenex.drive.dedicated.DedicatedModeController

/** Closes the dedicated mode dialog: the entered codes and the shown problem are cleared first. */
internal fun dismiss(
    controller: DedicatedModeController,
    onDismiss: () -> Unit,
    pin: MutableState<String>,
    confirmation: MutableState<String>,
) {
    pin.value = ""
    confirmation.value = ""
    controller.clearProblem()
    onDismiss()
}
