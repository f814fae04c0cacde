/*
 * Renders the camera area of the drive screen. When camera permission is granted, it hosts a
 * CameraMonitor preview. Otherwise it shows an icon, a short text and a button that passes the
 * permission launcher and the pending-start flag to askPermissions. When the monitor reports that
 * it was detached, bindCameraToOwner binds the controller again. It reads the owner, mode and
 * monitoring flag from DriveSession rather than from the panel's parameters.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.camera.CameraMode
import br.com.fenrenex.drive.camera.CameraMonitor
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.session.DriveSession
import br.com.fenrenex.drive.ui.theme.FenreNexColors

@Composable
internal fun ColumnScope.DrivePreviewPanel(
    previewMode: CameraMode,
    demo: Boolean,
    camera: CameraController,
    owner: androidx.lifecycle.LifecycleOwner,
    cameraMode: MutableState<CameraMode>,
    cameraPermission: MutableState<Boolean>,
    cameraState: State<CameraState>,
    monitoring: State<Boolean>,
    cameraOwner: State<androidx.lifecycle.LifecycleOwner?>,
    permissions: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    pendingStart: MutableState<Boolean>
) {
    if (cameraPermission.value) {
        // DUAL mode gets 340 dp because it shows two feeds; every other mode gets 240 dp.
        val cameraHeight = (if (previewMode == CameraMode.DUAL) 340 else 240).dp
        // The monitor is recreated whenever the capture busy flag flips
        key(cameraState.value.captureBusy) {
            // In demo the screen's own owner is always used; otherwise the session's camera owner
            // is used, falling back to the screen owner when it is null. onRelease is null in demo
            // or while monitoring is off, so only a live monitoring session lets the monitor
            // release the preview surfaces.
            CameraMonitor(
                controller = camera,
                modifier = Modifier.fillMaxWidth().height(cameraHeight),
                cameraMode = previewMode,
                onDetached = { bindCameraToOwner(camera, demo, cameraMode) },
                owner = if (demo) owner else cameraOwner.value ?: owner,
                onRelease = if (!demo && monitoring.value) {{ camera.releasePreviewSurfaces() }} else null
            )
        }
    } else {
        // Without permission, a fixed 225 dp column takes the preview's place, so the layout
        // height stays close to that of a real preview.
        Column(
            modifier = Modifier.fillMaxWidth().height(225.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Outlined.Videocam,
                contentDescription = null,
                modifier = Modifier.size(45.dp),
                tint = FenreNexColors.primary
            )
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.ui_camera_activate), fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            // pendingStart travels with the launcher, so the permission result can be tied back to
            // a start that was waiting on it.
            Button(onClick = { askPermissions(permissions, pendingStart) }) {
                Text(stringResource(R.string.ui_camera_authorize))
            }
        }
    }
}

/**
 * Returns early when DriveSession holds no camera owner. It binds only while the session is
 * monitoring and not in demo. The remote mode wins whenever it is set. Failing that, a capture in
 * progress keeps the controller's current active mode; otherwise the user's selected mode is used.
 */
private fun bindCameraToOwner(camera: CameraController, demo: Boolean, mode: MutableState<CameraMode>) {
    val owner = DriveSession.cameraOwner.value ?: return
    val activeMode = DriveSession.remoteCameraMode.value
        ?: if (camera.captureInProgress) camera.state.value.activeMode else mode.value
    if (DriveSession.monitoring.value && !demo) {
        camera.bind(owner, activeMode)
    }
}
