package br.com.fenrenex.drive.ui

import androidx.compose.runtime.DisposableEffectResult
import br.com.fenrenex.drive.session.DriveSession

/** Clears the portrait preview visibility flag when disposed. */
class PortraitPreviewDisposable : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, so the flag is cleared then.
     */
    override fun dispose() { DriveSession.portraitPreviewVisible = false }
}
