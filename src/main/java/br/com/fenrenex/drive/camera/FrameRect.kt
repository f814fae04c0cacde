/*
 * Geometry helpers for normalized rectangles: derived size, center and area, validity, point
 * containment, overlap area and clamped growth.
 */
package br.com.fenrenex.drive.camera

import kotlin.math.max
import kotlin.math.min

/**
 * Normalized rectangle in `[0, 1]` image coordinates.
 */
data class FrameRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val center: FramePoint get() = FramePoint((left + right) / 2f, (top + bottom) / 2f)
    val area: Float get() = width * height
    /**
     * Zero-width or inverted rectangles are invalid even when their corners are in range.
     */
    val valid: Boolean
        get() = FramePoint(left, top).valid && FramePoint(right, bottom).valid && width > 0f && height > 0f

    fun contains(point: FramePoint): Boolean =
        point.valid && point.x in left..right && point.y in top..bottom

    /**
     * Overlap area is zero when the rectangles are disjoint. For example, [0,0.5]² with
     * [0.25,0.75]² gives 0.25×0.25 = 0.0625.
     */
    internal fun intersection(other: FrameRect): Float =
        (min(right, other.right) - max(left, other.left)).coerceAtLeast(0f) *
            (min(bottom, other.bottom) - max(top, other.top)).coerceAtLeast(0f)

    /**
     * Each side grows by its margin but is clipped to the unit square, so growth can be asymmetric
     * near the edges.
     */
    internal fun expanded(horizontal: Float, vertical: Float): FrameRect = FrameRect(
        left = (left - horizontal).coerceAtLeast(0f),
        top = (top - vertical).coerceAtLeast(0f),
        right = (right + horizontal).coerceAtMost(1f),
        bottom = (bottom + vertical).coerceAtMost(1f),
    )
}
