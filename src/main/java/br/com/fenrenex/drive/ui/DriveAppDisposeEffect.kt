/*
 * Disposal step for a Compose effect that releases the camera and the text-to-speech engine when
 * the effect leaves composition.
 */
package br.com.fenrenex.drive.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.session.DriveSession

internal class DriveAppDisposeEffect(
    private val camera: CameraController,
    private val tts: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        // The camera is unbound only when monitoring is false, so an ongoing monitored session
        // keeps it running.
        if (DriveSession.monitoring.value == false) camera.unbind()
        tts.stop()
        tts.shutdown()
    }
}
