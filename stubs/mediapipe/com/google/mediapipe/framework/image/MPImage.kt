// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** Holds the bitmap handed to a task until it is closed. */
class MPImage internal constructor(bitmap: Bitmap) : AutoCloseable {
    var bitmap: Bitmap? = bitmap
        private set

    override fun close() {
        bitmap = null
    }
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
