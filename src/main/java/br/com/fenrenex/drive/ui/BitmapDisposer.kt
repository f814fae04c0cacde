/*
 * Recycles an optional bitmap when a Compose disposable effect ends; a null bitmap makes disposal
 * do nothing.
 */
package br.com.fenrenex.drive.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class BitmapDisposer(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() = bitmap?.recycle() ?: Unit
}
