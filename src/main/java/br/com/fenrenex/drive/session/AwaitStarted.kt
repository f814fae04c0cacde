/*
 * Suspends until the wrapped deferred completes and returns its Boolean outcome.
 */
package br.com.fenrenex.drive.session

import kotlinx.coroutines.CompletableDeferred

internal class AwaitStarted(private val started: CompletableDeferred<Boolean>) {
    suspend operator fun invoke(): Boolean = started.await()
}
