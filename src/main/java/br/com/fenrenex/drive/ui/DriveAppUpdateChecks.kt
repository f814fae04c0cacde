package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.updates.AppUpdateClient
import br.com.fenrenex.drive.updates.UpdatePolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Checks for an app update every 6 hours while the scope is active.
 */
internal suspend fun CoroutineScope.runUpdateChecks(updates: AppUpdateClient) {
    while (isActive) {
        updates.check()
        // The first check runs at once.
        delay(UpdatePolicy.CHECK_INTERVAL_MS)
    }
}
