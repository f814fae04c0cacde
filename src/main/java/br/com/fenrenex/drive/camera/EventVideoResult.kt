/*
 * Outcome of one channel's event recording: a finished file with its start and end times, or a
 * failure.
 */
package br.com.fenrenex.drive.camera

import java.io.File

data class EventVideoResult(
    val channel: Int,
    val file: File? = null,
    val capturedAt: Long? = null,
    val endedAt: Long? = null,
    val failure: EventVideoFailure? = null
)
