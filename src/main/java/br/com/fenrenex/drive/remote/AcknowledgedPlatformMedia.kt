package br.com.fenrenex.drive.remote

/**
 * A media_receipts row: an uploaded local file kept until it is pruned.
 */
internal data class AcknowledgedPlatformMedia(
    val key: String,
    val path: String,
    val bytes: Long,
    val modifiedAt: Long,
    val contentType: String,
    val capturedAt: Long
)
