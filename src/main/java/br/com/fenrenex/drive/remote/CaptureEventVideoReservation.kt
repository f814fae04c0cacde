/*
 * Records a video reservation in an event journal file, after checking that the file is an mp4
 * under the app's evidence/videos directory on channel 1 or 2. Under the client's recovery mutex
 * it checks that the journal's binding and the requested channel's entry are unchanged. It then
 * reserves the media reference in the queue, marks the entry as capturing and writes the journal.
 */
package br.com.fenrenex.drive.remote

import br.com.fenrenex.drive.camera.EventVideoReservation

import java.io.File

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal class CaptureEventVideoReservation(
    private val client: PlatformClient,
    private val journal: File,
    private val expectedBindingId: String,
    private val requestedChannel: Int,
    private val eventId: String
) {
    suspend fun run(reservation: EventVideoReservation): EventVideoReservation {
        // The trailing separator makes the prefix test reject sibling directories such as
        // evidence/videos2.
        val root = File(client.context.filesDir, "evidence/videos").canonicalPath +
            File.separator
        // Only accept mp4 files on a valid channel inside the evidence video directory.
        require(
            reservation.channel in 1..2 &&
                reservation.file.extension == "mp4" &&
                reservation.file.canonicalPath.startsWith(root)
        )
        // Holding the mutex keeps this read, check and write of the journal from interleaving with
        // other holders of the lock.
        return client.recoveryMutex.withLock {
            val body = JSONObject(journal.readText())
            check(body.getString("bindingId") == expectedBindingId) {
                "EVENT_BINDING_CHANGED"
            }
            val current = client.eventVideoEntry(body, requestedChannel)
            // An existing path means the channel already holds a file, so check throws
            // IllegalStateException.
            check(!current.has("path")) {
                "EVENT_VIDEO_RESERVATION_CHANGED"
            }
            // The queue reservation comes before the journal write, so if it throws, the journal
            // file is left unchanged.
            client.queue.reserveMediaReference(
                expectedBindingId,
                client.eventVideoReference(eventId, requestedChannel),
                reservation.file.canonicalPath
            )
            // The journal stores a path relative to filesDir, while the queue gets the canonical
            // path.
            current.put("path", reservation.file.relativeTo(client.context.filesDir).path)
                .put("channel", reservation.channel)
                .put("requestedAt", reservation.requestedAt)
                .put("status", "CAPTURING")
            body.put("uploadPending", true)
            client.writeJournal(journal, body)
            // The reservation is returned only after the journal write succeeds.
            reservation
        }
    }
}
