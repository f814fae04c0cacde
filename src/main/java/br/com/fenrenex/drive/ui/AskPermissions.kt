package br.com.fenrenex.drive.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Asks for precise location and the camera, which monitoring and the preview need. A request made
 * here is not a journey start: toggleTrip raises pendingStart itself after calling this.
 */
internal fun askPermissions(
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingStart: MutableState<Boolean>,
) {
    pendingStart.value = false
    permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA))
}
