/*
 * Feeds VehicleRuntime simulated accelerometer, gravity and GPS input under Robolectric, then
 * checks calibration, speed, g-forces and hard-braking detection. startedRuntime registers both
 * sensors, grants location and enables GPS before starting the runtime. drive advances the paused
 * main looper 20 ms at a time and sends one gravity and one accelerometer sample at each step,
 * stamped with the advanced clock.
 */
package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import br.com.fenrenex.drive.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class VehicleRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val locations = app.getSystemService(LocationManager::class.java)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
    /**
     * Gravity along the device's y axis only: the phone upright with no acceleration.
     */
    private val still = floatArrayOf(0f, 9.8f, 0f)

    private fun startedRuntime(): VehicleRuntime {
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(gravity)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // As DriveSession.runtime creates it.
        return VehicleRuntime(app.applicationContext).also { it.start() }
    }

    /** A phone held upright in its mount: gravity and accelerometer samples every 20 ms of the host clock. */
    private fun drive(ms: Int, acceleration: (Int) -> FloatArray) = repeat(ms / 20) { step ->
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // idleFor moved this clock, so both samples share the advanced timestamp.
        val now = SystemClock.elapsedRealtimeNanos()
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(still).setTimestamp(now).build())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(acceleration(step)).setTimestamp(now).build())
    }

    @Test
    fun sensorsAndGpsGiveSpeedForcesAndHardBraking() {
        val runtime = startedRuntime()
        // 1.2 s of still samples (60 of them) gives calibrate the recent rest it needs.
        drive(1_200) { still }
        runtime.calibrate()
        assertTrue(runtime.state.value.calibrated)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55; longitude = -46.63; accuracy = 5f; speed = 15f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the main looper so the simulated fix reaches the runtime before braking starts.
        shadowOf(Looper.getMainLooper()).idle()
        // Braking at 0.5 g pushes the phone towards the windscreen, the device's +z.
        drive(1_000) { floatArrayOf(0f, 9.8f, 4.9f) }
        val state = runtime.state.value
        // The GPS speed of 15 m/s × 3.6 gives 54 km/h.
        assertEquals(54.0, state.speedKmh!!, 0.01)
        assertEquals(SpeedSource.GPS, state.speedSource)
        assertEquals(-23.55, state.latitude!!, 1e-9)
        // 4.9 / 9.8 = 0.5 g along +z reads as −0.5 longitudinal (braking), while the event reports
        // its peak as a positive 0.5.
        assertEquals(-0.5, state.longitudinalG!!, 0.02)
        assertEquals(0.0, state.lateralG!!, 1e-9)
        val event = state.events.single()
        assertEquals(DrivingEventType.HARD_BRAKING, event.type)
        assertEquals(54.0, event.speedKmh, 0.01)
        assertEquals(0.5, event.peakG, 0.02)
    }

    @Test
    fun calibrationNeedsRecentStillSamples() {
        val runtime = startedRuntime()
        // No samples have arrived yet, so calibration answers with the wait message rather than
        // succeeding.
        runtime.calibrate()
        assertEquals(app.getString(R.string.runtime_calibration_wait), runtime.state.value.error)
        // A phone shaken back and forth averages to rest but is not still.
        drive(1_200) { step -> floatArrayOf(0f, 9.8f, if (step % 2 == 0) 1.5f else -1.5f) }
        runtime.calibrate()
        assertFalse(runtime.state.value.calibrated)
        assertEquals(app.getString(R.string.runtime_calibration_stop), runtime.state.value.error)
    }
}
