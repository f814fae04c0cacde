/*
 * Looks up the frame for one camera mode and capture epoch and pairs the lowercase mode name with
 * its JPEG bytes, or returns null.
 */
package br.com.fenrenex.drive.camera

internal class SnapshotFrameLookup(
    private val controller: CameraController,
    private val mode: CameraMode,
    private val captureEpoch: Long,
) {
    suspend fun lookup(): Pair<String, ByteArray>? {
        val frame = controller.captureFrame(mode, captureEpoch) ?: return null
        return mode.name.lowercase() to frame.jpeg
    }
}
