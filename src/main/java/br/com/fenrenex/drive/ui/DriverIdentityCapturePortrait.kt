/*
 * Runs a portrait capture while reporting progress, a localized error and the result through
 * shared Compose state. The capturing flag is raised first and lowered in finally, so it resets on
 * every outcome. Either a null result or any non-cancellation exception sets the capture-failed
 * message.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.fenrenex.drive.R
import java.util.concurrent.CancellationException

internal class DriverIdentityCapturePortrait(
    private val capturePortrait: suspend () -> ByteArray?,
    private val context: Context,
    private val capturing: MutableState<Boolean>,
    private val captureError: MutableState<String?>,
    private val portrait: MutableState<ByteArray?>,
) {
    suspend operator fun invoke() {
        capturing.value = true
        // Clears any earlier error so that a retry does not keep showing the old failure.
        captureError.value = null
        try {
            portrait.value = capturePortrait()
            if (portrait.value == null) {
                captureError.value = context.getString(R.string.driver_capture_failed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            captureError.value = context.getString(R.string.driver_capture_failed)
        } finally {
            capturing.value = false
        }
    }
}
