/*
 * Runs a one-shot calibration that records where the driver sits and how their head rests, and
 * keeps the result in shared preferences across restarts. A caller asks for calibration with
 * requestCalibration while the vehicle reads as stopped, then passes each camera frame to observe.
 * observe restarts a stability run whenever speed, face or pose stops qualifying. Once one face
 * has held still for two seconds, it derives a driver region, saves it with the frame geometry and
 * publishes READY. All public methods are synchronized over the shared run fields, and each of
 * them also pushes its result to state.
 */
package br.com.fenrenex.drive.camera

import android.content.Context
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DriverCalibrationController(context: Context) {

    /**
     * The application context is used, so the controller keeps no reference to a shorter-lived
     * context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("driver-camera-calibration-v1", Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(DriverCalibrationState())
    val state: StateFlow<DriverCalibrationState> = mutableState.asStateFlow()

    /**
     * Loaded once at construction. On first run the NaN yaw and pitch defaults fail
     * calibration.valid, so this starts as null.
     */
    private var stored: StoredCalibration? = readStored()
    /**
     * Set by requestCalibration and cleared after a successful save or by clear. While it is
     * false, observe only reports what is saved.
     */
    private var requested = false
    /**
     * First frame of the current run. Later frames are compared with it, not with the previous
     * frame, so slow drift still adds up and resets the run.
     */
    private var candidate: DriverFaceObservation? = null
    private var candidateGeometry: CameraFrameGeometry? = null
    private var startedAt: Long? = null
    /**
     * Last accepted frame time, used only for the frame-gap check.
     */
    private var previousAt: Long? = null

    /**
     * Accepts only a finite speed between 0 and 1 km/h whose reading is 0 to MAX_SPEED_AGE_MS old.
     * A reading stamped later than timestampMs is rejected. A rejected request changes nothing.
     */
    @Synchronized
    fun requestCalibration(motion: DriverVehicleMotion, timestampMs: Long): Boolean {
        val speedKmh = motion.speedKmh
        val updatedMs = motion.updatedMs
        if (speedKmh == null ||
            !speedKmh.isFinite() ||
            speedKmh !in 0f..MAX_CALIBRATION_SPEED_KMH ||
            updatedMs == null ||
            timestampMs - updatedMs !in 0L..DriverDmsTracker.MAX_SPEED_AGE_MS
        ) return false
        requested = true
        // Drops any half-finished run left from an earlier request.
        resetCandidate()
        mutableState.value = DriverCalibrationState(DriverCalibrationStatus.WAITING_FOR_STOP)
        return true
    }

    @Synchronized
    fun observe(
        face: DriverFaceObservation?,
        geometry: CameraFrameGeometry,
        timestampMs: Long,
        speedKmh: Float?,
        speedTimestampMs: Long?,
    ): DriverCalibrationState {
        val current = stored
        // A saved calibration whose geometry is not compatible with this frame is erased from
        // memory and disk. Without a pending request, the status then falls back to REQUIRED.
        if (current != null && !current.geometry.compatible(geometry)) {
            stored = null
            prefs.edit().clear().apply()
            resetCandidate()
        }
        if (!requested) {
            mutableState.value = DriverCalibrationState(
                status = if (stored == null) DriverCalibrationStatus.REQUIRED else DriverCalibrationStatus.READY,
                calibration = stored?.calibration,
            )
            return mutableState.value
        }
        // Same speed rule as requestCalibration. A car that starts moving mid-run loses its
        // progress, because waiting resets the run.
        if (speedKmh == null ||
            !speedKmh.isFinite() ||
            speedKmh !in 0f..MAX_CALIBRATION_SPEED_KMH ||
            speedTimestampMs == null ||
            timestampMs - speedTimestampMs !in 0L..DriverDmsTracker.MAX_SPEED_AGE_MS
        ) {
            return waiting(DriverCalibrationStatus.WAITING_FOR_STOP)
        }
        if (!geometry.valid || !usableFace(face, timestampMs)) {
            return waiting(DriverCalibrationStatus.WAITING_FOR_DRIVER)
        }
        // usableFace has already ruled out null; this only narrows the type.
        checkNotNull(face)
        // Starts a new run on a new tracking id, a frame gap outside 1..MAX_FRAME_GAP_MS (a
        // repeated timestamp counts), incompatible geometry, or drift from the first frame. With a
        // candidate width of 0.30, the center and the width may each move at most 0.045, and yaw
        // and pitch at most 7.
        if (candidate == null ||
            face.trackingId != candidate?.trackingId ||
            previousAt == null ||
            timestampMs - previousAt!! !in 1L..DriverDmsTracker.MAX_FRAME_GAP_MS ||
            candidateGeometry == null ||
            !candidateGeometry!!.compatible(geometry) ||
            face.bounds.center.distance(candidate!!.bounds.center) > candidate!!.bounds.width * MAX_FACE_DRIFT ||
            abs(face.bounds.width - candidate!!.bounds.width) > candidate!!.bounds.width * MAX_FACE_DRIFT ||
            abs(face.yaw - candidate!!.yaw) > MAX_POSE_DRIFT ||
            abs(face.pitch - candidate!!.pitch) > MAX_POSE_DRIFT
        ) {
            resetCandidate()
            candidate = face
            candidateGeometry = geometry
            startedAt = timestampMs
        }
        // Updated on every accepted frame, so the gap check compares consecutive frames while
        // drift is measured from the first.
        previousAt = timestampMs
        val elapsed = timestampMs - checkNotNull(startedAt)
        // Progress toward REQUIRED_STABLE_MS, e.g. 1200 ms of 2000. The first frame of a run
        // reports 0.
        if (elapsed < REQUIRED_STABLE_MS) {
            mutableState.value = DriverCalibrationState(
                status = DriverCalibrationStatus.HOLD_STILL,
                stableForMs = elapsed,
            )
            return mutableState.value
        }
        // Uses the first frame of the run, not the latest. Example: bounds centered at x 0.5,
        // width 0.2, top 0.3, bottom 0.5, height 0.2 give x 0.2 to 0.8 and y 0.26 to 1.0, with 1.1
        // clamped.
        val stable = checkNotNull(candidate)
        // Driver region spans the face sideways and extends down over the chest, clamped to the frame.
        val region = FrameRect(
            left = (stable.bounds.center.x - stable.bounds.width * DRIVER_HALF_WIDTH)
                .coerceAtLeast(0f),
            top = (stable.bounds.top - stable.bounds.height * FACE_TOP_MARGIN).coerceAtLeast(0f),
            right = (stable.bounds.center.x + stable.bounds.width * DRIVER_HALF_WIDTH).coerceAtMost(1f),
            bottom = (stable.bounds.bottom + stable.bounds.height * DRIVER_CHEST_HEIGHT).coerceAtMost(1f),
        )
        val calibration = DriverDmsCalibration(region, stable.yaw, stable.pitch)
        // Clamping at a frame edge can leave the region narrower or shorter than valid accepts.
        // The run is then dropped and starts over.
        if (!calibration.valid) return waiting(DriverCalibrationStatus.WAITING_FOR_DRIVER)
        val value = StoredCalibration(geometry, calibration)
        // Memory, disk and the request flag change together, so the next observe reports READY.
        stored = value
        writeStored(value)
        requested = false
        resetCandidate()
        mutableState.value = DriverCalibrationState(DriverCalibrationStatus.READY, calibration = calibration)
        return mutableState.value
    }

    /**
     * Drops the current run and publishes the default state, but keeps the saved calibration and
     * any pending request. The next observe publishes the real status.
     */
    @Synchronized
    fun resetSession() {
        resetCandidate()
        mutableState.value = DriverCalibrationState()
    }

    /**
     * Forgets the calibration in memory and on disk and cancels any pending request.
     */
    @Synchronized
    fun clear() {
        stored = null
        requested = false
        resetCandidate()
        prefs.edit().clear().apply()
        mutableState.value = DriverCalibrationState()
    }

    /**
     * Each waiting status also resets the run, so the two seconds must be unbroken.
     */
    private fun waiting(status: DriverCalibrationStatus): DriverCalibrationState {
        resetCandidate()
        return DriverCalibrationState(status).also { mutableState.value = it }
    }

    private fun resetCandidate() {
        candidate = null
        candidateGeometry = null
        startedAt = null
        previousAt = null
    }

    /**
     * Needs exactly one face with a tracking id, width and height each between 0.12 and 0.60, a
     * detection 0 to MAX_ANCHOR_AGE_MS old, and finite yaw and pitch within 20 either way.
     */
    private fun usableFace(face: DriverFaceObservation?, now: Long): Boolean =
        face?.trackingId != null &&
            face.faceCount == 1 &&
            face.bounds.valid &&
            face.bounds.width in MIN_FACE_SIZE..MAX_FACE_SIZE &&
            face.bounds.height in MIN_FACE_SIZE..MAX_FACE_SIZE &&
            now - face.timestampMs in 0L..DriverDmsTracker.MAX_ANCHOR_AGE_MS &&
            face.yaw.isFinite() &&
            face.pitch.isFinite() &&
            abs(face.yaw) <= MAX_NEUTRAL_ANGLE &&
            abs(face.pitch) <= MAX_NEUTRAL_ANGLE

    /**
     * Missing keys read as sentinels. A missing yaw or pitch becomes NaN, which fails
     * calibration.valid, so the method returns null rather than a partial calibration.
     */
    private fun readStored(): StoredCalibration? {
        val geometry = CameraFrameGeometry(
            width = prefs.getInt("width", 0),
            height = prefs.getInt("height", 0),
            rotationDegrees = prefs.getInt("rotation", -1),
        )
        val calibration = DriverDmsCalibration(
            driverRegion = FrameRect(
                left = prefs.getFloat("left", -1f),
                top = prefs.getFloat("top", -1f),
                right = prefs.getFloat("right", -1f),
                bottom = prefs.getFloat("bottom", -1f),
            ),
            neutralYaw = prefs.getFloat("yaw", Float.NaN),
            neutralPitch = prefs.getFloat("pitch", Float.NaN),
        )
        return if (geometry.valid && calibration.valid) StoredCalibration(geometry, calibration) else null
    }

    /**
     * All keys go into one editor and are applied together, asynchronously.
     */
    private fun writeStored(value: StoredCalibration) {
        prefs.edit()
            .putInt("width", value.geometry.width)
            .putInt("height", value.geometry.height)
            .putInt("rotation", value.geometry.rotationDegrees)
            .putFloat("left", value.calibration.driverRegion.left)
            .putFloat("top", value.calibration.driverRegion.top)
            .putFloat("right", value.calibration.driverRegion.right)
            .putFloat("bottom", value.calibration.driverRegion.bottom)
            .putFloat("yaw", value.calibration.neutralYaw)
            .putFloat("pitch", value.calibration.neutralPitch)
            .apply()
    }

    /**
     * Pairs a calibration with the geometry it was taken under, so later frames can be checked for
     * compatibility.
     */
    private data class StoredCalibration(
        val geometry: CameraFrameGeometry,
        val calibration: DriverDmsCalibration,
    )

    /**
     * Sizes and drifts are fractions of the frame or of the face width.
     */
    companion object {
        const val REQUIRED_STABLE_MS = 2_000L
        private const val MAX_CALIBRATION_SPEED_KMH = 1f
        private const val MIN_FACE_SIZE = 0.12f
        private const val MAX_FACE_SIZE = 0.60f
        private const val MAX_FACE_DRIFT = 0.15f
        private const val MAX_POSE_DRIFT = 7f
        private const val MAX_NEUTRAL_ANGLE = 20f
        private const val DRIVER_HALF_WIDTH = 1.5f
        private const val FACE_TOP_MARGIN = 0.20f
        private const val DRIVER_CHEST_HEIGHT = 3.0f
    }
}
