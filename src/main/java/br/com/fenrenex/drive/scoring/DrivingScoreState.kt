/*
 * Holds a score that defaults to null, an event count and storage availability.
 */
package br.com.fenrenex.drive.scoring

data class DrivingScoreState(
    val score: Int? = null,
    val totalEvents: Int = 0,
    val storageAvailable: Boolean = true,
)
