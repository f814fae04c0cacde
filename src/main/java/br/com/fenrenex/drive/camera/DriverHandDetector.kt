/*
 * Runs MediaPipe hand-landmark detection on a camera frame only when that frame suggests the
 * driver may be holding a device, and returns one list of landmark points per hand. detect runs
 * its checks in order: a worker thread is required, the busy and closed flags are guarded by
 * modelLock, a 500 ms throttle works on frame timestamps, and the tracker and phone checks come
 * last. Only after these does it create the landmarker on first use and run it on a downscaled
 * copy of the bitmap. A null result means the call was skipped because it was busy, closed or
 * throttled. An empty list means the frame was checked and found ineligible. close can arrive
 * during inference, and then the running detect releases the model.
 */
package br.com.fenrenex.drive.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class DriverHandDetector(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private val modelLock = Any()
    private var landmarker: HandLandmarker? = null
    /**
     * Set only once every gate has passed, so frames that are rejected do not restart the throttle
     * window.
     */
    private var lastInferenceMs: Long? = null
    private var busy = false
    private var closed = false

    fun detect(
        bitmap: Bitmap,
        frame: DriverDmsFrame
    ): List<DriverHandObservation>? {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Hand inference must run on a worker thread"
        }
        synchronized(modelLock) {
            if (closed || busy) return null
            busy = true
        }
        return try {
            val previous = lastInferenceMs
            // For example, after a run at 1000 ms, a frame at 1400 ms returns null because 400 is
            // less than 500, while a frame at 1500 ms goes on to the next checks.
            if (previous != null &&
                frame.timestampMs - previous < MIN_INFERENCE_INTERVAL_MS
            ) {
                null
            } else {
                val calibration = frame.calibration
                    ?: return emptyList()
                val face = frame.face
                    ?: return emptyList()
                if (!DriverDmsTracker.isMoving(frame) ||
                    !DriverDmsTracker.isUsableAnchor(frame, face, calibration)
                ) {
                    return emptyList()
                }
                // At least one phone detection must have confidence of at least 0.65, valid bounds
                // and a centre inside the calibrated driver region, or inference is skipped.
                val plausibleDevice = frame.phones.any { phone ->
                    phone.confidence >= MIN_CANDIDATE_CONFIDENCE &&
                        phone.bounds.valid &&
                        calibration.driverRegion.contains(phone.bounds.center)
                }
                if (!plausibleDevice) {
                    return emptyList()
                }
                // Recorded before the model is created or run, so a failure in either step still
                // counts toward the throttle.
                lastInferenceMs = frame.timestampMs
                // The busy flag lets only one detect reach this point at a time, so creating the
                // landmarker lazily cannot race.
                val detector = landmarker
                    ?: createLandmarker().also { landmarker = it }
                val input = prepareInput(bitmap)
                try {
                    val mpImage = BitmapImageBuilder(input).build()
                    try {
                        detector.detect(mpImage).landmarks().map { handPoints ->
                            DriverHandObservation(
                                handPoints.map { point -> FramePoint(point.x(), point.y()) }
                            )
                        }
                    } finally {
                        mpImage.close()
                    }
                } finally {
                    // input always comes from a new bitmap made by prepareInput, so recycling it
                    // never touches the caller's bitmap.
                    if (!input.isRecycled) input.recycle()
                }
            }
        } finally {
            // If close ran during inference, it skipped freeing the model, so the model is freed
            // here instead.
            synchronized(modelLock) {
                if (closed) closeLandmarker()
                busy = false
            }
        }
    }

    override fun close() {
        synchronized(modelLock) {
            closed = true
            // While detect is running, the model is still in use, so freeing it is left to that
            // call's finally block.
            if (!busy) closeLandmarker()
        }
    }

    private fun closeLandmarker() {
        landmarker?.close()
        landmarker = null
    }

    private fun createLandmarker(): HandLandmarker {
        val options = HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("models/hand_landmarker.task")
                    .setDelegate(Delegate.CPU)
                    .build()
            )
            .setRunningMode(RunningMode.IMAGE)
            .setNumHands(2)
            .setMinHandDetectionConfidence(0.75f)
            .setMinHandPresenceConfidence(0.75f)
            .setMinTrackingConfidence(0.75f)
            .build()
        return HandLandmarker.createFromOptions(appContext, options)
    }

    companion object {
        const val MIN_INFERENCE_INTERVAL_MS = 500L
        private const val MIN_CANDIDATE_CONFIDENCE = 0.65f
        private const val MAX_FRAME_EDGE = 640f

        /**
         * For example, 1920x1080 gives a scale of 640/1920 and an output of 640x360. A 320x240
         * image keeps its size but is still copied into a new ARGB_8888 bitmap.
         */
        internal fun prepareInput(bitmap: Bitmap): Bitmap {
            val scale = min(
                1f,
                MAX_FRAME_EDGE / max(bitmap.width, bitmap.height)
            )
            val width = (bitmap.width * scale).roundToIntAtLeastOne()
            val height = (bitmap.height * scale).roundToIntAtLeastOne()
            val output = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
            Canvas(output).drawBitmap(
                bitmap,
                null,
                Rect(0, 0, width, height),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            return output
        }

        /**
         * A very thin source could round a side down to 0, and createBitmap rejects a side of 0,
         * so each side is kept at least 1.
         */
        private fun Float.roundToIntAtLeastOne(): Int =
            roundToInt().coerceAtLeast(1)
    }
}
