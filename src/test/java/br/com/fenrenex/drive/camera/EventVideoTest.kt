package br.com.fenrenex.drive.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.test.core.app.ApplicationProvider
import br.com.fenrenex.drive.remote.PlatformClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.keystore.AndroidKeyStoreStandIn
import standin.mediacodec.AvcEncoderStandIn
import standin.platform.PlatformStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AvcEncoderStandIn::class])
class EventVideoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val videos = File(context.filesDir, "evidence/videos")

    @Before
    fun codec() = AvcEncoderStandIn.install()

    /** An upright 64x48 I420 frame taken at ms, as Yuv420Converter hands it on. */
    private fun frame(ms: Long) = YuvVideoFrame(64, 48, ms * 1_000_000, ByteArray(FRAME_BYTES) { (ms / 100 + it).toByte() })

    @Test
    fun eventClipIsRecordedFinalizedJournalledAndUploaded() = runBlocking {
        AndroidKeyStoreStandIn.install()
        PlatformStandIn.start()
        val client = PlatformClient(context)
        // The token is a 32-character hex string: a random UUID without its dashes.
        val token = UUID.randomUUID().toString().replace("-", "")
        PlatformStandIn.addDevice(client.virtualImei, token)
        // configure must succeed before captureEvent, which tags the event with client.bindingId.
        assertTrue(client.configure("https://api.vendor.example", client.virtualImei, token))
        val eventId = UUID.randomUUID().toString()
        // The event is stored as pending upload with no images, because the lambda returns an
        // empty list.
        client.captureEvent(
            JSONObject().put("id", eventId).put("bindingId", client.bindingId).put("type", "HARD_BRAKING")
                .put("timestamp", System.currentTimeMillis()).put("uploadPending", true),
        ) { emptyList() }
        // A bound road lens, as bind leaves it.
        val controller = CameraController(context)
        // The lens is registered by hand, and ready is set directly, so no CameraX session is
        // involved.
        controller.bundles += CameraController.Bundle(CameraMode.ROAD, CameraSelector.DEFAULT_BACK_CAMERA, emptyList())
        controller.mutableState.update { it.copy(ready = true) }
        val clip = async(Dispatchers.Default) {
            // client.captureEventVideo hands its reserve callback to controller.captureEventVideo,
            // and clip.await() later returns the client's result.
            client.captureEventVideo(eventId, client.bindingId, 1) { reserve -> controller.captureEventVideo(1, eventId, reserve) }
        }
        // The lens hands the analysis 10 frames a second while the clip records (about 8 s).
        var busy = false
        withContext(Dispatchers.Default) {
            var ms = 0L
            while (clip.isActive) {
                controller.analyzeFrame(CameraMode.ROAD, frame(ms), 90)
                // busy is sampled on every frame, so it shows that captureInProgress was true at
                // some point during the recording.
                busy = busy || controller.captureInProgress
                // Frame timestamps advance 100 ms per loop while the loop also sleeps 100 ms,
                // which keeps frame time close to wall time.
                ms += 100
                Thread.sleep(100)
            }
        }
        val result = clip.await()
        assertNull(result.failure)
        val video = result.file!!
        assertTrue(video.name.startsWith("road_event_${eventId}_") && video.extension == "mp4" && video.parentFile == videos)
        // The sidecar .capture.json next to the clip must record the same size as the MP4 on disk.
        assertEquals(video.length(), JSONObject(File(videos, "${video.name}.capture.json").readText()).getLong("sizeBytes"))
        assertTrue(busy)
        assertFalse(controller.captureInProgress)
        val entry = JSONObject(File(context.filesDir, "evidence/events/$eventId.json").readText()).getJSONArray("videos").getJSONObject(0)
        assertEquals("CAPTURED", entry.getString("status"))
        // The event and its clip wait in the queue, then reach the platform.
        assertEquals(2, client.state.value.pendingCount)
        client.flush()
        assertEquals(0, client.state.value.pendingCount)
        val uploaded = PlatformStandIn.media.values.single { it.optString("eventId") == eventId }
        // The object the server stored must match the local MP4 byte for byte.
        assertArrayEquals(video.readBytes(), PlatformStandIn.objects.getValue(uploaded.getString("path")))
    }

    @Test
    fun writerFailsPastItsSizeLimitAndAnInterruptedClipIsNotFinalized() = runBlocking {
        videos.mkdirs()
        // Each writer gets its own .part temp file in the videos directory, wrapped in a byte
        // budget.
        fun writer(limit: Long) = EventVideoWriter(EvidenceStore.VideoBudget(File.createTempFile("road_event_", ".part", videos), limit), 1)
        // Room for two and a half frames: the third frame is refused inside the callback.
        val limited = writer(FRAME_BYTES * 5L / 2)
        // 1 shl 20 is 1_048_576 bytes, far above four frames (18_432 bytes).
        val interrupted = writer(1L shl 20)
        // writer.file names the .mp4, while the bytes being written sit in the .part file of the
        // same base name.
        fun part(writer: EventVideoWriter) = File(videos, writer.file.name.removeSuffix(".mp4") + ".part")
        for (index in 0L until 4L) {
            listOf(limited, interrupted).forEach { it.encoder.encode(frame(index * 100)) }
            // Each frame is written before the next one is handed over, so none is replaced.
            val deadline = System.currentTimeMillis() + 5_000
            // Waits up to 5 s until the interrupted writer holds index + 1 frames and the limited
            // one holds min(index + 1, 2) frames. After the fourth frame that is 18_432 and 9_216
            // bytes.
            while ((part(interrupted).length() < (index + 1) * FRAME_BYTES || part(limited).length() < minOf(index + 1, 2) * FRAME_BYTES) &&
                System.currentTimeMillis() < deadline
            ) Thread.sleep(10)
        }
        // finish(false) reports the budget overrun as ENCODER_FAILED.
        assertEquals(EventVideoFailure.ENCODER_FAILED, limited.finish(false).failure)
        // Two of the four equal pictures the other writer kept.
        assertEquals(part(interrupted).length() / 2, part(limited).length())
        // finish(true) on the in-budget writer returns a result with only the failure set besides
        // 1.
        assertEquals(EventVideoResult(1, failure = EventVideoFailure.INTERRUPTED), interrupted.finish(true))
        // More than one frame was written, so only the interruption keeps it from being finalized.
        assertTrue(part(interrupted).length() > FRAME_BYTES)
        // Neither writer produced an MP4 or a sidecar file.
        assertTrue(videos.listFiles()!!.none { it.extension == "mp4" || it.name.endsWith(".capture.json") })
    }

    private companion object {
        /**
         * I420 uses one luma byte per pixel plus two quarter-size chroma planes, so 64 × 48 pixels
         * take 4_608 bytes.
         */
        const val FRAME_BYTES = 64 * 48 * 3 / 2
    }
}
