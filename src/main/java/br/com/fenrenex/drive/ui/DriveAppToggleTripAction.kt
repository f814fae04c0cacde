/*
 * Bundles what toggleTrip needs into one object that can be passed as a click handler: the camera,
 * store, platform and driver clients, text-to-speech, a permission launcher and the UI state
 * holders. Each call forwards the same references in the same order. Because of this, toggleTrip
 * reads the current State values at that moment and can update the MutableState holders, such as
 * the active trip, the message, the show flags and the pending-start flag.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.data.DriveStore
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.remote.PlatformDriverClient
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.vehicle.VehicleState

/**
 * Construction only stores references and does no work, and the demo flag stays fixed for the
 * object's lifetime.
 */
internal class DriveAppToggleTripAction(
    private val camera: CameraController,
    private val demo: Boolean,
    private val store: DriveStore,
    private val context: Context,
    private val platform: PlatformClient,
    private val activeTrip: MutableState<Long?>,
    private val message: MutableState<String?>,
    private val showRemote: MutableState<Boolean>,
    private val driver: PlatformDriverClient,
    private val vehicleState: State<VehicleState>,
    private val remoteCameraChannel: State<Int?>,
    private val platformState: State<PlatformState>,
    private val cameraState: State<CameraState?>,
    private val driverState: State<DriverIdentityState?>,
    private val driverSessionAtOpen: MutableState<String?>,
    private val showDriver: MutableState<Boolean>,
    private val tts: TextToSpeech,
    private val ttsReady: MutableState<Boolean>,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingStart: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * The launcher is passed through, so any permission request is made by toggleTrip and its
     * result arrives in the launcher's own callback, not here.
     */
    override fun invoke() {
        toggleTrip(
            camera,
            demo,
            store,
            context,
            platform,
            activeTrip,
            message,
            showRemote,
            driver,
            vehicleState,
            remoteCameraChannel,
            platformState,
            cameraState,
            driverState,
            driverSessionAtOpen,
            showDriver,
            tts,
            ttsReady,
            permissions,
            pendingStart,
        )
    }
}
