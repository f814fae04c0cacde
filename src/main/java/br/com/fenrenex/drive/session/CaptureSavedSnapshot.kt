/*
 * Asks the service camera for an event's snapshot and returns the resulting files.
 */
package br.com.fenrenex.drive.session

import java.io.File

internal class CaptureSavedSnapshot(private val service: DriveService) {
    suspend operator fun invoke(eventId: String): List<File> = service.camera.snapshot(eventId)
}
