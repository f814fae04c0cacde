/*
 * Spoken alert entry whose data-class equality includes enqueue time.
 */
package br.com.fenrenex.drive.session

data class SpokenAlert(
    val id: String,
    val text: String,
    val priority: SpokenAlertPriority,
    val enqueuedAtMs: Long,
)
