/*
 * Checks how DriveService carries out remote commands queued on PlatformStandIn for this device's
 * virtual IMEI. `linked` resets DriveSession, installs the key store and encoder shadows, starts
 * PlatformStandIn and configures the session's platform client, so it must run before any command
 * is queued or any service is built. Each test queues commands with `command` and starts the
 * service. `until` then feeds road frames and advances the main looper until acknowledgements or
 * stream data reach PlatformStandIn. Outcomes are read from the `command_ack:<id>` entries and
 * from DriveSession.remoteCameraChannel, which holds the channel while a command owns the camera
 * and is null otherwise.
 */
package br.com.fenrenex.drive.session

import android.os.Looper
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraMode
import br.com.fenrenex.drive.camera.YuvVideoFrame
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.keystore.AndroidKeyStoreStandIn
import standin.mediacodec.AvcEncoderStandIn
import standin.platform.PlatformStandIn

// Commands a person gives on the platform for a linked device, carried out by the monitoring service.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AvcEncoderStandIn::class])
class LiveCommandsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var imei: String
    /**
     * Frame clock in milliseconds, shared by every `until` call of a test so frame timestamps keep
     * rising across calls: the fourth frame overall carries 300 ms, that is 300_000_000 ns.
     */
    private var frameMs = 0L

    @Before
    fun linked() {
        // DriveSession keeps process-wide fields, so they are cleared before anything below reads
        // them; otherwise a platform client configured by an earlier test would be reused.
        freshDriveSession()
        AndroidKeyStoreStandIn.install()
        AvcEncoderStandIn.install()
        PlatformStandIn.start()
        val platform = DriveSession.platform(app)
        val token = UUID.randomUUID().toString().replace("-", "")
        imei = platform.virtualImei
        PlatformStandIn.addDevice(imei, token)
        // configure must succeed here so the service finds a linked device when a test starts it.
        assertTrue(platform.configure("https://api.vendor.example", imei, token))
    }

    /**
     * Queues a command for channel 1 with a 5 s duration and returns its new id; expiresAt is the
     * wall clock plus expiresInMs, so a negative value gives a command already past its expiry.
     */
    private fun command(type: String, expiresInMs: Long = 60_000, session: String? = null) = UUID.randomUUID().toString().also {
        PlatformStandIn.queueCommand(
            imei,
            JSONObject().put("id", it).put("type", type).put("channel", 1).put("durationSeconds", 5)
                .put("expiresAt", System.currentTimeMillis() + expiresInMs).put("publisherSessionId", session),
        )
    }

    /**
     * Null until the service has acknowledged that command id to PlatformStandIn.
     */
    private fun ack(id: String) = PlatformStandIn.received["command_ack:$id"]

    /** Runs the service while the road lens hands the analysis a 64x48 frame each 100 ms, until the condition holds. */
    private fun DriveService.until(condition: () -> Boolean) {
        // Real-time limit: `check` throws IllegalStateException after 30 s, so a missing ack fails
        // the test instead of hanging it.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each frame is 64 x 48 bytes plus half as much again, 4608 bytes, with byte values
            // shifted by the frame index so consecutive frames differ; the timestamp is frameMs in
            // nanoseconds.
            camera.analyzeFrame(CameraMode.ROAD, YuvVideoFrame(64, 48, frameMs * 1_000_000, ByteArray(64 * 48 * 3 / 2) { (frameMs / 100 + it).toByte() }), 90)
            frameMs += 100
            // Advancing the looper clock runs main-thread work due within the next 100 ms, such as
            // a lease ending; the short real sleep gives work on other threads time to progress.
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Returns the service instance after onCreate and onStartCommand with flags 0 and start id 1.
     */
    private fun startService() = Robolectric.buildService(DriveService::class.java).create().startCommand(0, 1).get()

    @Test
    fun liveCommandSendsFramesOfItsChannelUntilTheLeaseEnds() {
        // Only frames sent after this point count, whatever PlatformStandIn already holds.
        val framesBefore = PlatformStandIn.liveFrames.size
        val live = command("LIVE")
        val service = startService()
        service.until { PlatformStandIn.liveFrames.size > framesBefore }
        // The camera is held for the command's channel.
        assertEquals(1, DriveSession.remoteCameraChannel.value)
        service.until { ack(live) != null }
        assertEquals("completed", ack(live)!!.getString("status"))
        assertEquals(app.getString(R.string.remote_live_started), ack(live)!!.getString("message"))
        // The 5 s lease ends and the camera is back in its local mode.
        service.until { service.platform.state.value.liveChannel == null }
        assertNull(DriveSession.remoteCameraChannel.value)
    }

    @Test
    fun videoStartStreamsFlvFromTheSequenceHeaderUntilStopped() {
        val session = UUID.randomUUID().toString()
        val start = command("VIDEO_START", session = session)
        val service = startService()
        // More than 5000 bytes are awaited so the stream holds at least the sequence header tag
        // and the first picture tag.
        service.until { ack(start) != null && (PlatformStandIn.videoStreams[session]?.size() ?: 0) > 5_000 }
        assertEquals("completed", ack(start)!!.getString("status"))
        assertEquals(1, DriveSession.remoteCameraChannel.value)
        val flv = PlatformStandIn.videoStreams.getValue(session).toByteArray()
        // The FLV header, then a video tag (9) with a key frame AVC sequence header (0x17, packet type 0).
        assertEquals("FLV", String(flv, 0, 3))
        // FLV layout: a 9-byte header and a 4-byte previous-tag size put the first tag at 13; its
        // 11-byte tag header puts the body at 24, whose first byte is frame type and codec and
        // whose second is the AVC packet type.
        assertEquals(listOf(9, 0x17, 0), listOf(flv[13], flv[24], flv[25]).map { it.toInt() })
        // The first picture is a key frame (0x17, packet type 1).
        val next = 13 + 11 + ((flv[14].toInt() and 0xFF) shl 16 or (flv[15].toInt() and 0xFF shl 8) or (flv[16].toInt() and 0xFF)) + 4
        // The second tag starts after the first tag's 11-byte header, its 24-bit big-endian data
        // size from bytes 14 to 16, and a 4-byte previous-tag size; a 40-byte sequence header
        // gives 13 + 11 + 40 + 4 = 68.
        assertEquals(listOf(9, 0x17, 1), listOf(flv[next], flv[next + 11], flv[next + 12]).map { it.toInt() })

        val stop = command("VIDEO_STOP", session = session)
        // The stop is complete only when it is acknowledged and PlatformStandIn has seen this
        // session's stream end.
        service.until { ack(stop) != null && session in PlatformStandIn.endedVideoStreams }
        assertEquals("completed", ack(stop)!!.getString("status"))
        assertTrue(service.platform.state.value.videoSessions.isEmpty())
        assertNull(DriveSession.remoteCameraChannel.value)
    }

    @Test
    fun expiredAndUnsupportedCommandsAreAcknowledgedAsFailed() {
        // An expiry one second in the past.
        val expired = command("LIVE", expiresInMs = -1_000)
        // A command type the service does not carry out.
        val unsupported = command("REBOOT")
        val service = startService()
        service.until { ack(expired) != null && ack(unsupported) != null }
        assertEquals(listOf("failed", app.getString(R.string.remote_command_expired)), ack(expired)!!.let { listOf(it.getString("status"), it.getString("message")) })
        assertEquals(listOf("failed", app.getString(R.string.remote_command_unsupported)), ack(unsupported)!!.let { listOf(it.getString("status"), it.getString("message")) })
        // Neither command took the camera.
        assertNull(DriveSession.remoteCameraChannel.value)
    }
}
