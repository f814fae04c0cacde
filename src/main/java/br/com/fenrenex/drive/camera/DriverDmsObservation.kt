package br.com.fenrenex.drive.camera

/**
 * Observação DMS com estado e alertas de celular e distração.
 */
data class DriverDmsObservation(
    val timestampMs: Long = 0L,
    val status: DriverDmsStatus = DriverDmsStatus.UNCALIBRATED,
    val phoneCandidate: Boolean = false,
    val phoneUseConfirmed: Boolean = false,
    val phoneHeldForMs: Long = 0L,
    val phoneAlert: Boolean = false,
    val distractionConfirmed: Boolean = false,
    val distractedForMs: Long = 0L,
    val distractionAlert: Boolean = false
)
