/*
 * Runs DriveService under Robolectric with the platform linked, fine location granted, GPS
 * enabled, and shadow accelerometer and gravity sensors added. Helpers feed the service synthetic
 * input on the main looper: drive sends sensor pairs every 20 ms, gpsFix simulates a location, and
 * frames pushes cabin face results every 100 ms. until and settle give the looper and the
 * background threads time to catch up. Tests then check the effects of detected events: journals
 * under evidence/events, items received by PlatformStandIn, the DriveSession score and usage, and
 * the spoken alerts.
 */
package br.com.fenrenex.drive.session

import android.Manifest
import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CabinObjects
import br.com.fenrenex.drive.camera.CameraFrameGeometry
import br.com.fenrenex.drive.camera.DriverFaceAnalyzer
import br.com.fenrenex.drive.camera.DriverFaceObservation
import br.com.fenrenex.drive.camera.DriverHandObservation
import br.com.fenrenex.drive.camera.FrameRect
import br.com.fenrenex.drive.usage.DataUsageStatus
import java.io.File
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import standin.keystore.AndroidKeyStoreStandIn
import standin.platform.PlatformStandIn

// The monitoring service as ConnectedMonitor starts it: platform linked against the stand-in,
// precise location granted, GPS provider on.
@RunWith(RobolectricTestRunner::class)
class DriveServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val locations = app.getSystemService(LocationManager::class.java)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
    /**
     * Gravity lies along the y axis only, with no acceleration on the other axes.
     */
    private val still = floatArrayOf(0f, 9.8f, 0f)
    /**
     * This is a getter, so each use fetches the shadow of the main looper at that moment.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun linkedWithLocation() {
        freshDriveSession()
        AndroidKeyStoreStandIn.install()
        PlatformStandIn.start()
        val platform = DriveSession.platform(app)
        val token = UUID.randomUUID().toString().replace("-", "")
        PlatformStandIn.addDevice(platform.virtualImei, token)
        assertTrue(platform.configure("https://api.vendor.example", platform.virtualImei, token))
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(gravity)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * The last TextToSpeech instance is the one the service created, so its init listener can be
     * fired with SUCCESS directly.
     */
    private fun startService() = Robolectric.buildService(DriveService::class.java).create().startCommand(0, 1).also {
        // The device's speech engine reports it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun gpsFix(speedMs: Float) = shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        // Speed is in m/s: 15 m/s × 3.6 = 54 km/h, which is the speedKmh the tests assert.
        latitude = -23.55; longitude = -46.63; accuracy = 5f; speed = speedMs
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    /** Phone upright in its mount: gravity and accelerometer samples every 20 ms. */
    private fun drive(ms: Int, acceleration: FloatArray) = repeat(ms / 20) {
        // Advancing the looper 20 ms before each sample moves elapsedRealtimeNanos forward, so
        // each pair gets a later timestamp. Gravity is sent before acceleration, with the same
        // timestamp.
        looper.idleFor(Duration.ofMillis(20))
        val now = SystemClock.elapsedRealtimeNanos()
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(still).setTimestamp(now).build())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(acceleration).setTimestamp(now).build())
    }

    /** Lets the service's loop and its I/O run until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // There is a 20-second wall-clock deadline. Each round advances the looper 500 ms and
        // sleeps 50 ms so that work on other threads can finish.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            looper.idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
    }

    /**
     * This is used before asserting that something did not happen. It lets one second of looper
     * time and 400 ms of real time pass with no condition to wait on.
     */
    private fun settle() = repeat(4) { looper.idleFor(Duration.ofMillis(250)); Thread.sleep(100) }

    /**
     * Parses every JSON journal and keeps those whose type matches. A missing directory gives an
     * empty list.
     */
    private fun journals(type: String) = File(app.filesDir, "evidence/events").listFiles().orEmpty()
        .filter { it.extension == "json" }.map { JSONObject(it.readText()) }.filter { it.optString("type") == type }

    @Test
    fun hardBrakingIsJournalledSentScoredAndSpokenUntilTheServiceStops() {
        val controller = startService()
        val service = controller.get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(DriveSession.monitoring.value)
        assertEquals(
            app.getString(R.string.remote_journey_notification_title),
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE),
        )

        drive(1_200, still)
        // calibrate is called only after 1.2 s of still samples have been delivered.
        service.runtime.calibrate()
        gpsFix(15f)
        // Braking at 0.5 g at 54 km/h.
        drive(1_000, floatArrayOf(0f, 9.8f, 4.9f))
        // single() requires the one second of braking to produce exactly one event.
        val event = service.runtime.state.value.events.single()
        // Score and data usage are kept on their own threads.
        until {
            // Waits for all four effects together, because the upload, the speech, the score and
            // the usage each finish on their own path.
            PlatformStandIn.received.containsKey("event:${event.id}") && tts.lastSpokenText != null &&
                DriveSession.score(app).state.value.totalEvents > 0 && DriveSession.usage(app).state.value.status != DataUsageStatus.UNBOUND
        }

        val journal = JSONObject(File(app.filesDir, "evidence/events/${event.id}.json").readText())
        assertEquals("HARD_BRAKING", journal.getString("type"))
        // Robolectric's cameras give no fresh frame.
        assertEquals("NO_FRESH_FRAME", journal.getString("captureStatus"))
        // The event carries the 15 m/s fix converted to 54 km/h. At least one other received item
        // carries the fix's latitude together with a speedSource field.
        assertEquals(54.0, PlatformStandIn.received.getValue("event:${event.id}").getDouble("speedKmh"), 0.01)
        assertTrue(PlatformStandIn.received.values.any { it.optDouble("lat") == -23.55 && it.has("speedSource") })
        assertEquals(1, DriveSession.score(app).state.value.totalEvents)
        assertEquals(app.getString(R.string.alert_tts_hard_braking), tts.lastSpokenText)
        // The ledger is bound to the link; this host has no traffic counters.
        assertEquals(DataUsageStatus.COUNTER_UNAVAILABLE, DriveSession.usage(app).state.value.status)

        // Destroying the service and idling the looper lets shutdown run. After that, monitoring
        // is off, the runtime has stopped and speech is shut down.
        controller.destroy()
        looper.idle()
        assertFalse(DriveSession.monitoring.value)
        assertFalse(service.runtime.state.value.running)
        assertTrue(tts.isShutdown)
    }

    /**
     * One cabin frame every 100 ms, as the face analysis gives them, with the hand detector's answer
     * (null when it skipped the frame); GPS passes a fix a second.
     */
    private fun DriveService.frames(
        ms: Int, speedMs: Float, closed: Boolean, yaw: Float = 0f, hands: () -> List<DriverHandObservation>? = { emptyList() },
    ) = repeat(ms / 100) {
        // Each step advances the looper 100 ms, sends a GPS fix, and then passes the cabin
        // observation stamped with elapsedRealtime.
        looper.idleFor(Duration.ofMillis(100))
        gpsFix(speedMs)
        val t = SystemClock.elapsedRealtime()
        val face = DriverFaceObservation(t, 1, 7, FrameRect(0.4f, 0.2f, 0.6f, 0.45f), yaw, 0f)
        // The same openness value goes to both eyes: 0.1 when closed and 0.9 when open.
        val eyes = if (closed) 0.1f else 0.9f
        // The hands lambda is forwarded to observeCabin, so a test can return null to mimic a
        // frame the hand detector skipped.
        camera.observeCabin(t, CameraFrameGeometry(480, 640, 270), DriverFaceAnalyzer.Result(1, face, eyes, eyes), Result.success(CabinObjects(false, 1))) { hands() }
        looper.idle()
    }

    /** Calibrated at a stop: the face held still for over two seconds. */
    private fun DriveService.calibrateDriver() {
        // 1.2 s of open-eyed, stationary frames come before the request and 3.5 s after it. A
        // calibration must exist by the end.
        frames(1_200, 0f, closed = false)
        camera.requestDriverCalibration()
        frames(3_500, 0f, closed = false)
        assertNotNull(camera.driverCalibrationState.value.calibration)
    }

    @Test
    fun eyesClosedIsCapturedOnlyWhenMovingCalibratedAndOncePerMinute() {
        val service = startService().get()
        // This local wrapper keeps the default yaw and hands, so only speed and eye state vary in
        // this test.
        fun frames(ms: Int, speedMs: Float, closed: Boolean) = service.frames(ms, speedMs, closed)
        val spoken = app.getString(R.string.remote_tts_eyes_closed)
        // Moving but not calibrated.
        frames(2_000, 15f, closed = true)
        frames(200, 15f, closed = false)
        // Calibrated at a stop, then eyes closed while still stopped.
        service.calibrateDriver()
        // Closed eyes after calibration but at a standstill must not produce a journal either,
        // which the settle and the empty check confirm.
        frames(2_000, 0f, closed = true)
        frames(200, 0f, closed = false)
        settle()
        assertTrue(journals("EYES_CLOSED").isEmpty())

        // Calibrated and moving at 54 km/h, this episode must be journalled and spoken.
        frames(2_000, 15f, closed = true)
        until { journals("EYES_CLOSED").isNotEmpty() && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == spoken }
        assertEquals(54.0, journals("EYES_CLOSED").single().getDouble("speedKmh"), 0.01)
        // A second episode inside the minute is not captured.
        frames(200, 15f, closed = false)
        frames(2_000, 15f, closed = true)
        settle()
        assertEquals(1, journals("EYES_CLOSED").size)
    }

    @Test
    fun oneDistractionIsOneEventWhileTheHandDetectorSkipsFrames() {
        val service = startService().get()
        service.calibrateDriver()
        service.frames(1_000, 16f, closed = false)
        // Looking 45 degrees aside for 5 s at 58 km/h; the hands are inferred on every fifth frame.
        var frame = 0
        service.frames(5_000, 16f, closed = false, yaw = 45f) { if (frame++ % 5 == 0) emptyList() else null }
        // Both the journal and the score must show exactly one distraction after settling. The
        // frames the hand detector skipped did not split the episode in two.
        until { journals("DRIVER_DISTRACTION").isNotEmpty() && DriveSession.score(app).state.value.totalEvents > 0 }
        settle()
        assertEquals(1, journals("DRIVER_DISTRACTION").size)
        assertEquals(1, DriveSession.score(app).state.value.totalEvents)
    }
}
