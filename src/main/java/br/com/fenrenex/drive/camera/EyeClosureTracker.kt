/*
 * Tracks how long both eyes of one face stay nearly closed over successive timestamped frames,
 * returning an EyeClosureState from each update call. The closure start, last timestamp and last
 * tracking id persist between calls. Time going backwards or a gap over 800 ms clears them, and a
 * new tracking id restarts the closure.
 */
package br.com.fenrenex.drive.camera

/**
 * Requires valid eye-open probabilities. Missing data never raises fatigue.
 */
internal class EyeClosureTracker {
    private var closedSinceMs: Long? = null
    private var previousTimestampMs: Long? = null
    private var previousTrackingId: Int? = null

    fun update(
        timestampMs: Long,
        faceCount: Int,
        trackingId: Int?,
        leftEyeOpen: Float?,
        rightEyeOpen: Float?,
        yaw: Float = 0f,
        pitch: Float = 0f,
    ): EyeClosureState {
        val previous = previousTimestampMs
        if (previous != null && (timestampMs < previous || timestampMs - previous > 800L)) {
            reset()
        }
        if (trackingId != previousTrackingId) {
            closedSinceMs = null
        }
        previousTrackingId = trackingId
        previousTimestampMs = timestampMs

        // Unusable frames end any closure and report no data: not exactly one face, a missing or
        // out-of-range probability, or yaw or pitch beyond 20.
        if (faceCount != 1 ||
            leftEyeOpen == null ||
            rightEyeOpen == null ||
            leftEyeOpen !in 0f..1f ||
            rightEyeOpen !in 0f..1f ||
            kotlin.math.abs(yaw) > 20f ||
            kotlin.math.abs(pitch) > 20f
        ) {
            closedSinceMs = null
            return EyeClosureState()
        }
        val eyesOpen = (leftEyeOpen + rightEyeOpen) / 2f
        if (leftEyeOpen >= 0.35f || rightEyeOpen >= 0.35f) {
            closedSinceMs = null
            return EyeClosureState(eyesOpenProbability = eyesOpen)
        }
        // Both eyes are below 0.35 here. For example, a closure starting at 1000 ms reaches the
        // warning at 2500 ms with closedForMs 1500.
        val start = closedSinceMs ?: timestampMs.also { closedSinceMs = it }
        val duration = timestampMs - start
        return EyeClosureState(
            eyesOpenProbability = eyesOpen,
            closedForMs = duration,
            warning = duration >= 1_500L,
        )
    }

    fun reset() {
        closedSinceMs = null
        previousTimestampMs = null
        previousTrackingId = null
    }
}
