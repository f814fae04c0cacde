/*
 * Runs an update check, then shows the no-update message only if the client's phase is still idle
 * afterwards.
 */
package br.com.fenrenex.drive.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.updates.AppUpdateClient
import br.com.fenrenex.drive.updates.UpdatePhase

internal suspend fun checkForUpdates(
    updates: AppUpdateClient,
    context: Context,
    message: MutableState<String?>
) {
    updates.check(true)
    // Any phase other than idle leaves the message as it was.
    if (updates.state.value.phase == UpdatePhase.IDLE) message.value =
        context.getString(R.string.update_no_update)
}
