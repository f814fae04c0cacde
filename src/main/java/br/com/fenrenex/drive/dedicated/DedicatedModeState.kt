/*
 * Bundles the dedicated mode, its setup flags and an optional problem into one immutable value.
 */
package br.com.fenrenex.drive.dedicated

data class DedicatedModeState(
    val mode: DedicatedMode = DedicatedMode.OFF,
    val deviceOwner: Boolean = false,
    val pinConfigured: Boolean = false,
    val homeAssigned: Boolean = false,
    val automaticEntryPending: Boolean = false,
    val initialSetupRequested: Boolean = false,
    val problem: DedicatedModeProblem? = null,
) {
    /**
     * True for PINNED and LOCKED, and false only for OFF.
     */
    val isActive: Boolean get() = mode != DedicatedMode.OFF
}
