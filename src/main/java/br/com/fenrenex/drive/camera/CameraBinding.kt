/*
 * Pairs a camera mode with flags for attaching a recorder and preview.
 */
package br.com.fenrenex.drive.camera

data class CameraBinding(
    val mode: CameraMode,
    val withRecorder: Boolean,
    val withPreview: Boolean = false,
)
