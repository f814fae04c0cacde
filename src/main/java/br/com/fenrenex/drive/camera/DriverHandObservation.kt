/*
 * Holds the landmark points of one hand detected in a frame.
 */
package br.com.fenrenex.drive.camera

data class DriverHandObservation(
    val landmarks: List<FramePoint>
)
