/*
 * Suspends until the wrapped publication's started result completes, then returns it.
 */
package br.com.fenrenex.drive.session

internal class AwaitPublicationStarted(private val existing: DriveService.VideoPublication) {
    suspend operator fun invoke(): Boolean = existing.started.await()
}
