package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.vehicle.VehicleState

/**
 * Opens the driver identity dialog. It needs a linked platform and a free camera (no remote
 * channel, recording or event video), since the portrait is taken with it. The session shown when
 * the dialog opens is kept, so the caller can tell a new identification from the old one.
 */
internal fun identifyDriver(
    context: Context,
    activeTrip: MutableState<Long?>,
    vehicleState: State<VehicleState>,
    remoteCameraChannel: State<Int?>,
    platformState: State<PlatformState>,
    cameraState: State<CameraState?>,
    message: MutableState<String?>,
    driverState: State<DriverIdentityState?>,
    driverSessionAtOpen: MutableState<String?>,
    showDriver: MutableState<Boolean>,
) {
    if (!platformState.value.configured) {
        message.value = context.getString(R.string.pairing_required)
        return
    }
    val camera = cameraState.value
    if (remoteCameraChannel.value != null || camera?.recording == true || camera?.eventVideoActive == true) {
        message.value = context.getString(R.string.driver_camera_busy)
        return
    }
    driverSessionAtOpen.value = driverState.value?.session?.sessionId
    showDriver.value = true
}
