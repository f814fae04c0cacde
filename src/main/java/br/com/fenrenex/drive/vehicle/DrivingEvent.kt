/*
 * Record of one detected driving event, with peak value and speed.
 */
package br.com.fenrenex.drive.vehicle

data class DrivingEvent(
    val id: String,
    val timestamp: Long,
    val type: DrivingEventType,
    val peakG: Double,
    val speedKmh: Double,
)
