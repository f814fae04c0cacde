/*
 * Wraps takePhoto for user-triggered shots: every argument passes through unchanged, and the tag
 * "manual" is appended as the last argument.
 */
package br.com.fenrenex.drive.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.remote.PlatformState

internal suspend fun takeManualPhoto(
    camera: CameraController,
    context: Context,
    demo: Boolean,
    message: MutableState<String?>,
    platformState: State<PlatformState>,
    platform: PlatformClient
) {
    takePhoto(camera, context, demo, message, platformState, platform, "manual")
}
