package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.session.DriveSession

/**
 * Captures a live JPEG frame of the cabin (channel 2) for a portrait. Returns null while the
 * remote camera owns the channel, while an event video is active or
 * recording, or when not exactly one face is detected.
 */
internal suspend fun loadPortraitJpeg(camera: CameraController): ByteArray? {
    if (DriveSession.remoteCameraChannel.value != null) return null
    if (camera.state.value.eventVideoActive || camera.state.value.recording) return null
    val faces = camera.state.value.faceCount
    // A null count, zero faces and several faces all refuse the capture.
    if (faces == null || faces != 1) return null
    return camera.liveJpeg(2)
}
