/*
 * Holds a frame's dimensions, timestamp and packed planar bytes.
 */
package br.com.fenrenex.drive.camera

data class YuvVideoFrame(
    val width: Int,
    val height: Int,
    val timestampNs: Long,
    val i420: ByteArray,
)
