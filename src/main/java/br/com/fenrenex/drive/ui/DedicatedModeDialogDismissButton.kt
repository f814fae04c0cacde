/*
 * Renders the dialog's close button, which calls the same dismiss helper as a successful confirm,
 * with the shared controller, callback and PIN fields.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.dedicated.DedicatedModeController

internal class DedicatedModeDialogDismissButton(
    private val controller: DedicatedModeController,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val confirmation: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // It reads the shared busy flag, so it is disabled while a confirm action is still
        // running.
        TextButton(
            onClick = { dismiss(controller, onDismiss, pin, confirmation) },
            enabled = !busy.value,
        ) { Text(stringResource(R.string.dedicated_close)) }
    }
}
