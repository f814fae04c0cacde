/*
 * Describes a frame's size and rotation, and decides whether two frames can be treated alike: both
 * must be valid, share a rotation and have nearly equal aspect ratios.
 */
package br.com.fenrenex.drive.camera

import kotlin.math.abs

data class CameraFrameGeometry(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int
) {
    /**
     * A zero height gives an infinite or NaN ratio, which compatible never compares because it
     * checks valid first.
     */
    val aspectRatio: Float get() = width.toFloat() / height

    val valid: Boolean
        get() = width > 0 && height > 0 && rotationDegrees in setOf(0, 90, 180, 270)

    fun compatible(other: CameraFrameGeometry): Boolean =
        valid &&
            other.valid &&
            rotationDegrees == other.rotationDegrees &&
            abs(aspectRatio - other.aspectRatio) <= MAX_ASPECT_DIFFERENCE

    companion object {
        /**
         * For example, 1920x1080 gives about 1.778 and 1800x1000 gives 1.8; the gap of about 0.022
         * is within this limit.
         */
        private const val MAX_ASPECT_DIFFERENCE = 0.03f
    }
}
