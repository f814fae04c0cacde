/*
 * Runs the capture callback, writes the outcome to the event journal, and releases the
 * active-capture key on every exit. The capture receives a callback that reserves the output
 * through CaptureEventVideoReservation, and the resulting reservation is kept here. When the
 * result names a file, that file must match the reservation's file and channel, report no failure,
 * and carry timing that matches the file's own finalized timing. Both the success and failure
 * paths update the journal under recoveryMutex. The finally block then releases the key and
 * triggers client.recoverCapturedEvidence.
 */
package br.com.fenrenex.drive.remote

import br.com.fenrenex.drive.camera.EventVideoFiles
import br.com.fenrenex.drive.camera.EventVideoReservation
import br.com.fenrenex.drive.camera.EventVideoResult
import java.io.File
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class CaptureEventVideoRecovery(
    private val capture: suspend (suspend (EventVideoReservation) -> Unit) -> EventVideoResult,
    private val client: PlatformClient,
    private val key: String,
    private val journal: File,
    private val expectedBindingId: String,
    private val requestedChannel: Int,
    private val eventId: String,
) {
    suspend fun run(): EventVideoResult {
        // Both variables are filled from inside the capture lambdas so the failure path can still
        // journal whatever partial state existed.
        var reservation: EventVideoReservation? = null
        var outcome: EventVideoResult? = null
        return try {
            val result = try {
                val checkedResult = capture {
                    reservation = CaptureEventVideoReservation(
                        client = client,
                        journal = journal,
                        expectedBindingId = expectedBindingId,
                        requestedChannel = requestedChannel,
                        eventId = eventId,
                    ).run(it)
                }.also { outcome = it }
                // A result without a file skips these checks and is journaled from its failure
                // field alone.
                checkedResult.file?.let { file ->
                    val reserved = checkNotNull(reservation) {
                        "EVENT_VIDEO_NOT_RESERVED"
                    }
                    check(file.canonicalPath == reserved.file.canonicalPath)
                    check(checkedResult.channel == reserved.channel)
                    check(checkedResult.failure == null)
                    // Null timing means the file is not finalized, so the capture is treated as
                    // failed.
                    val captured = checkNotNull(EventVideoFiles.timing(file)) {
                        "EVENT_VIDEO_NOT_FINALIZED"
                    }
                    check(
                        checkedResult.capturedAt == captured.first &&
                            checkedResult.endedAt == captured.second,
                    )
                }
                checkedResult
            } catch (exception: Throwable) {
                // Record why the capture ended before passing the failure on.
                client.recoveryMutex.withLock {
                    // If capture threw before returning, outcome is null, and it stays null when
                    // no reservation was made either.
                    updateJournal(outcome, reservation)
                }
                throw exception
            }
            client.recoveryMutex.withLock {
                updateJournal(result, reservation)
            }
            result
        } finally {
            // Runs after success or failure, so the key from the request step is always given
            // back.
            client.activeEventVideos.remove(key)
            client.recoverCapturedEvidence()
        }
    }

    private fun updateJournal(
        result: EventVideoResult?,
        reservation: EventVideoReservation?,
    ) {
        val event = JSONObject(journal.readText())
        check(event.getString("bindingId") == expectedBindingId) {
            "EVENT_BINDING_CHANGED"
        }
        val video = client.eventVideoEntry(event, requestedChannel)
        // The status is CAPTURED when the reserved file has timing, otherwise the failure name.
        // With no result, for example a throw before reserving, it is INTERRUPTED.
        val capturedTiming = reservation?.file?.let(EventVideoFiles::timing)
        if (capturedTiming != null) {
            video.put("status", "CAPTURED")
                .put("capturedAt", capturedTiming.first)
                .put("endedAt", capturedTiming.second)
        } else {
            video.put("status", result?.failure?.name ?: "INTERRUPTED")
        }
        event.put("uploadPending", true)
        client.writeJournal(journal, event)
    }
}
