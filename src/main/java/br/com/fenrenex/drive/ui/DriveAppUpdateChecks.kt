package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.updates.AppUpdateClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Checks for an app update every 6 hours while the scope is active.
 */
internal suspend fun CoroutineScope.runUpdateChecks(updates: AppUpdateClient) {
    while (isActive) {
        updates.check()
        // 6 × 3,600,000 ms = 21,600,000 ms; the first check runs at once.
        delay(6 * 3_600_000L)
    }
}
