/*
 * Records an event video for one camera, reusing one open session per camera mode. Under the
 * controller's event-video mutex it checks that the camera is ready, picks a mode, and either
 * joins that mode's existing session or reserves storage and builds a new session with its writer.
 * The caller's reservation callback is then run with the writer's file. A new session is
 * registered in the controller and run in its event-video scope. Every caller, new or joining,
 * then waits outside the lock for the session's shared result.
 */
package br.com.fenrenex.drive.camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class EventVideoCapture(
    private val requestedChannel: Int,
    private val eventId: String,
    private val controller: CameraController,
    private val reserve: suspend (EventVideoReservation) -> Unit,
) {
    suspend fun capture(): EventVideoResult {
        // Fails with IllegalArgumentException unless the channel is 1 or 2 and the id is 36 hex
        // digits or dashes. This runs before the counter is raised, so a rejected call leaves the
        // counter untouched.
        require(requestedChannel in 1..2 && eventId.matches(Regex("[a-fA-F0-9-]{36}")))
        controller.eventVideoRequests += 1
        controller.updateEventVideoActivity()
        try {
            val activeSession = controller.eventVideoMutex.withLock {
                if (controller.closed || !controller.state.value.ready || controller.bundles.isEmpty()) {
                    return EventVideoResult(requestedChannel, null, null, null, EventVideoFailure.CAMERA_UNAVAILABLE)
                }
                val generation = controller.generation
                val requestedMode = if (requestedChannel == 2) CameraMode.CABIN else CameraMode.ROAD
                // If the requested mode has no bundle, the first bundle's mode is used instead
                // (bundles are non-empty, checked above). For example, channel 2 with only a ROAD
                // bundle records ROAD and reports channel 1.
                val mode = controller.bundles.firstOrNull { it.mode == requestedMode }?.mode ?: controller.bundles.first().mode
                val channel = if (mode == CameraMode.CABIN) 2 else 1
                var session = controller.eventVideos[mode]
                // A session that is finishing or already holds 32 events takes no more.
                if (session?.finishing == true || session?.events?.size?.let { it >= 32 } == true) {
                    return EventVideoResult(channel, null, null, null, EventVideoFailure.BUSY)
                }
                // Remembered because a joined session must not be cleaned up or registered again
                // by this request.
                val createdSession = session == null
                if (session == null) {
                    session = try {
                        // Not cancellable, so a reserved budget always reaches the writer or the
                        // release below; a cancellation surfaces at the next suspension instead.
                        val budget = withContext(Dispatchers.IO + NonCancellable) {
                            reserveEventVideoBudget(controller, mode, eventId)
                        }
                        try {
                            CameraController.EventVideoSession(mode, budget, EventVideoWriter(budget, channel))
                        } catch (exception: Exception) {
                            controller.evidence.finishVideo(budget.file)
                            throw exception
                        }
                    } catch (exception: Exception) {
                        // Any failure while reserving storage or building the session is reported
                        // as STORAGE_UNAVAILABLE rather than thrown.
                        return EventVideoResult(channel, null, null, null, EventVideoFailure.STORAGE_UNAVAILABLE)
                    }
                }
                val reservation = EventVideoReservation(
                    session.writer.file,
                    channel,
                    System.currentTimeMillis(),
                )
                try {
                    reserve(reservation)
                } catch (exception: Exception) {
                    // A session created for this request is cleaned up even if the caller was cancelled.
                    if (createdSession) {
                        withContext(NonCancellable) {
                            session.writer.finish(true)
                            controller.evidence.finishVideo(session.budget.file)
                        }
                    }
                    throw exception
                }
                session.events += eventId
                if (createdSession) {
                    // The reservation callback can suspend, so the controller may have closed or
                    // moved to a new generation since it was captured above. In that case the new
                    // session is finished and its file released.
                    if (controller.closed || controller.generation != generation || !controller.state.value.ready) {
                        try {
                            session.writer.finish(true)
                        } finally {
                            controller.evidence.finishVideo(session.budget.file)
                        }
                        return EventVideoResult(channel, null, null, null, EventVideoFailure.INTERRUPTED)
                    }
                    // The session is stored before it is launched, so later requests for the same
                    // mode find it and join it.
                    controller.eventVideos[mode] = session
                    controller.eventVideoScope.launch { session.runSession(controller) }
                }
                session
            }
            // The wait happens after the mutex is released, so other requests can join the same
            // session while this one waits.
            return activeSession.result.await()
        } finally {
            // Because this is in a finally block, the counter is lowered on early returns and on
            // exceptions as well.
            controller.eventVideoRequests -= 1
            controller.updateEventVideoActivity()
        }
    }
}
