/*
 * An immutable pairing snapshot; its defaults mean READY, with no code, expiry or error.
 */
package br.com.fenrenex.drive.remote

data class PairingState(
    val phase: PairingPhase = PairingPhase.READY,
    val code: String = "",
    val expiresAt: Long = 0,
    val error: String? = null,
    val vehicleId: String? = null
)
