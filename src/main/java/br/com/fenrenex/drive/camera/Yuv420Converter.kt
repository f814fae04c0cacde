/*
 * Copies a crop of a three-plane YUV 4:2:0 image into one packed byte array, rotating each plane
 * by 0, 90, 180 or 270 degrees. Plane 0 is read at full resolution and the other two at half width
 * and height. Planes are written back to back in list order, each tightly packed. The returned
 * frame swaps width and height for 90 and 270.
 */
package br.com.fenrenex.drive.camera

import java.nio.ByteBuffer

object Yuv420Converter {
    data class Plane(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

    fun copy(
        imageWidth: Int, imageHeight: Int, left: Int, top: Int, width: Int, height: Int,
        rotation: Int, timestampNs: Long, planes: List<Plane>,
    ): YuvVideoFrame {
        /**
         * Even dimensions let the chroma planes be halved exactly.
         */
        require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0)
        /**
         * Widening to Long keeps the bounds sums from overflowing.
         */
        require(left >= 0 && top >= 0 && left.toLong() + width <= imageWidth && top.toLong() + height <= imageHeight)
        require(rotation in setOf(0, 90, 180, 270) && planes.size == 3 && timestampNs >= 0)
        require(width.toLong() * height * 3 / 2 <= Int.MAX_VALUE)
        val output = ByteArray((width.toLong() * height * 3 / 2).toInt())
        var writeOffset = 0
        planes.forEachIndexed { planeIndex, plane ->
            require(plane.rowStride > 0 && plane.pixelStride > 0)
            val factor = if (planeIndex == 0) 1 else 2
            val planeWidth = width / factor
            val planeHeight = height / factor
            val input = plane.buffer.duplicate()
            val startOffset = input.position() +
                (top / factor) * plane.rowStride + (left / factor) * plane.pixelStride
            for (y in 0 until planeHeight) {
                for (x in 0 until planeWidth) {
                    // Destination index of the pixel after rotation, within this plane's section
                    val outputIndex = when (rotation) {
                        // For a 4x2 plane, pixel x=1,y=0 goes to 1*2 + (2-1-0) = 3, which is row
                        // 1, column 1 of the rotated 2-wide plane.
                        90 -> (x * planeHeight) + (planeHeight - 1 - y)
                        180 -> (planeHeight - 1 - y) * planeWidth + (planeWidth - 1 - x)
                        270 -> ((planeWidth - 1 - x) * planeHeight) + y
                        else -> y * planeWidth + x
                    } + writeOffset
                    output[outputIndex] = input[startOffset + y * plane.rowStride + x * plane.pixelStride]
                }
            }
            // For a 640x480 crop, U starts at 307200 and V starts at 384000.
            writeOffset += planeWidth * planeHeight
        }
        val oriented = rotation == 90 || rotation == 270
        return YuvVideoFrame(if (oriented) height else width, if (oriented) width else height, timestampNs, output)
    }
}
