// Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision), used because that library is not served here.
// It loads no model, so it finds no faces.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceLandmarkerResult(
    private val faceLandmarks: List<List<NormalizedLandmark>>,
    private val faceBlendshapes: Optional<List<List<Category>>>,
    private val facialTransformationMatrixes: Optional<List<FloatArray>>,
) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = faceLandmarks
    fun faceBlendshapes(): Optional<List<List<Category>>> = faceBlendshapes
    fun facialTransformationMatrixes(): Optional<List<FloatArray>> = facialTransformationMatrixes
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    private var closed = false

    /**
     * This detect ignores the running mode and checks only that the landmarker is open and the
     * image has a bitmap. In MediaPipe, calling detect on a task that was not created in IMAGE
     * mode throws.
     */
    fun detect(image: MPImage): FaceLandmarkerResult {
        check(!closed && image.bitmap != null) { "FaceLandmarker or image closed" }
        return FaceLandmarkerResult(
            emptyList(),
            if (options.outputFaceBlendshapes) Optional.of(emptyList()) else Optional.empty(),
            if (options.outputFacialTransformationMatrixes) Optional.of(emptyList()) else Optional.empty(),
        )
    }

    override fun close() {
        closed = true
    }

    class FaceLandmarkerOptions private constructor(
        private val baseOptions: BaseOptions?,
        private val runningMode: RunningMode,
        private val numFaces: Int,
        val outputFaceBlendshapes: Boolean,
        val outputFacialTransformationMatrixes: Boolean,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numFaces = 1
            private var blendshapes = false
            private var matrixes = false
            fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode) = apply { runningMode = value }
            fun setNumFaces(value: Int) = apply { numFaces = value }
            fun setOutputFaceBlendshapes(value: Boolean) = apply { blendshapes = value }
            fun setOutputFacialTransformationMatrixes(value: Boolean) = apply { matrixes = value }
            fun build() = FaceLandmarkerOptions(baseOptions, runningMode, numFaces, blendshapes, matrixes)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * This createFromOptions never uses the context or the model path, so it cannot fail.
     * MediaPipe loads the model given in the base options and fails when it can't.
     */
    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
