/*
 * Links an event video file to its channel and request time.
 */
package br.com.fenrenex.drive.camera

import java.io.File

data class EventVideoReservation(
    val file: File,
    val channel: Int,
    val requestedAt: Long
)
