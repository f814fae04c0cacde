/*
 * Renders the action button of a delivery dialog. For an open task it validates the entered
 * recipient and amount, then saves a completed copy of the task. For a finished task it only
 * offers closing.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.data.DeliveryTask
import br.com.fenrenex.drive.data.deliveryError

@Composable
internal fun DeliveryDialogContent(
    task: DeliveryTask,
    context: Context,
    onSave: (DeliveryTask) -> Unit,
    onDismiss: () -> Unit,
    recipient: MutableState<String>,
    amount: MutableState<String>,
    error: MutableState<String?>,
    notes: MutableState<String>,
) {
    if (!task.done) {
        Button(
            onClick = onConfirm@{
                // deliveryError yields a string resource id or null, and the id is formatted with
                // task.quantity.
                error.value = deliveryError(recipient.value, amount.value, task.quantity)?.let { context.getString(it, task.quantity) }
                // Returns before parsing or saving, so a failed check leaves the task unchanged
                // and the message shown.
                if (error.value != null) return@onConfirm
                val delivered = amount.value.toInt()
                // The recipient is trimmed, and completedAt takes the current wall-clock
                // milliseconds.
                onSave(task.copy(
                    done = true, recipient = recipient.value.trim(),
                    delivered = delivered, notes = notes.value, completedAt = System.currentTimeMillis(),
                ))
            },
            modifier = Modifier.testTag("delivery-confirm"),
        ) { Text(stringResource(R.string.ui_complete_delivery)) }
    } else {
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.ui_close)) }
    }
}
