/*
 * Immutable snapshot of an OBD link: connection state and status text, plus optional gauges where
 * null means no value has been read.
 */
package br.com.fenrenex.drive.vehicle

data class ObdReading(
    val connected: Boolean = false,
    val phase: ObdConnectionPhase = ObdConnectionPhase.DISCONNECTED,
    val status: String = "",
    val speedKmh: Double? = null,
    val speedUpdatedMs: Long = 0L,
    val rpm: Double? = null,
    val fuelPercent: Double? = null,
    val coolantC: Double? = null,
)
