package br.com.fenrenex.drive.camera

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.test.core.app.ApplicationProvider
import br.com.fenrenex.drive.R
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.camera.DeviceCameras
import standin.mediacodec.AvcEncoderStandIn

@RunWith(RobolectricTestRunner::class)
class CameraControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val controller = CameraController(context)
    /** A grey upright I420 frame, as the analyzer hands it on after Yuv420Converter. */
    private val frame = YuvVideoFrame(64, 48, 0L, ByteArray(64 * 48 * 3 / 2) { 0x80.toByte() })

    /** What bindCamerasInternal leaves for each bound lens (CameraX delivers no frames here). */
    private fun bound(vararg modes: CameraMode) =
        modes.forEach { controller.bundles += CameraController.Bundle(it, CameraSelector.DEFAULT_BACK_CAMERA, emptyList()) }

    /** Takes a snapshot while the bound lenses keep handing frames to the analysis, as a camera does. */
    private fun shoot(reason: String): List<File> = runBlocking {
        val shot = async(Dispatchers.Default) { controller.snapshot(reason) }
        withContext(Dispatchers.Default) {
            while (shot.isActive) {
                controller.bundles.forEach { controller.analyzeFrame(it.mode, frame, 270) }
                Thread.sleep(5)
            }
        }
        shot.await()
    }

    @Test
    fun snapshotForAnEventSavesRoadAndCabinJpegs() {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // No lens bound: no fresh frame, nothing saved.
        assertEquals(emptyList<File>(), shoot(id))
        bound(CameraMode.ROAD, CameraMode.CABIN)
        val files = shoot(id)
        // The pattern remote/EventJournalStore.imagesForEvent attaches to the event.
        val journal = Regex("^(road|cabin)_" + Regex.escape(id) + "_.+\\.jpg$")
        assertEquals(listOf("cabin", "road"), files.map { it.name.substringBefore('_') }.sorted())
        assertTrue(files.all { journal.matches(it.name) && it.length() > 0 && it.parentFile == File(context.filesDir, "evidence/images") })
        // The cabin frame went through the face analysis too; the stand-in finds no face.
        assertEquals(0, controller.state.value.faceCount)
    }

    @Test
    fun manualPhotoIsSavedAndListed() {
        bound(CameraMode.ROAD)
        val photo = shoot("manual").single()
        assertTrue(photo.name.startsWith("road_manual_"))
        assertEquals(listOf(photo), controller.state.value.snapshotFiles)
    }

    @Test
    fun recordingReservesFinishesAndReachesOnVideoFinalized() {
        val finalized = mutableListOf<Pair<File, String>>()
        controller.onVideoFinalized = { file, binding -> finalized += file to binding }
        controller.recordingBindingProvider = { "binding-1" }
        // The recorder bindCamerasInternal attaches to the cabin lens.
        controller.videoCapture = VideoCapture.withOutput(Recorder.Builder().build())
        controller.recordingMode = CameraMode.CABIN
        val videos = File(context.filesDir, "evidence/videos")
        fun record(written: ByteArray): File {
            controller.startRecording()
            assertTrue(controller.state.value.recording)
            val reserved = videos.listFiles()!!.single { it.length() == 0L }
            reserved.writeBytes(written) // what the encoder wrote before the stop
            controller.stopRecording()
            // CameraX reports the finalize on the main executor.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(controller.state.value.recording || controller.state.value.finalizingRecording)
            return reserved
        }
        val video = record(ByteArray(2048) { it.toByte() })
        assertTrue(video.name.startsWith("cabin_") && video.name.endsWith(".mp4"))
        assertEquals(listOf(video to "binding-1"), finalized)
        assertEquals(listOf(video), controller.state.value.recordedFiles)
        // CameraX finalizes with an error here (no camera), so the kept file counts as interrupted.
        assertEquals(context.getString(R.string.runtime_camera_recording_interrupted_saved), controller.state.value.message)
        // A recording with no data is dropped and never handed on.
        val empty = record(ByteArray(0))
        assertFalse(empty.exists())
        assertEquals(1, finalized.size)
        assertEquals(context.getString(R.string.runtime_camera_recording_failed), controller.state.value.message)
    }

    @Test
    @Config(qualifiers = "xxhdpi", shadows = [AvcEncoderStandIn::class])
    fun aRecordingGoesOnThroughARebindUntilStop() {
        DeviceCameras.install()
        try {
            shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
            val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            // Bound without previews (preview, video and analysis together need GL stream sharing,
            // which the host lacks).
            controller.bind(owner, CameraMode.ROAD)
            DeviceCameras.until { controller.state.value.ready }
            assertTrue(controller.state.value.recordingSupported)
            // CameraX sets the recorder up on its own threads as time passes.
            fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
            controller.startRecording()
            // Until the recorder is set up the recording is only pending, and CameraX finalizes a
            // pending recording whose source goes inactive: a rebind comes after it has started.
            settle()
            val capture = controller.videoCapture
            // Recording flips captureBusy: the Cameras page's monitor goes (detach) and a new one binds.
            controller.detach()
            controller.bind(owner, CameraMode.ROAD)
            DeviceCameras.until { controller.state.value.ready }
            settle()
            assertTrue(controller.state.value.recording && !controller.state.value.finalizingRecording)
            assertSame(capture, controller.videoCapture)
            assertTrue(File(context.filesDir, "evidence/videos").listFiles()!!.single().name.startsWith("road_"))
            controller.stopRecording()
            DeviceCameras.until { !controller.state.value.finalizingRecording }
            // No frames reached the encoder here: CameraX finalizes an empty file, which is dropped.
            assertFalse(controller.state.value.recording || controller.state.value.finalizingRecording)
            assertEquals(context.getString(R.string.runtime_camera_recording_failed), controller.state.value.message)
        } finally {
            DeviceCameras.remove()
        }
    }

    @Test
    fun refusedDualBindFallsBackToRoad() {
        val tried = mutableListOf<CameraBinding>()
        val bound = bindCameraWithFallback(CameraMode.DUAL, concurrentSupported = true, hasPreview = true) { binding ->
            tried += binding
            if (binding.mode == CameraMode.DUAL) throw UnsupportedOperationException("refused")
        }
        assertEquals(CameraBinding(CameraMode.ROAD, withRecorder = false, withPreview = true), bound)
        assertEquals(listOf(CameraBinding(CameraMode.DUAL, withRecorder = false, withPreview = true), bound), tried)
    }

    @Test
    fun bindReportsMissingPermissionAndMissingCamera() {
        val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        controller.bind(owner, CameraMode.ROAD)
        assertEquals(context.getString(R.string.runtime_camera_permission_required), controller.state.value.error)
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // The host has no camera: CameraX fails to open one.
        controller.bind(owner, CameraMode.ROAD)
        repeat(50) { if (controller.state.value.error == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) } }
        assertEquals(context.getString(R.string.runtime_camera_unavailable), controller.state.value.error)
        assertFalse(controller.state.value.ready)
    }
}
