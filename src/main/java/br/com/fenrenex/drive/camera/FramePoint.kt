package br.com.fenrenex.drive.camera

import kotlin.math.hypot

/**
 * Normalized location in `[0, 1]` coordinates within a sampled image.
 */
data class FramePoint(
    val x: Float,
    val y: Float,
) {
    /**
     * False for NaN, infinities and coordinates outside 0..1.
     */
    val valid: Boolean
        get() = x.isFinite() && y.isFinite() && x in 0f..1f && y in 0f..1f

    /**
     * Euclidean distance in normalized units, computed in double precision.
     */
    internal fun distance(other: FramePoint): Float = hypot((x - other.x).toDouble(), (y - other.y).toDouble()).toFloat()
}
