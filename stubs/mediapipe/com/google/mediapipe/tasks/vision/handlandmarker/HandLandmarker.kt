// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
// It loads no model, so it finds no hands.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
}

class HandLandmarker private constructor(private val options: HandLandmarkerOptions) : AutoCloseable {
    private var closed = false

    /**
     * The running mode is ignored here. MediaPipe throws when detect is called on a hand
     * landmarker that was not created in IMAGE mode.
     */
    fun detect(image: MPImage): HandLandmarkerResult {
        check(!closed && image.bitmap != null) { "HandLandmarker or image closed" }
        return HandLandmarkerResult(emptyList())
    }

    override fun close() {
        closed = true
    }

    class HandLandmarkerOptions private constructor(
        private val baseOptions: BaseOptions?,
        private val runningMode: RunningMode,
        private val numHands: Int,
        private val minHandDetectionConfidence: Float,
        private val minHandPresenceConfidence: Float,
        private val minTrackingConfidence: Float,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numHands = 1
            private var detection = 0.5f
            private var presence = 0.5f
            private var tracking = 0.5f
            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumHands(value: Int) = apply { numHands = value }
            fun setMinHandDetectionConfidence(value: Float) = apply { detection = value }
            fun setMinHandPresenceConfidence(value: Float) = apply { presence = value }
            fun setMinTrackingConfidence(value: Float) = apply { tracking = value }
            fun build() = HandLandmarkerOptions(baseOptions, runningMode, numHands, detection, presence, tracking)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * Creation reads neither the context nor the model path and always succeeds. MediaPipe fails
     * when the model can't be loaded.
     */
    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}
