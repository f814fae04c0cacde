/*
 * Feeds CameraController synthetic cabin observations through observeCabin, while a fake vehicle
 * motion reports the test's own speed and clock fields. Each feed first moves the clock to the
 * frame time, so motion and observation carry the same timestamp. The tests cover the eye-closure
 * timer, the calibration steps and the distraction alert, and read results only from the
 * controller's published states.
 */
package br.com.fenrenex.drive.camera

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cabin observations fed to the controller in frame order, as its face analysis produces them. */
@RunWith(RobolectricTestRunner::class)
class DriverMonitoringTest {
    private val controller = CameraController(ApplicationProvider.getApplicationContext())
    private val geometry = CameraFrameGeometry(480, 640, 270)
    /**
     * vehicleMotion reads this on every observation. Tests change it between feeds to switch
     * between stopped and driving.
     */
    private var speed = 0f
    private var clock = 0L

    init {
        controller.vehicleMotion = { DriverVehicleMotion(speed, clock) }
    }

    private fun feed(t: Long, yaw: Float = 0f, left: Float = 0.9f, right: Float = 0.9f, faces: Int = 1): CameraState {
        clock = t
        // Only yaw varies between calls, and the face box stays fixed in normalized frame
        // coordinates. Eye openness travels in the analyzer result, not in the observation.
        val face = DriverFaceObservation(t, faces, 7, FrameRect(0.4f, 0.2f, 0.6f, 0.45f), yaw, 0f)
        controller.observeCabin(t, geometry, DriverFaceAnalyzer.Result(faces, face, left, right), Result.success(CabinObjects(false, faces)))
        return controller.state.value
    }

    @Test
    fun eyesClosedForOneAndAHalfSecondsWarns() {
        feed(1_000, left = 0.1f, right = 0.2f)
        feed(1_700, left = 0.1f, right = 0.2f)
        assertFalse(feed(2_400, left = 0.1f, right = 0.2f).eyesClosedWarning)
        feed(2_500, left = 0.1f, right = 0.2f).let {
            assertTrue(it.eyesClosedWarning)
            // Closure counts from the first closed frame at 1_000, so at 2_500 it reaches 1_500 ms
            // and the warning turns on. At 2_400 the span was only 1_400 ms.
            assertEquals(1_500L, it.closedForMs)
        }
        // One eye at 0.35 counts as open.
        assertFalse(feed(2_600, left = 0.35f, right = 0.1f).eyesClosedWarning)
        // Two faces, or a gap over 800 ms, restart the count.
        feed(2_700, left = 0.1f, right = 0.1f)
        // Two faces reset the count to zero even though both eyes read as closed.
        assertEquals(0L, feed(3_300, left = 0.1f, right = 0.1f, faces = 2).closedForMs)
        feed(3_400, left = 0.1f, right = 0.1f)
        // 3_400 to 4_300 is a 900 ms gap, so the span restarts at zero.
        assertEquals(0L, feed(4_300, left = 0.1f, right = 0.1f).closedForMs)
    }

    @Test
    fun calibrationAtAStopThenDistractionWhileDriving() {
        // The fake clock starts at Robolectric's elapsedRealtime rather than zero, and every fed
        // time is offset from it.
        val start = SystemClock.elapsedRealtime()
        clock = start
        speed = 20f
        controller.requestDriverCalibration()
        // At speed 20 the request ends in REQUIRED, and repeating it at speed 0 moves it to
        // WAITING_FOR_STOP.
        assertEquals(DriverCalibrationStatus.REQUIRED, controller.driverCalibrationState.value.status)
        speed = 0f
        controller.requestDriverCalibration()
        assertEquals(DriverCalibrationStatus.WAITING_FOR_STOP, controller.driverCalibrationState.value.status)
        // A pose change over 7 degrees restarts the two still seconds.
        for (t in 100L..1_000L step 100) feed(start + t)
        feed(start + 1_100, yaw = 10f)
        // The stable span drops to 0 at the frame where the pose moved.
        assertEquals(0L, controller.driverCalibrationState.value.stableForMs)
        for (t in 1_200L..3_100L step 100) feed(start + t)
        // Still frames from 1_200 to 3_100 give 1_900 ms, which is just under two seconds.
        assertEquals(1_900L, controller.driverCalibrationState.value.stableForMs)
        // At 3_200 the span reaches 2_000 ms and the calibration is taken.
        feed(start + 3_200)
        val calibration = controller.driverCalibrationState.value.calibration!!
        // Face sideways x1.5 and down over the chest, clamped to the frame.
        calibration.driverRegion.let { listOf(it.left, it.top, it.right, it.bottom) }
            .zip(listOf(0.2f, 0.15f, 0.8f, 1f)).forEach { (value, expected) -> assertEquals(expected, value, 1e-4f) }
        // The speed is still 0, so the monitor reports PARKED rather than observing.
        assertEquals(DriverDmsStatus.PARKED, controller.state.value.driverDms.status)

        speed = 30f
        var t = start + 3_300
        // settled is one second after driving starts, the hold the face must keep before timing
        // begins.
        val settled = t + 1_000
        // The face must hold 1 s before timing starts; then 3 s looking away confirms distraction.
        while (t < settled) assertEquals(DriverDmsStatus.DRIVER_UNCERTAIN, feed(t).driverDms.status).also { t += 100 }
        // At start + 4_300 the hold is complete and the status turns to OBSERVING.
        assertEquals(DriverDmsStatus.OBSERVING, feed(t).driverDms.status)
        val away = t + 100
        // Looking-away frames run from away to away + 2_900 and none of them confirms.
        // distractedForMs counts from away, so confirmation comes at away + 3_000.
        while (t < away + 2_900) assertFalse(feed(t + 100, yaw = 40f).driverDms.distractionConfirmed).also { t += 100 }
        feed(away + 3_000, yaw = 40f).driverDms.let {
            assertTrue(it.distractionConfirmed && it.distractionAlert)
            assertEquals(3_000L, it.distractedForMs)
        }
        // The alert fires once a minute at most.
        assertFalse(feed(away + 3_100, yaw = 40f).driverDms.distractionAlert)
    }
}
