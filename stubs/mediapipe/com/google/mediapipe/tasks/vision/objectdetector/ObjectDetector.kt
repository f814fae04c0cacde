// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
// It loads no model, so it finds no objects.
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class ObjectDetectorResult(private val detections: List<Detection>) {
    fun detections(): List<Detection> = detections
}

class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {
    private var closed = false

    /**
     * No check of the running mode is made. MediaPipe rejects detect on a detector that was not
     * created in IMAGE mode.
     */
    fun detect(image: MPImage): ObjectDetectorResult {
        check(!closed && image.bitmap != null) { "ObjectDetector or image closed" }
        return ObjectDetectorResult(emptyList())
    }

    override fun close() {
        closed = true
    }

    class ObjectDetectorOptions private constructor(
        private val baseOptions: BaseOptions?,
        private val runningMode: RunningMode,
        private val categoryAllowlist: List<String>,
        private val scoreThreshold: Float,
        private val maxResults: Int,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var categoryAllowlist = emptyList<String>()
            private var scoreThreshold = 0f
            private var maxResults = -1
            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setCategoryAllowlist(value: List<String>) = apply { categoryAllowlist = value }
            fun setScoreThreshold(value: Float) = apply { scoreThreshold = value }
            fun setMaxResults(value: Int) = apply { maxResults = value }
            fun build() = ObjectDetectorOptions(baseOptions, runningMode, categoryAllowlist, scoreThreshold, maxResults)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * The context and the base options' model path go unused, so creation always succeeds.
     * MediaPipe fails when the model can't be loaded.
     */
    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ObjectDetectorOptions) = ObjectDetector(options)
    }
}
