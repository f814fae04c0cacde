/*
 * Holds process-wide drive session state as a singleton: it lazily creates runtime, camera,
 * platform, driver, usage and score objects from the application context, and exposes state flows
 * for monitoring, journey start, remote camera and errors. The first accessor that calls
 * initialize loads the saved camera mode. After that, each setter write saves it again. connected
 * and finish bracket one monitoring period per lifecycle owner. The camera's callbacks read
 * monitoring, platform and runtime state when they are invoked, so they see current values. Score
 * refreshes are serialized by a mutex and rebind the store whenever the platform binding changes.
 */
package br.com.fenrenex.drive.session

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.LifecycleOwner

import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.camera.CameraMode
import br.com.fenrenex.drive.camera.DriverVehicleMotion
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.remote.PlatformDriverClient
import br.com.fenrenex.drive.scoring.DrivingScoreEvent
import br.com.fenrenex.drive.scoring.DrivingScoreStore
import br.com.fenrenex.drive.usage.DataUsageStore
import br.com.fenrenex.drive.vehicle.VehicleRuntime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DriveSession {
    private val _startedAt = MutableStateFlow<Long?>(null)
    val startedAt: StateFlow<Long?> = _startedAt.asStateFlow()
    private val _monitoring = MutableStateFlow(false)
    val monitoring: StateFlow<Boolean> = _monitoring.asStateFlow()
    private val _remoteCameraChannel = MutableStateFlow<Int?>(null)
    val remoteCameraChannel: StateFlow<Int?> = _remoteCameraChannel.asStateFlow()
    private val _remoteCameraMode = MutableStateFlow<CameraMode?>(null)
    val remoteCameraMode: StateFlow<CameraMode?> = _remoteCameraMode.asStateFlow()
    private val _cameraOwner = MutableStateFlow<LifecycleOwner?>(null)
    val cameraOwner: StateFlow<LifecycleOwner?> = _cameraOwner.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    var runtime: VehicleRuntime? = null
        private set
    /**
     * The mode name is saved under "camera_mode" only once preferences exist; before initialize
     * runs, a change stays in memory only.
     */
    var cameraMode: CameraMode = CameraMode.DUAL
        set(value) {
            field = value
            preferences?.edit()?.putString("camera_mode", value.name)?.apply()
        }
    private var preferences: SharedPreferences? = null

    /**
     * Does its work once: after preferences is set, later calls return at once. An unknown stored
     * name makes valueOf throw, and runCatching turns that into DUAL; assigning through the setter
     * then writes the resolved name back.
     */
    private fun initialize(context: Context) {
        if (preferences != null) return
        preferences = context.applicationContext.getSharedPreferences("drive_settings", Context.MODE_PRIVATE)
        cameraMode = runCatching {
            CameraMode.valueOf(preferences!!.getString("camera_mode", CameraMode.DUAL.name)!!)
        }.getOrDefault(CameraMode.DUAL)
    }

    fun runtime(context: Context): VehicleRuntime {
        initialize(context)
        return runtime ?: VehicleRuntime(context.applicationContext).also { runtime = it }
    }

    private var cameraRef: CameraController? = null
    fun camera(context: Context): CameraController {
        initialize(context)
        val app = context.applicationContext
        return cameraRef ?: CameraController(app).also {
            // A recording gets the platform binding id only while monitoring; otherwise the
            // provider yields an empty string.
            it.recordingBindingProvider = { if (monitoring.value) platform(app).bindingId else "" }
            it.onVideoFinalized = { file, binding -> platform(app).finalizedVideo(file, binding) }
            // Speed and its update time are taken from the runtime state at the moment motion is
            // queried; a null speed stays null.
            it.vehicleMotion = { runtime(app).state.value.let { s -> DriverVehicleMotion(s.speedKmh?.toFloat(), s.speedUpdatedMs) } }
            cameraRef = it
        }
    }

    private var platformRef: PlatformClient? = null
    fun platform(context: Context): PlatformClient {
        initialize(context)
        val app = context.applicationContext
        return platformRef ?: PlatformClient(app).also {
            platformRef = it
            // Each written sensor payload's byte count is recorded against its binding in the
            // usage store.
            it.onSensorPayloadWritten = { bindingId, bytes ->
                usage(app).recordSensorPayloadWritten(bindingId, bytes)
            }
        }
    }

    private var driverRef: PlatformDriverClient? = null
    fun driver(context: Context): PlatformDriverClient {
        return driverRef ?: PlatformDriverClient(context.applicationContext, platform(context)).also { driverRef = it }
    }

    private var usageRef: DataUsageStore? = null
    fun usage(context: Context): DataUsageStore {
        return usageRef ?: DataUsageStore(context.applicationContext).also { usageRef = it }
    }

    private var portraitRestoreMode: CameraMode? = null

    internal var portraitPreviewVisible = false

    /**
     * Keeps the mode as pending and tries to apply it at once; if the camera is busy, a later
     * restorePortraitIfIdle call applies it.
     */
    internal fun restoreAfterPortrait(mode: CameraMode) {
        portraitRestoreMode = mode
        restorePortraitIfIdle()
    }

    /**
     * Leaves the pending mode in place while a portrait preview is visible, a remote channel is
     * set, the local camera is recording, finalizing or showing event video, or the platform has
     * video sessions or a live channel. The mode is cleared only once all of these are idle.
     */
    internal fun restorePortraitIfIdle() {
        val mode = portraitRestoreMode ?: return
        val camera = cameraRef ?: return
        val local = camera.state.value
        if (portraitPreviewVisible || remoteCameraChannel.value != null ||
            local.recording || local.finalizingRecording || local.eventVideoActive
        ) return
        platformRef?.state?.value?.takeIf { it.videoSessions.isNotEmpty() || it.liveChannel != null }?.let { return }
        portraitRestoreMode = null
        // Rebinds the camera in the restored mode when a service owner exists and monitoring is
        // on; otherwise it unbinds the camera.
        serviceOwner?.takeIf { monitoring.value }?.let {
            camera.bind(it, mode)
        } ?: camera.unbind()
    }

    private var scoreRef: DrivingScoreStore? = null
    private var scoreBinding: String? = null
    private val scoreBindingMutex = Mutex()

    fun score(context: Context): DrivingScoreStore {
        return scoreRef ?: DrivingScoreStore(context.applicationContext.filesDir).also { scoreRef = it }
    }

    /**
     * The binding counts as null unless the platform state is configured. A changed binding, or
     * the first call, clears the store before events are reloaded.
     */
    suspend fun refreshScore(context: Context): Unit = scoreBindingMutex.withLock {
        val platformClient = platform(context)
        val binding = platformClient.bindingId.takeIf { platformClient.state.value.configured }
        if (binding != scoreBinding || scoreRef == null) {
            score(context).bind(null)
            // Eyes-closed events, in either spelling, are kept only at 5 km/h or more, so a
            // missing speed (read as 0.0) drops them. All other types are kept.
            val events = if (binding == null) emptyList() else platformClient.capturedEventsForCurrentBinding()
                .filter { it.optString("type") !in setOf("EYES_CLOSED", "Eyes-Closed") || it.optDouble("speedKmh", 0.0) >= 5 }
                .map { DrivingScoreEvent(it.optString("id"), it.optString("type"), it.optLong("timestamp")) }
            // The binding may have changed while the events were loading.
            val activeBindingId = platformClient.bindingId.takeIf { platformClient.state.value.configured }
            // Returns without refreshing, leaving the store bound to null and scoreBinding
            // unchanged.
            if (binding != activeBindingId) return@withLock
            score(context).bind(binding, events)
            scoreBinding = binding
        }
        score(context).refresh()
    }

    /**
     * Refreshing first binds the store to the current binding. If record throws, clearing
     * scoreBinding makes the next refreshScore reload the events.
     */
    internal suspend fun recordScore(context: Context, binding: String, event: DrivingScoreEvent) {
        refreshScore(context)
        try {
            score(context).record(binding, event)
        } catch (e: Exception) {
            scoreBindingMutex.withLock { scoreBinding = null }
            throw e
        }
    }

    private var serviceOwner: LifecycleOwner? = null

    /**
     * Makes the owner current, clears any error and turns monitoring on. The camera owner is
     * published only when cameraAllowed is true.
     */
    internal fun connected(owner: LifecycleOwner, cameraAllowed: Boolean) {
        serviceOwner = owner
        _error.value = null
        _monitoring.value = true
        _cameraOwner.value = owner.takeIf { cameraAllowed }
    }

    internal fun beginJourney() {
        // Starts the clock only while monitoring and only once; repeated calls keep the first
        // timestamp until endJourney or finish resets it.
        if (monitoring.value && _startedAt.value == null) _startedAt.value = System.currentTimeMillis()
    }

    fun endJourney() {
        _startedAt.value = null
    }

    internal fun remoteCameraChannel(channel: Int?, mode: CameraMode? = null) {
        // A null channel gives a null mode. Otherwise the explicit mode is used, or else the
        // camera's active mode, which is null if no camera exists yet.
        val effectiveMode = channel?.let { mode ?: cameraRef?.state?.value?.activeMode }
        _remoteCameraMode.value = effectiveMode
        _remoteCameraChannel.value = channel
    }

    internal fun fail(message: String) { _error.value = message }

    internal fun finish(owner: LifecycleOwner): Boolean {
        // Identity check: an owner that is no longer current gets false and changes nothing.
        if (serviceOwner !== owner) return false
        serviceOwner = null
        // Drops any pending portrait restore and resets every session flow except error.
        portraitRestoreMode = null
        _cameraOwner.value = null
        _monitoring.value = false
        _remoteCameraChannel.value = null
        _remoteCameraMode.value = null
        _startedAt.value = null
        return true
    }
}
