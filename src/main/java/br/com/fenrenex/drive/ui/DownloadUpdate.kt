/*
 * Suspends while the update client downloads, forwarding the call unchanged.
 */
package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.updates.AppUpdateClient

internal suspend fun downloadUpdate(updates: AppUpdateClient) {
    updates.download()
}
