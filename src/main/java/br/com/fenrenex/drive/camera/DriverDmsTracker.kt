/*
 * Turns a stream of camera frames into driver-monitoring observations: distraction from head pose,
 * and phone use from one hand gripping one detected phone. Each update call passes gates in order
 * (timestamp order, calibration, vehicle speed, a usable face anchor, a stable tracking id), and
 * any failed gate clears the evidence gathered so far. Timers, grip history and alert times live
 * in the tracker's fields between calls, so frames must arrive with increasing timestamps. update
 * and reset are synchronized on the instance, so they do not interleave.
 */
package br.com.fenrenex.drive.camera

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

class DriverDmsTracker {
    private var calibration: DriverDmsCalibration? = null
    private var previousTimestamp: Long? = null
    private var trackingId: Int? = null
    private var stableSince: Long? = null
    private var distractedSince: Long? = null
    private var phoneSince: Long? = null
    private var firstGrip: Grip? = null
    private var previousGrip: Grip? = null
    /**
     * Counts consecutive face-relative grip moves where phone and palm moved together; cleared by
     * clearPhone.
     */
    private var coherentMoves = 0
    /**
     * Largest phone displacement from the first grip, in face widths.
     */
    private var phoneMovement = 0f
    private var lastDistractionAlert: Long? = null
    private var lastPhoneAlert: Long? = null

    @Synchronized
    fun update(frame: DriverDmsFrame): DriverDmsObservation {
        val now = frame.timestampMs
        val previous = previousTimestamp
        // A negative or non-increasing timestamp drops everything, calibration included, so the
        // next frame starts fresh.
        if (now < 0 || previous != null && now <= previous) {
            reset()
            return DriverDmsObservation(now, DriverDmsStatus.DRIVER_UNCERTAIN)
        }
        // A gap over 750 ms keeps the clock but discards timers, since evidence across the gap
        // cannot be trusted.
        if (previous != null && now - previous > MAX_FRAME_GAP_MS) clearEvidence()
        previousTimestamp = now
        // Any calibration not equal to the stored one restarts evidence, because neutral angles
        // and driver region may have changed.
        if (frame.calibration != calibration) {
            clearEvidence()
            calibration = frame.calibration
        }
        val setup = frame.calibration?.takeIf(DriverDmsCalibration::valid)
            ?: return unavailable(now, DriverDmsStatus.UNCALIBRATED)
        if (!isMoving(frame)) return unavailable(now, DriverDmsStatus.PARKED)
        val face = frame.face?.takeIf { isUsableAnchor(frame, it, setup) }
            ?: return unavailable(now, DriverDmsStatus.DRIVER_UNCERTAIN)

        // A different tracking id means a different face track, so timers from the old face do not
        // carry over.
        if (trackingId != face.trackingId) {
            clearEvidence()
            trackingId = face.trackingId
        }
        if (stableSince == null) stableSince = now
        // The face must stay on one track for 1000 ms first; with stableSince at 5000, judging
        // starts at 6000.
        if (now - checkNotNull(stableSince) < DRIVER_STABLE_MS) return DriverDmsObservation(now, DriverDmsStatus.DRIVER_UNCERTAIN)

        // Compared with the calibrated neutral pose: neutral yaw 0 and yaw 40 gives 40 ≥ 35, so
        // away.
        val away = abs(face.yaw - setup.neutralYaw) >= AWAY_YAW_DEGREES || abs(face.pitch - setup.neutralPitch) >= AWAY_PITCH_DEGREES
        // The start time is kept while away continues and cleared as soon as the driver looks
        // back.
        if (away) distractedSince = distractedSince ?: now else distractedSince = null
        val distractedDuration = distractedSince?.let { now - it } ?: 0L
        val distraction = away && distractedDuration >= DISTRACTION_DURATION_MS
        // Alerts repeat at most once per 60 s, while the observation flags stay true.
        val distractionAlert = distraction && lastDistractionAlert.shouldAlert(now)
        if (distractionAlert) lastDistractionAlert = now

        val grip = findGrip(frame, face, setup)
        // Phone evidence must be continuous: one frame without a grip restarts it.
        if (grip == null) clearPhone() else observeGrip(grip, now, face.bounds.width)
        val phoneDuration = phoneSince?.let { now - it } ?: 0L
        // Phone use needs the grip held 2000 ms, at least three coherent moves and a phone
        // displacement of at least 0.12 face widths.
        val phone = grip != null && phoneDuration >= PHONE_DURATION_MS && coherentMoves >= MIN_COHERENT_MOVES && phoneMovement >= MIN_RELATIVE_MOVEMENT
        val phoneAlert = phone && lastPhoneAlert.shouldAlert(now)
        if (phoneAlert) lastPhoneAlert = now
        return DriverDmsObservation(now, DriverDmsStatus.OBSERVING, grip != null, phone, phoneDuration, phoneAlert, distraction, distractedDuration, distractionAlert)
    }

    @Synchronized
    fun reset() {
        previousTimestamp = null
        calibration = null
        clearEvidence()
    }

    private fun unavailable(now: Long, status: DriverDmsStatus): DriverDmsObservation {
        clearEvidence()
        return DriverDmsObservation(now, status)
    }

    private fun clearEvidence() { trackingId = null; stableSince = null; distractedSince = null; clearPhone() }
    private fun clearPhone() { phoneSince = null; firstGrip = null; previousGrip = null; coherentMoves = 0; phoneMovement = 0f }

    /**
     * Grip points are face-relative, so head movement alone does not count as hand movement.
     */
    private fun observeGrip(grip: Grip, now: Long, faceWidth: Float) {
        previousGrip?.let { previous ->
            // Per-frame displacement of phone and palm, normalised by face width
            val phoneX = (grip.phone.x - previous.phone.x) / faceWidth
            val phoneY = (grip.phone.y - previous.phone.y) / faceWidth
            val palmX = (grip.palm.x - previous.palm.x) / faceWidth
            val palmY = (grip.palm.y - previous.palm.y) / faceWidth
            val phoneMagnitude = hypot(phoneX, phoneY)
            val palmMagnitude = hypot(palmX, palmY)
            // Phone and palm must move together: similar size, direction and offset
            val coherent = phoneMagnitude >= MIN_MOVE_PER_FRAME && palmMagnitude >= MIN_MOVE_PER_FRAME &&
                phoneMagnitude / palmMagnitude in 0.5f..2f &&
                (phoneX * palmX + phoneY * palmY) / (phoneMagnitude * palmMagnitude) >= MIN_MOVE_COSINE &&
                hypot(phoneX - palmX, phoneY - palmY) <= MAX_RELATIVE_MISMATCH
            // A palm jump over 0.6 face widths, or clearly incoherent movement, restarts evidence;
            // when both moved less than the minimum, the count is left as is.
            if (grip.palm.distance(previous.palm) / faceWidth > MAX_GRIP_JUMP) clearPhone()
            else if (coherent) coherentMoves += 1
            else if (phoneMagnitude > MIN_MOVE_PER_FRAME || palmMagnitude > MIN_MOVE_PER_FRAME) clearPhone()
        }
        // After a restart this frame's grip becomes the reference for measuring displacement.
        if (phoneSince == null) { phoneSince = now; firstGrip = grip }
        // Example: face width 0.1 and phone 0.015 from its first position gives 0.15, enough for
        // the 0.12 minimum.
        phoneMovement = max(phoneMovement, grip.phone.distance(checkNotNull(firstGrip).phone) / faceWidth)
        previousGrip = grip
    }

    private fun findGrip(frame: DriverDmsFrame, face: DriverFaceObservation, setup: DriverDmsCalibration): Grip? {
        val faceBounds = face.bounds
        // Torso box around and below the face, clamped to 0..1; face centre x 0.5, width 0.1 gives
        // x 0.35..0.65, from face top to three face heights below its bottom.
        val torso = FrameRect(
            maxOf(0f, faceBounds.center.x - faceBounds.width * TORSO_HALF_WIDTH),
            faceBounds.top,
            minOf(1f, faceBounds.center.x + faceBounds.width * TORSO_HALF_WIDTH),
            minOf(1f, faceBounds.bottom + faceBounds.height * TORSO_BELOW_FACE),
        )
        val matches = frame.hands.mapNotNull { hand ->
            if (hand.landmarks.size != HAND_LANDMARK_COUNT || hand.landmarks.any { !it.valid }) return@mapNotNull null
            val palmPoints = PALM_INDICES.map { hand.landmarks[it] }
            // Every palm point must lie in both the calibrated driver region and the torso box.
            if (palmPoints.any { !setup.driverRegion.contains(it) || !torso.contains(it) }) return@mapNotNull null
            val palm = FrameRect(palmPoints.minOf { it.x }, palmPoints.minOf { it.y }, palmPoints.maxOf { it.x }, palmPoints.maxOf { it.y })
            // Palm box size is judged relative to the face, so the check does not depend on camera
            // distance.
            if (!palm.valid || palm.width / faceBounds.width !in MIN_PALM_WIDTH..MAX_PALM_WIDTH || palm.height / faceBounds.height !in MIN_PALM_HEIGHT..MAX_PALM_HEIGHT) return@mapNotNull null
            // The phone must overlap the palm by at least 20% of the smaller box and hold at least
            // three palm points in its box widened by a quarter of the palm size.
            val candidate = frame.phones.filter { phone ->
                phone.bounds.valid &&
                    phone.confidence.isFinite() &&
                    phone.confidence >= MIN_PHONE_CONFIDENCE &&
                    setup.driverRegion.contains(phone.bounds.center) &&
                    torso.contains(phone.bounds.center) &&
                    phone.bounds.area in MIN_PHONE_AREA..MAX_PHONE_AREA &&
                    phone.bounds.intersection(palm) / minOf(phone.bounds.area, palm.area) >= MIN_PALM_OVERLAP &&
                    palmPoints.count(phone.bounds.expanded(palm.width * 0.25f, palm.height * 0.25f)::contains) >= MIN_GRIP_LANDMARKS
            }.singleOrNull()
            candidate?.let {
                val phone = it.bounds.center
                // Positions relative to the face centre
                Grip(FramePoint(phone.x - faceBounds.center.x, phone.y - faceBounds.center.y), FramePoint(palm.center.x - faceBounds.center.x, palm.center.y - faceBounds.center.y))
            }
        }
        // Likewise, grips from two hands give null rather than a guess.
        return matches.singleOrNull()
    }

    /**
     * Null means no alert yet, so the first alert is never held back.
     */
    private fun Long?.shouldAlert(now: Long): Boolean = this == null || now - this >= ALERT_COOLDOWN_MS
    private data class Grip(val phone: FramePoint, val palm: FramePoint)

    companion object {
        const val MAX_FRAME_GAP_MS = 750L
        const val MAX_ANCHOR_AGE_MS = 600L
        const val DRIVER_STABLE_MS = 1_000L
        const val DISTRACTION_DURATION_MS = 3_000L
        const val PHONE_DURATION_MS = 2_000L
        const val ALERT_COOLDOWN_MS = 60_000L
        const val MIN_SPEED_KMH = 5f
        const val MAX_SPEED_AGE_MS = 3_000L
        /**
         * Speed must be finite, at least 5 km/h and read no more than 3000 ms before the frame,
         * never after it.
         */
        fun isMoving(frame: DriverDmsFrame): Boolean {
            val speed = frame.speedKmh?.takeIf { it.isFinite() && it >= MIN_SPEED_KMH } ?: return false
            val age = frame.speedTimestampMs?.let { frame.timestampMs - it } ?: return false
            return age in 0..MAX_SPEED_AGE_MS
        }
        /**
         * The anchor needs exactly one tracked face, large enough, at most 600 ms old, with both
         * corners inside the driver region and angles finite and within visible limits.
         */
        fun isUsableAnchor(frame: DriverDmsFrame, face: DriverFaceObservation, setup: DriverDmsCalibration): Boolean {
            val age = frame.timestampMs - face.timestampMs
            return setup.valid &&
                face.faceCount == 1 &&
                face.trackingId != null &&
                face.bounds.valid &&
                face.bounds.width >= MIN_FACE_WIDTH &&
                face.bounds.height >= MIN_FACE_HEIGHT &&
                age in 0..MAX_ANCHOR_AGE_MS &&
                setup.driverRegion.contains(FramePoint(face.bounds.left, face.bounds.top)) &&
                setup.driverRegion.contains(FramePoint(face.bounds.right, face.bounds.bottom)) &&
                face.yaw.isFinite() &&
                face.pitch.isFinite() &&
                abs(face.yaw) <= MAX_VISIBLE_YAW &&
                abs(face.pitch) <= MAX_VISIBLE_PITCH
        }
        /**
         * Palm and phone sizes are ratios to face bounds, and movement limits are in face widths
         * per frame.
         */
        private val PALM_INDICES = listOf(0, 1, 5, 9, 13, 17)
        private const val HAND_LANDMARK_COUNT = 21
        private const val MIN_GRIP_LANDMARKS = 3
        private const val AWAY_YAW_DEGREES = 35f
        private const val AWAY_PITCH_DEGREES = 25f
        private const val MIN_PHONE_AREA = 0.001f
        private const val MAX_PHONE_AREA = 0.15f
        private const val MIN_PHONE_CONFIDENCE = 0.65f
        private const val MIN_PALM_WIDTH = 0.15f
        private const val MAX_PALM_WIDTH = 1.5f
        private const val MIN_PALM_HEIGHT = 0.1f
        private const val MAX_PALM_HEIGHT = 2f
        private const val MIN_PALM_OVERLAP = 0.2f
        private const val TORSO_HALF_WIDTH = 1.5f
        private const val TORSO_BELOW_FACE = 3f
        private const val MIN_MOVE_PER_FRAME = 0.015f
        private const val MIN_RELATIVE_MOVEMENT = 0.12f
        private const val MAX_GRIP_JUMP = 0.6f
        private const val MAX_RELATIVE_MISMATCH = 0.12f
        private const val MIN_MOVE_COSINE = 0.8f
        private const val MIN_COHERENT_MOVES = 3
        private const val MIN_FACE_WIDTH = 0.08f
        private const val MIN_FACE_HEIGHT = 0.08f
        private const val MAX_VISIBLE_YAW = 75f
        private const val MAX_VISIBLE_PITCH = 65f
    }
}
