package br.com.fenrenex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.remote.PlatformState
import kotlinx.coroutines.CancellationException

/**
 * Saves a fresh frame of each bound lens under the tag. Outside demo, with the platform linked,
 * the photos are queued for upload (channel 2 for the cabin, 1 for the road).
 */
internal suspend fun takePhoto(
    camera: CameraController,
    context: Context,
    demo: Boolean,
    message: MutableState<String?>,
    platformState: State<PlatformState>,
    platform: PlatformClient,
    tag: String,
) {
    val files = try {
        camera.snapshot(tag)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
    if (files.isEmpty()) {
        message.value = context.getString(R.string.remote_snapshot_unavailable)
        return
    }
    val queued = !demo && platformState.value.configured && files.map {
        platform.queueMedia(it, if (it.name.startsWith("cabin_")) 2 else 1, it.lastModified())
    }.all { it }
    message.value = context.getString(if (queued) R.string.remote_snapshot_queued else R.string.ui_recorded_image)
}
