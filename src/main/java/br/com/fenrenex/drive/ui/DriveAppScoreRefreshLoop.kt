/*
 * Periodic task that asks DriveSession to refresh the score about once a minute for as long as the
 * given coroutine scope stays active.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import br.com.fenrenex.drive.session.DriveSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class DriveAppScoreRefreshLoop(
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Refresh the score once a minute; failures are ignored
        while (scope.isActive) {
            // A failing refresh does not end the loop, and after cancellation the delay or
            // isActive check still stops it.
            runCatching { DriveSession.refreshScore(context) }
            delay(60_000)
        }
    }
}
