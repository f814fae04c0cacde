/*
 * Holds an immutable snapshot of discovery status: availability flags, search progress, the
 * address being paired, the adapters found and an optional error. With no arguments it describes
 * an idle, unpermitted start.
 */
package br.com.fenrenex.drive.vehicle

data class ObdDiscoveryState(
    val supported: Boolean = true,
    val permitted: Boolean = false,
    val enabled: Boolean = false,
    val locationEnabled: Boolean = true,
    val searching: Boolean = false,
    val searchCompleted: Boolean = false,
    val searchPhase: ObdSearchPhase = ObdSearchPhase.IDLE,
    val pairingAddress: String? = null,
    val adapters: List<ObdAdapter> = emptyList(),
    val error: ObdDiscoveryError? = null
)
