package br.com.fenrenex.drive.camera

/**
 * Frame JPEG já codificado, com o instante da captura.
 */
data class CapturedFrame(
    val jpeg: ByteArray,
    val timestampMs: Long
)
