/*
 * Holds one face detection's timing, tracking id, bounds and head angles.
 */
package br.com.fenrenex.drive.camera

data class DriverFaceObservation(
    val timestampMs: Long,
    val faceCount: Int,
    val trackingId: Int?,
    val bounds: FrameRect,
    val yaw: Float,
    val pitch: Float,
)
