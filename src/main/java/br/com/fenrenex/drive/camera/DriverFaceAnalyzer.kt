package br.com.fenrenex.drive.camera

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Faces of the cabin frame: count, pose, bounds and eye-open probabilities (1 - eye blink score).
 * IMAGE mode has no tracking, so a face keeps its id while it stays the only face and its centre
 * stays inside the previous bounds.
 */
internal class DriverFaceAnalyzer(context: Context) : AutoCloseable {
    data class Result(
        val faceCount: Int,
        val face: DriverFaceObservation? = null,
        val leftEyeOpen: Float? = null,
        val rightEyeOpen: Float? = null,
    )

    private val landmarker = FaceLandmarker.createFromOptions(
        context,
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("models/face_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build(),
            )
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(2)
            .setOutputFaceBlendshapes(true)
            .setOutputFacialTransformationMatrixes(true)
            .build(),
    )
    private var trackingId = 0
    private var previous: FrameRect? = null

    fun detect(bitmap: Bitmap, timestampMs: Long): Result {
        val image = BitmapImageBuilder(bitmap).build()
        try {
            val result = landmarker.detect(image)
            val faces = result.faceLandmarks()
            val points = faces.firstOrNull()
            if (points.isNullOrEmpty()) {
                previous = null
                return Result(faces.size)
            }
            val bounds = FrameRect(
                left = points.minOf { it.x() }.coerceIn(0f, 1f),
                top = points.minOf { it.y() }.coerceIn(0f, 1f),
                right = points.maxOf { it.x() }.coerceIn(0f, 1f),
                bottom = points.maxOf { it.y() }.coerceIn(0f, 1f),
            )
            if (faces.size != 1 || previous?.contains(bounds.center) != true) trackingId += 1
            previous = bounds.takeIf { faces.size == 1 }
            // Column-major 4x4 pose: yaw about the vertical axis, pitch about the horizontal one.
            val matrix = result.facialTransformationMatrixes().orElse(null)?.firstOrNull()
            val yaw = matrix?.let { Math.toDegrees(asin(-it[2].coerceIn(-1f, 1f).toDouble())).toFloat() } ?: Float.NaN
            val pitch = matrix?.let { Math.toDegrees(atan2(it[6].toDouble(), it[10].toDouble())).toFloat() } ?: Float.NaN
            val blendshapes = result.faceBlendshapes().orElse(null)?.firstOrNull().orEmpty()
            fun eyeOpen(name: String) = blendshapes.firstOrNull { it.categoryName() == name }?.let { 1f - it.score() }
            return Result(
                faces.size,
                DriverFaceObservation(timestampMs, faces.size, trackingId, bounds, yaw, pitch),
                eyeOpen("eyeBlinkLeft"),
                eyeOpen("eyeBlinkRight"),
            )
        } finally {
            image.close()
        }
    }

    override fun close() = landmarker.close()
}
