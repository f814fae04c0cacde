/*
 * Tracks one adapter search as a state machine. start moves IDLE to STARTING, then started or
 * startRejected settle it, and found merges results while SCANNING until the deadline. stop and
 * finished wind the search down through DRAINING. Each start, bluetoothOff and close raises
 * generation, so isActive and drainTimedOut ignore callers holding an older value. Once CLOSED,
 * nothing returns to IDLE, so start always fails.
 */
package br.com.fenrenex.drive.vehicle

class ObdSearchSession {
    var generation = 0L
        private set
    var adapters: List<ObdAdapter> = emptyList()
        private set
    var phase = ObdSearchPhase.IDLE
        private set
    val searching: Boolean get() = phase == ObdSearchPhase.STARTING || phase == ObdSearchPhase.SCANNING

    var completed = false
        private set
    private var deadlineMs = 0L

    fun start(nowMs: Long): Boolean {
        if (phase != ObdSearchPhase.IDLE) return false
        generation += 1
        // Keeps paired adapters across searches and drops those that were only seen by earlier
        // scans.
        adapters = adapters.filter { it.paired }
        phase = ObdSearchPhase.STARTING
        completed = false
        deadlineMs = nowMs + SEARCH_TIMEOUT_MS
        return true
    }

    fun started() {
        if (phase == ObdSearchPhase.STARTING) phase = ObdSearchPhase.SCANNING
    }

    fun startRejected() {
        if (phase == ObdSearchPhase.STARTING) phase = ObdSearchPhase.IDLE
    }

    fun isActive(generation: Long): Boolean = searching && this.generation == generation

    fun found(adapter: ObdAdapter, nowMs: Long): Boolean {
        if (phase != ObdSearchPhase.SCANNING) return false
        // A result at or after the deadline ends the search instead of being added.
        if (nowMs >= deadlineMs) {
            stop()
            return false
        }
        val index = adapters.indexOfFirst { it.address == adapter.address }
        adapters = adapters.toMutableList().also { list ->
            if (index < 0) {
                list.add(adapter)
            } else {
                // The same address replaces the entry but keeps the old name when the new one is
                // null.
                list[index] = adapter.copy(name = adapter.name ?: list[index].name)
            }
        }
        return true
    }

    fun paired(devices: List<ObdAdapter>) {
        val pairedByAddress = devices.associateBy { it.address }
        val merged = adapters.mapNotNull { adapter ->
            if (adapter.paired) pairedByAddress[adapter.address] else pairedByAddress[adapter.address] ?: adapter
        }.toMutableList()
        val known = merged.map { it.address }.toSet()
        merged.addAll(
            pairedByAddress.values
                .filter { it.address !in known }
                .sortedWith(compareBy<ObdAdapter> { it.name?.lowercase().orEmpty() }.thenBy { it.address }),
        )
        adapters = merged
    }

    fun stop() {
        if (!searching) return
        completed = true
        phase = ObdSearchPhase.DRAINING
    }

    fun finished() {
        // RECOVERY_REQUIRED also returns to IDLE once finished is called.
        if (phase in setOf(ObdSearchPhase.SCANNING, ObdSearchPhase.DRAINING, ObdSearchPhase.RECOVERY_REQUIRED)) {
            completed = true
            phase = ObdSearchPhase.IDLE
        }
    }

    fun drainTimedOut(generation: Long) {
        if (phase == ObdSearchPhase.DRAINING && this.generation == generation) {
            phase = ObdSearchPhase.RECOVERY_REQUIRED
        }
    }

    fun bluetoothOff() {
        if (phase == ObdSearchPhase.CLOSED) return
        generation += 1
        adapters = emptyList()
        completed = false
        phase = ObdSearchPhase.IDLE
    }

    fun clear() {
        stop()
        adapters = emptyList()
    }

    fun close() {
        generation += 1
        adapters = emptyList()
        phase = ObdSearchPhase.CLOSED
    }

    companion object {
        const val DRAIN_TIMEOUT_MS = 5_000L
        const val SEARCH_TIMEOUT_MS = 15_000L
    }
}
