/*
 * Reasons an event video capture attempt can fail.
 */
package br.com.fenrenex.drive.camera

enum class EventVideoFailure {
    CAMERA_UNAVAILABLE,
    CHANNEL_UNAVAILABLE,
    BUSY,
    STORAGE_UNAVAILABLE,
    INTERRUPTED,
    ENCODER_FAILED
}
