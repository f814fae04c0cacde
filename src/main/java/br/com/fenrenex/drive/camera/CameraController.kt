package br.com.fenrenex.drive.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.ExperimentalPersistentRecording
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import br.com.fenrenex.drive.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Câmeras da via (traseira) e da cabine (frontal) com CameraX: preview, análise de imagem, fotos,
 * gravação e monitoramento do motorista. Uma instância por processo (DriveSession.camera).
 */
class CameraController(context: Context) {
    /** One bound lens with its use cases. */
    internal class Bundle(val mode: CameraMode, val selector: CameraSelector, val useCases: List<UseCase>)

    /** The clip being recorded from one lens; every event that joins it gets its result. */
    internal class EventVideoSession(val mode: CameraMode, val budget: EvidenceStore.VideoBudget, val writer: EventVideoWriter) {
        @Volatile
        var finishing = false
        val events = mutableListOf<String>()
        val result = CompletableDeferred<EventVideoResult>()

        suspend fun runSession(controller: CameraController) = finishEventVideoAfterDelay(controller, this)
    }

    private val context = context.applicationContext
    internal val mutableState = MutableStateFlow(CameraState(message = text(R.string.runtime_camera_waiting)))
    val state: StateFlow<CameraState> = mutableState.asStateFlow()
    internal val evidence = EvidenceStore(File(this.context.filesDir, "evidence"))
    private val frameRequests = CameraFrameRequests()
    private val calibration = DriverCalibrationController(this.context)
    val driverCalibrationState: StateFlow<DriverCalibrationState> = calibration.state
    private val eyeClosure = EyeClosureTracker()
    private val dmsTracker = DriverDmsTracker()
    private val faceAnalyzer by lazy { runCatching { DriverFaceAnalyzer(this.context) } }
    private val objectDetector by lazy { runCatching { CabinObjectDetector(this.context) } }
    private val handDetector by lazy { DriverHandDetector(this.context) }

    /** Binding id recorded with each recording, read when it starts. */
    var recordingBindingProvider: () -> String = { "" }
    var onVideoFinalized: (File, String) -> Unit = { _, _ -> }
    /** Vehicle speed and its elapsedRealtime stamp, for calibration and DMS frames. */
    var vehicleMotion: () -> DriverVehicleMotion = { DriverVehicleMotion() }

    internal val bundles = CopyOnWriteArrayList<Bundle>()
    /** Bumped by every bind and unbind; a bind from an older generation is dropped. */
    @Volatile
    internal var generation = 0
        private set
    internal var videoCapture: VideoCapture<Recorder>? = null
    /** The VideoCapture of the running recording, bound again by every bind until it finalizes. */
    internal var recordingCapture: VideoCapture<Recorder>? = null
    internal var recordingMode = CameraMode.ROAD
    internal val analysisExecutor = Executors.newFixedThreadPool(2)
    /** Event video requests in progress, counted from before their session exists. */
    @Volatile
    internal var eventVideoRequests = 0
    internal val eventVideoMutex = Mutex()
    /** The running clip of each lens. */
    internal val eventVideos = ConcurrentHashMap<CameraMode, EventVideoSession>()
    internal val eventVideoScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The live video encoder of each lens a remote session publishes. */
    internal val publishers = ConcurrentHashMap<CameraMode, H264VideoEncoder>()
    @Volatile
    internal var closed = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var provider: ProcessCameraProvider? = null
    private var activeRecording: Recording? = null
    private var boundPreview = false
    private var owner: LifecycleOwner? = null
    private var requestedMode = CameraMode.ROAD
    private val headlessRoad by lazy { PreviewView(this.context) }
    private val headlessCabin by lazy { PreviewView(this.context) }

    val captureInProgress: Boolean
        get() = state.value.captureBusy

    init {
        scope.launch { refreshMedia() }
    }

    fun bind(owner: LifecycleOwner, mode: CameraMode, roadView: PreviewView? = null, cabinView: PreviewView? = null) {
        val session = ++generation
        this.owner = owner
        requestedMode = mode
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mutableState.update { it.copy(ready = false, error = text(R.string.runtime_camera_permission_required)) }
            return
        }
        val hasPreview = roadView != null || cabinView != null
        // A running capture on both lenses must not silently lose the cabin lens.
        val preserveConcurrent = captureInProgress && state.value.activeMode == CameraMode.DUAL
        mutableState.update { it.copy(ready = false, message = text(R.string.runtime_camera_opening), error = null) }
        scope.launch {
            val cameraProvider = try {
                provider ?: awaitProvider().also { provider = it }
            } catch (exception: Exception) {
                mutableState.update { it.copy(error = text(R.string.runtime_camera_unavailable)) }
                return@launch
            }
            if (session != generation) return@launch
            // The concurrent pair, back lens first.
            val pair = cameraProvider.availableConcurrentCameraInfos.firstOrNull { infos ->
                infos.map { it.lensFacing }.toSet() == setOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)
            }?.sortedBy { if (it.lensFacing == CameraSelector.LENS_FACING_BACK) 0 else 1 }
            val callback = CameraBindingCallback(
                cameraProvider, this@CameraController, roadView ?: headlessRoad, cabinView ?: headlessCabin, session, owner, pair.orEmpty(),
            )
            try {
                val binding = bindCameraWithFallback(mode, pair != null, hasPreview, preserveConcurrent, callback)
                if (session != generation) return@launch
                boundPreview = binding.withPreview
                val refused = mode == CameraMode.DUAL && pair != null && binding.mode != CameraMode.DUAL
                mutableState.update {
                    it.copy(
                        activeMode = binding.mode,
                        ready = true,
                        concurrentSupported = pair != null,
                        concurrentCaptureSupported = if (binding.mode == CameraMode.DUAL) true else if (refused) false else it.concurrentCaptureSupported,
                        recordingSupported = binding.withRecorder,
                        message = text(
                            when {
                                refused -> R.string.runtime_camera_dual_refused
                                mode == CameraMode.DUAL && pair == null -> R.string.runtime_camera_dual_unavailable
                                else -> R.string.runtime_camera_active
                            },
                        ),
                        error = null,
                    )
                }
            } catch (exception: Exception) {
                if (session != generation) return@launch
                cameraProvider.unbindAll()
                bundles.clear()
                videoCapture = null
                mutableState.update { it.copy(ready = false, recordingSupported = false, error = text(R.string.runtime_camera_unavailable)) }
            }
        }
    }

    /** The monitor left: drops its owner and stops the cameras. */
    fun detach() {
        owner = null
        unbind()
    }

    fun unbind() {
        generation++
        // A running recording is persistent: it waits for its VideoCapture to be bound again.
        provider?.unbindAll()
        bundles.clear()
        videoCapture = null
        boundPreview = false
        frameRequests.clear()
        eyeClosure.reset()
        dmsTracker.reset()
        calibration.resetSession()
        mutableState.update {
            CameraState(
                activeMode = it.activeMode,
                concurrentSupported = it.concurrentSupported,
                concurrentCaptureSupported = it.concurrentCaptureSupported,
                recording = it.recording,
                finalizingRecording = it.finalizingRecording,
                eventVideoActive = it.eventVideoActive,
                message = text(R.string.runtime_camera_waiting),
                snapshotFiles = it.snapshotFiles,
                recordedFiles = it.recordedFiles,
            )
        }
    }

    /** The preview views are going away: keep the cameras running without them. */
    fun releasePreviewSurfaces() {
        val owner = owner ?: return
        if (needsHeadlessRebind(boundPreview, previewAttached = false, hasPublisher = publishers.isNotEmpty(), captureInProgress = captureInProgress)) {
            bind(owner, requestedMode)
        } else {
            bundles.forEach { bundle -> bundle.useCases.filterIsInstance<Preview>().forEach { it.surfaceProvider = null } }
        }
    }

    @OptIn(ExperimentalPersistentRecording::class)
    fun startRecording() {
        val capture = videoCapture
        if (capture == null) {
            mutableState.update { it.copy(message = text(R.string.runtime_camera_capture_unsupported)) }
            return
        }
        if (captureInProgress) {
            mutableState.update { it.copy(message = text(R.string.runtime_camera_capture_busy)) }
            return
        }
        // The role names the channel for the platform: cabin_ is 2, anything else 1.
        val budget = try {
            evidence.reserveVideo(if (recordingMode == CameraMode.CABIN) "cabin" else "road")
        } catch (exception: EvidenceStoreException) {
            mutableState.update { it.copy(message = text(exception.messageResource)) }
            return
        }
        val binding = recordingBindingProvider()
        activeRecording = try {
            // Persistent, so that a rebind (preview, mode or monitoring changes) does not end it.
            capture.output
                .prepareRecording(context, FileOutputOptions.Builder(budget.file).setFileSizeLimit(budget.fileSizeLimit).build())
                .asPersistentRecording()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    if (event is VideoRecordEvent.Finalize) finishRecording(budget, binding, event.error)
                }
        } catch (exception: Exception) {
            evidence.finishVideo(budget.file)
            budget.file.delete()
            mutableState.update { it.copy(message = text(R.string.runtime_camera_recording_failed)) }
            return
        }
        recordingCapture = capture
        mutableState.update { it.copy(recording = true, message = text(R.string.runtime_camera_recording_analysis_unavailable)) }
    }

    fun stopRecording() {
        val recording = activeRecording ?: return
        mutableState.update { it.copy(recording = false, finalizingRecording = true) }
        recording.stop()
    }

    /** CameraX finalized the recording into the reserved file; error is a VideoRecordEvent.Finalize code. */
    internal fun finishRecording(budget: EvidenceStore.VideoBudget, binding: String, error: Int) {
        activeRecording = null
        recordingCapture = null
        evidence.finishVideo(budget.file)
        val saved = budget.file.length() > 0L
        if (saved) onVideoFinalized(budget.file, binding) else budget.file.delete()
        mutableState.update {
            it.copy(
                recording = false,
                finalizingRecording = false,
                recordedFiles = evidence.recentVideos(),
                message = text(
                    when {
                        saved && error == VideoRecordEvent.Finalize.ERROR_NONE -> R.string.runtime_camera_active
                        saved -> R.string.runtime_camera_recording_interrupted_saved
                        error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE -> R.string.runtime_camera_recording_interrupted
                        else -> R.string.runtime_camera_recording_failed
                    },
                ),
            )
        }
    }

    fun requestDriverCalibration() {
        calibration.requestCalibration(vehicleMotion(), SystemClock.elapsedRealtime())
    }

    /** A fresh JPEG of channel 1 (road) or 2 (cabin); null when no frame comes. */
    suspend fun liveJpeg(channel: Int): ByteArray? =
        captureFrame(if (channel == 2) CameraMode.CABIN else CameraMode.ROAD, frameRequests.epoch())?.jpeg

    /**
     * Saves a fresh frame of each bound lens as `<road|cabin>_<eventId>_….jpg`; empty when no
     * fresh frame came. Manual photos pass "manual".
     */
    suspend fun snapshot(eventId: String): List<File> {
        val modes = bundles.map { it.mode }
        val frames = coroutineScope { availableSnapshots(this@CameraController, modes, frameRequests.epoch()) }
        if (frames.isEmpty()) return emptyList()
        return try {
            withContext(Dispatchers.IO) { evidence.saveImages(frames, eventId) }.also { refreshMedia() }
        } catch (exception: Exception) {
            val message = (exception as? EvidenceStoreException)?.messageResource ?: R.string.runtime_camera_save_image_failed
            mutableState.update { it.copy(message = text(message)) }
            throw exception
        }
    }

    /**
     * Records about 8 s of channel 1 (road) or 2 (cabin) for an event; reserve journals the clip's
     * .mp4 before it is recorded. Events of the same lens within a running clip share it.
     */
    suspend fun captureEventVideo(channel: Int, eventId: String, reserve: suspend (EventVideoReservation) -> Unit): EventVideoResult =
        EventVideoCapture(channel, eventId, this, reserve).capture()

    /** Ends a clip once, releases its reservation and answers every event that joined it. */
    internal suspend fun finishEventVideo(active: EventVideoSession, interrupted: Boolean) {
        eventVideoMutex.withLock {
            if (active.finishing) return
            active.finishing = true
        }
        val result = try {
            if (interrupted) {
                finishEventVideoRecording(this, active)
            } else {
                try {
                    active.writer.finish(false)
                } finally {
                    evidence.finishVideo(active.budget.file)
                }
            }
        } catch (exception: Exception) {
            EventVideoResult(active.writer.channel, failure = EventVideoFailure.ENCODER_FAILED)
        }
        eventVideos.remove(active.mode, active)
        active.result.complete(result)
        updateEventVideoActivity()
    }

    internal fun updateEventVideoActivity() {
        mutableState.update { it.copy(eventVideoActive = eventVideoRequests > 0 || eventVideos.isNotEmpty()) }
    }

    suspend fun captureFrame(mode: CameraMode, captureEpoch: Long): CapturedFrame? =
        withTimeoutOrNull(FRAME_TIMEOUT_MS) { frameRequests.await(mode, captureEpoch) }

    /** The analyzer of each bound lens: crops and turns the frame upright into I420. */
    internal fun analyze(mode: CameraMode, image: ImageProxy) {
        image.use {
            val crop = it.cropRect
            val frame = try {
                Yuv420Converter.copy(
                    it.width, it.height, crop.left, crop.top, crop.width() and 1.inv(), crop.height() and 1.inv(),
                    it.imageInfo.rotationDegrees, it.imageInfo.timestamp,
                    it.planes.map { plane -> Yuv420Converter.Plane(plane.buffer, plane.rowStride, plane.pixelStride) },
                )
            } catch (exception: Exception) {
                mutableState.update { state -> state.copy(error = text(R.string.runtime_camera_frame_prepare_failed)) }
                return
            }
            analyzeFrame(mode, frame, it.imageInfo.rotationDegrees)
        }
    }

    /**
     * One upright frame of a lens: feeds the lens's event clip and live video, answers a pending
     * frame request and feeds the cabin analysis.
     */
    internal fun analyzeFrame(mode: CameraMode, frame: YuvVideoFrame, rotationDegrees: Int) {
        eventVideos[mode]?.let { it.writer.encoder.encode(frame) }
        publishers[mode]?.encode(frame)
        val request = frameRequests.pending(mode)
        val cabin = mode == CameraMode.CABIN && !state.value.recording
        if (request == null && !cabin) return
        val bitmap = try {
            frame.toBitmap()
        } catch (exception: Exception) {
            request?.let { frameRequests.complete(it, null) }
            mutableState.update { it.copy(error = text(R.string.runtime_camera_frame_prepare_failed)) }
            return
        }
        try {
            request?.let { frameRequests.complete(it, CapturedFrame(bitmap.toJpeg(), System.currentTimeMillis())) }
            if (cabin) analyzeCabin(bitmap, CameraFrameGeometry(frame.width, frame.height, rotationDegrees))
        } finally {
            bitmap.recycle()
        }
    }

    private fun analyzeCabin(bitmap: Bitmap, geometry: CameraFrameGeometry) {
        val now = SystemClock.elapsedRealtime()
        val faces = faceAnalyzer.mapCatching { it.detect(bitmap, now) }
        if (faces.isFailure) mutableState.update { it.copy(message = text(R.string.runtime_camera_face_analysis_unavailable)) }
        val objects = objectDetector.mapCatching { it.detect(bitmap) }
        observeCabin(now, geometry, faces.getOrNull(), objects) { frame -> handDetector.detect(bitmap, frame) }
    }

    /**
     * Cabin observations of one frame, in frame order: eye closure, calibration and DMS. hands is
     * null when the hand detector skipped the frame; the DMS then keeps its last observation, without
     * its one-shot alerts, so that an alert is handed on once.
     */
    internal fun observeCabin(
        now: Long,
        geometry: CameraFrameGeometry,
        faces: DriverFaceAnalyzer.Result?,
        objects: Result<CabinObjects>,
        hands: (DriverDmsFrame) -> List<DriverHandObservation>? = { emptyList() },
    ) {
        val motion = vehicleMotion()
        val face = faces?.face
        val eyes = eyeClosure.update(
            now, faces?.faceCount ?: 0, face?.trackingId, faces?.leftEyeOpen, faces?.rightEyeOpen, face?.yaw ?: 0f, face?.pitch ?: 0f,
        )
        val setup = calibration.observe(face, geometry, now, motion.speedKmh, motion.updatedMs).calibration
        val frame = DriverDmsFrame(now, motion.speedKmh, motion.updatedMs, face, setup, objects.getOrNull()?.phones.orEmpty())
        val found = runCatching { hands(frame) }
        val dms = found.getOrNull()?.let { dmsTracker.update(frame.copy(hands = it)) }
        mutableState.update {
            it.copy(
                faceCount = faces?.faceCount,
                phoneVisible = objects.getOrNull()?.phoneVisible,
                visiblePersons = objects.getOrNull()?.visiblePersons,
                objectDetectionError = objects.exceptionOrNull()?.let { failure ->
                    text(if (failure is LinkageError) R.string.runtime_camera_objects_incompatible else R.string.runtime_camera_objects_unavailable)
                },
                eyesOpenProbability = eyes.eyesOpenProbability,
                eyesClosedWarning = eyes.warning,
                closedForMs = eyes.closedForMs,
                driverFace = face,
                driverDms = dms ?: it.driverDms.copy(phoneAlert = false, distractionAlert = false),
                driverDmsError = found.exceptionOrNull()?.let { text(R.string.runtime_camera_analysis_failed) },
            )
        }
    }

    private suspend fun refreshMedia() {
        val (images, videos) = withContext(Dispatchers.IO) { loadExistingMedia(this@CameraController) }
        mutableState.update { it.copy(snapshotFiles = images, recordedFiles = videos) }
    }

    private suspend fun awaitProvider(): ProcessCameraProvider = suspendCancellableCoroutine { continuation ->
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(ProviderFutureListener(continuation, future), ContextCompat.getMainExecutor(context))
    }

    private fun text(id: Int): String = context.getString(id)

    private fun YuvVideoFrame.toBitmap(): Bitmap {
        val pixels = IntArray(width * height)
        val chroma = width * height
        val quarter = chroma / 4
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = i420[y * width + x].toInt() and 0xFF
                val index = (y / 2) * (width / 2) + x / 2
                val u = (i420[chroma + index].toInt() and 0xFF) - 128
                val v = (i420[chroma + quarter + index].toInt() and 0xFF) - 128
                val red = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val green = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val blue = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun Bitmap.toJpeg(): ByteArray =
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()

    companion object {
        private const val FRAME_TIMEOUT_MS = 3_000L
        private const val JPEG_QUALITY = 85
    }
}
