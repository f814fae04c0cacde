/*
 * Bridges a Guava ListenableFuture for the camera provider into a coroutine. When it runs after
 * the future completes, it resumes the waiting continuation with the provider or with the thrown
 * exception.
 */
package br.com.fenrenex.drive.camera

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ProviderFutureListener(
    private val continuation: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // Skips resuming when the continuation was already cancelled or completed.
        if (continuation.isActive) {
            try {
                continuation.resume(future.get())
            } catch (ex: Exception) {
                continuation.resumeWithException(ex)
            }
        }
    }
}
