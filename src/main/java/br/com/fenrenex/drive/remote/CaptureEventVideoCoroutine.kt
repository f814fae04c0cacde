/*
 * Records a request for one event video on one channel, then hands the capture itself to
 * CaptureEventVideoRecovery. While holding the client's recoveryMutex, it checks that the binding
 * has not changed and claims the event-and-channel key in client.activeEventVideos. It then
 * appends a REQUESTED entry to the event's JSON journal and sets uploadPending. If a step fails
 * after the key is claimed, the key is released so a later request can try again. After a
 * successful handoff, the recovery step owns the key and releases it when it finishes.
 */
package br.com.fenrenex.drive.remote

import br.com.fenrenex.drive.camera.EventVideoReservation
import br.com.fenrenex.drive.camera.EventVideoResult
import java.io.File
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class CaptureEventVideoCoroutine(
    private val eventId: String,
    private val requestedChannel: Int,
    private val client: PlatformClient,
    private val expectedBindingId: String,
    private val capture: suspend (suspend (EventVideoReservation) -> Unit) -> EventVideoResult,
) {
    suspend fun run(): EventVideoResult {
        require(PlatformPolicy.validId(eventId))
        require(requestedChannel in 1..2)
        // For event "abc" and channel 2 the key is "abc:2", the same string the recovery step
        // removes later.
        val key = "$eventId:$requestedChannel"
        val journal = File(client.context.filesDir, "evidence/events/$eventId.json")
        client.recoveryMutex.withLock {
            if (client.bindingId != expectedBindingId) {
                error("EVENT_BINDING_CHANGED")
            }
            // Set.add returns false when the key is already present, so a second concurrent
            // capture of the same channel fails here.
            check(client.activeEventVideos.add(key)) {
                "EVENT_VIDEO_ALREADY_CAPTURING"
            }
            try {
                val event = JSONObject(journal.readText())
                check(event.getString("bindingId") == expectedBindingId) {
                    "EVENT_BINDING_CHANGED"
                }
                // A journal without a videos array gets an empty one attached, so the entry
                // appended below is saved with the event.
                val videos = event.optJSONArray("videos") ?: JSONArray().also {
                    event.put("videos", it)
                }
                for (index in 0 until videos.length()) {
                    val video = videos.getJSONObject(index)
                    // optInt yields 0 for entries without a channel, and 0 never matches the
                    // required range of 1 to 2.
                    if (video.optInt("requestedChannel") == requestedChannel) {
                        error("EVENT_VIDEO_ALREADY_REQUESTED")
                    }
                }
                videos.put(
                    JSONObject()
                        .put("requestedChannel", requestedChannel)
                        .put("requestedAt", System.currentTimeMillis())
                        .put("status", "REQUESTED"),
                )
                event.put("uploadPending", true)
                client.writeJournal(journal, event)
            } catch (exception: Exception) {
                // Without this removal a failed request would leave the key claimed and block
                // every retry for this channel.
                client.activeEventVideos.remove(key)
                throw exception
            }
        }
        // The capture and its journal bookkeeping run to completion even if the caller is cancelled.
        return withContext(NonCancellable) {
            CaptureEventVideoRecovery(
                capture = capture,
                client = client,
                key = key,
                journal = journal,
                expectedBindingId = expectedBindingId,
                requestedChannel = requestedChannel,
                eventId = eventId,
            ).run()
        }
    }
}
