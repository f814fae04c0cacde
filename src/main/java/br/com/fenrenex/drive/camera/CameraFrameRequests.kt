/*
 * Lets coroutines wait for the next captured frame of a camera mode, with at most one shared
 * Request per mode. complete hands a frame to every waiter of a still-current request, and clear
 * bumps the epoch and resumes every waiter with null. All map and waiter-set changes happen under
 * the pending lock, but continuations are resumed only after it is released.
 */
package br.com.fenrenex.drive.camera

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class CameraFrameRequests {
    class Request(val mode: CameraMode) {
        internal val waiters = mutableSetOf<CancellableContinuation<CapturedFrame?>>()
    }

    private var epoch = 0L
    private val pending = mutableMapOf<CameraMode, Request>()

    fun epoch(): Long = synchronized(pending) { epoch }

    suspend fun await(mode: CameraMode, expectedEpoch: Long): CapturedFrame? =
        suspendCancellableCoroutine { waiter ->
            val request = synchronized(pending) {
                // A caller holding an epoch from before a clear gets null at once rather than
                // waiting on a stale request.
                if (epoch != expectedEpoch) null
                else pending.getOrPut(mode) { Request(mode) }.also { it.waiters += waiter }
            }
            if (request == null) {
                waiter.resume(null)
                return@suspendCancellableCoroutine
            }
            // Removes the request when its last waiter cancels, unless another request has already
            // replaced it.
            waiter.invokeOnCancellation {
                synchronized(pending) {
                    request.waiters -= waiter
                    if (request.waiters.isEmpty() && pending[mode] === request) pending.remove(mode)
                }
            }
        }

    fun pending(mode: CameraMode): Request? = synchronized(pending) { pending[mode] }

    fun complete(request: Request, frame: CapturedFrame?) {
        val waiters = synchronized(pending) {
            // A request that was already completed, cleared or replaced is ignored, so its waiters
            // are resumed only once.
            if (pending[request.mode] !== request) return
            pending.remove(request.mode)
            request.waiters.toList().also { request.waiters.clear() }
        }
        waiters.forEach { waiter -> waiter.resume(frame) }
    }

    fun clear() {
        val waiters = synchronized(pending) {
            // Bumping the epoch makes late await calls with the old value return null.
            epoch++
            val values = mutableListOf<CancellableContinuation<CapturedFrame?>>()
            pending.values.forEach { request ->
                values += request.waiters
                request.waiters.clear()
            }
            pending.clear()
            values
        }
        waiters.forEach { waiter -> waiter.resume(null) }
    }
}
