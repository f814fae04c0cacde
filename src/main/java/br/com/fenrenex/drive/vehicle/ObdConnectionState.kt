/*
 * Immutable snapshot of OBD connection phase, adapter name and address, status text.
 */
package br.com.fenrenex.drive.vehicle

data class ObdConnectionState(
    val phase: ObdConnectionPhase = ObdConnectionPhase.DISCONNECTED,
    val adapterName: String? = null,
    val adapterAddress: String? = null,
    val status: String = "",
)
