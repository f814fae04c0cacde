/*
 * Decides between ending and starting a journey by whether activeTrip holds a start time, and
 * reports every outcome through message. Ending clears the state, closes the DriveSession journey
 * and appends a TripRecord to the store. Starting passes through gates that each return early and
 * leave activeTrip null. pendingStart is raised together with the permission request, and this
 * call does not start the journey itself.
 */
package br.com.fenrenex.drive.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.data.DriveStore
import br.com.fenrenex.drive.data.TripRecord
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.remote.PlatformDriverClient
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.session.DriveSession
import br.com.fenrenex.drive.vehicle.VehicleState

/**
 * Ends the running journey (the trip is saved) or starts one. Outside demo a start needs precise
 * location first (the request is made and the start left pending) and, while linked to the
 * platform, an identified driver (the identity dialog opens instead). A started journey greets
 * the driver by voice when the speech engine is ready.
 */
internal fun toggleTrip(
    camera: CameraController,
    demo: Boolean,
    store: DriveStore,
    context: Context,
    platform: PlatformClient,
    activeTrip: MutableState<Long?>,
    message: MutableState<String?>,
    showRemote: MutableState<Boolean>,
    driver: PlatformDriverClient,
    vehicleState: State<VehicleState>,
    remoteCameraChannel: State<Int?>,
    platformState: State<PlatformState>,
    cameraState: State<CameraState?>,
    driverState: State<DriverIdentityState?>,
    driverSessionAtOpen: MutableState<String?>,
    showDriver: MutableState<Boolean>,
    tts: TextToSpeech,
    ttsReady: MutableState<Boolean>,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingStart: MutableState<Boolean>,
) {
    // A non-null value is the start time in epoch milliseconds set by the start branch below, so
    // null means no journey is running.
    val started = activeTrip.value
    if (started != null) {
        activeTrip.value = null
        DriveSession.endJourney()
        // The record pairs the stored start with the current time as its end. For example, a trip
        // started at 1_000 and ended at 61_000 is saved as TripRecord(1_000, 61_000, demo).
        store.saveTrip(TripRecord(started, System.currentTimeMillis(), demo))
        message.value = context.getString(R.string.ui_journey_saved)
        return
    }
    // Demo mode skips both the location check and the driver check and starts at once.
    if (!demo) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askPermissions(permissions, pendingStart)
            // This is set after the request is launched, and the journey stays unstarted on this
            // call.
            pendingStart.value = true
            message.value = context.getString(R.string.ui_location_precise_required)
            return
        }
        // A driver is required only when the platform is configured. A null snapshot for the
        // current binding means no driver is identified.
        if (platformState.value.configured && driver.snapshot(platform.bindingId) == null) {
            message.value = context.getString(R.string.driver_required_before_trip)
            identifyDriver(context, activeTrip, vehicleState, remoteCameraChannel, platformState, cameraState, message, driverState, driverSessionAtOpen, showDriver)
            return
        }
    }
    // This epoch-millisecond start becomes TripRecord's start when the next toggle ends the
    // journey.
    activeTrip.value = System.currentTimeMillis()
    DriveSession.beginJourney()
    message.value = context.getString(R.string.ui_have_good_trip)
    // QUEUE_FLUSH drops anything the engine was still saying. With ttsReady false the greeting is
    // skipped, not queued.
    if (ttsReady.value) tts.speak(context.getString(R.string.ui_welcome_voice), TextToSpeech.QUEUE_FLUSH, null, "welcome")
}
