/*
 * Carries one recorded event's type, time and critical flag for scoring.
 */
package br.com.fenrenex.drive.scoring

data class DrivingScoreEvent(
    val id: String,
    val type: String,
    val timestamp: Long,
    val critical: Boolean = false,
)
