/*
 * Shows live road and cabin camera previews side by side on a black box, with a translucent status
 * panel at the bottom-left. Two preview views are created once per context and handed to
 * controller.bind, which runs again whenever the controller, owner or cameraMode changes. The
 * controller's state flow then decides which panes appear and what status lines show. When the
 * composable leaves, or the controller or owner changes, disposal runs the release callback (or
 * controller.detach if there is none) and then the detach callback.
 */
package br.com.fenrenex.drive.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import br.com.fenrenex.drive.R

@Composable
fun CameraMonitor(
    controller: CameraController,
    modifier: Modifier = Modifier,
    cameraMode: CameraMode = CameraMode.ROAD,
    onDetached: (() -> Unit)? = null,
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    onRelease: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val state by controller.state.collectAsState()
    // Wrapping the callbacks lets the disposal block call the latest lambdas without restarting
    // the effect whenever a caller passes new ones.
    val currentOnDetached by rememberUpdatedState(onDetached)
    val currentOnRelease by rememberUpdatedState(onRelease)

    // Each view is kept across recompositions, so the view passed to bind is the same one shown on
    // screen.
    val roadPreview = remember(context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    val cabinPreview = remember(context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // Both previews are always passed, even when state later hides one of the panes.
    LaunchedEffect(controller, owner, cameraMode) {
        controller.bind(owner, cameraMode, roadPreview, cabinPreview)
    }

    // Keyed only on controller and owner, so a cameraMode change rebinds without detaching first.
    DisposableEffect(controller, owner) {
        onDispose {
            // A release callback replaces the controller's own detach.
            currentOnRelease?.invoke() ?: controller.detach()
            currentOnDetached?.invoke()
        }
    }

    Box(
        modifier = modifier
            .background(Color.Black)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The road pane is hidden only in CABIN mode and the cabin pane only in ROAD mode. Any
            // other mode shows both, each taking half the width through weight 1.
            if (state.activeMode != CameraMode.CABIN) {
                // The key ties each pane's composition to its mode, so hiding the road pane does
                // not shift the cabin pane into the road pane's slot and its AndroidView.
                key(CameraMode.ROAD) {
                    CameraPane(
                        view = roadPreview,
                        label = stringResource(R.string.ui_road_upper),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            if (state.activeMode != CameraMode.ROAD) {
                key(CameraMode.CABIN) {
                    CameraPane(
                        view = cabinPreview,
                        label = stringResource(R.string.ui_cabin_upper),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .background(Color.Black.copy(alpha = 0.7f))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An error, when present, replaces the normal message.
            Text(
                text = state.error ?: state.message,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
            // The count line appears only for a non-null value. A count of zero is still shown.
            state.faceCount?.let {
                Text(
                    text = stringResource(R.string.ui_visible_face_count, it),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (state.eyesClosedWarning) {
                Text(
                    text = stringResource(R.string.ui_eyes_closed_long),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun CameraPane(
    view: PreviewView,
    label: String,
    modifier: Modifier,
) {
    Box(modifier = modifier.fillMaxSize()) {
        // The factory returns the remembered view, so re-showing a hidden pane attaches the same
        // PreviewView again.
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize()
        )
        // Padding before the background keeps the label off the corner. Padding after it adds
        // space inside the dark box.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp)
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(6.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
