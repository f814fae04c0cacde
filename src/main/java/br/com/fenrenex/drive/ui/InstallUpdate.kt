package br.com.fenrenex.drive.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.dedicated.DedicatedModeController
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.updates.AppUpdateClient
import br.com.fenrenex.drive.vehicle.VehicleRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hands the verified update to the system installer. Active dedicated mode must first be stopped
 * for maintenance (its dialog opens), and a running journey refuses the install.
 */
internal fun installUpdate(
    dedicatedController: DedicatedModeController?,
    context: Context,
    scope: CoroutineScope,
    message: MutableState<String?>,
    showDedicated: MutableState<Boolean>,
    updates: AppUpdateClient,
    latestActiveTrip: State<Long?>,
    vehicle: VehicleRuntime,
    platform: PlatformClient,
    camera: CameraController,
    updateInstaller: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (dedicatedController?.state?.value?.isActive == true) {
        message.value = context.getString(R.string.dedicated_update_maintenance)
        showDedicated.value = true
        return
    }
    if (latestActiveTrip.value != null) {
        message.value = context.getString(R.string.update_error_journey_active)
        return
    }
    scope.launch {
        // install() gives no intent when it refuses; the refusal is already in the update state.
        val intent = updates.install() ?: return@launch
        runCatching { updateInstaller.launch(intent) }
            .onFailure { message.value = context.getString(R.string.update_error_install_unavailable) }
    }
}
