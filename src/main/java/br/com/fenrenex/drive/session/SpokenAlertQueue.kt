/*
 * Keeps one spoken alert active at a time: enqueue deduplicates and holds up to four pending
 * alerts, next promotes the highest-priority one, and completed frees the slot. Pending alerts
 * expire lazily on enqueue and next; timedOut only reports a stuck active id, leaving completed or
 * clear to release it.
 */
package br.com.fenrenex.drive.session

class SpokenAlertQueue {
    private val pending = mutableListOf<SpokenAlert>()
    private val recentIds = linkedSetOf<String>()
    private var active: SpokenAlert? = null
    private var activeSinceMs = 0L

    @Synchronized
    fun enqueue(id: String, text: String, priority: SpokenAlertPriority, nowMs: Long): SpokenAlertEnqueueResult {
        expirePending(nowMs)
        if (id.isBlank() || text.isBlank()) return SpokenAlertEnqueueResult.INVALID
        if (id == active?.id) return SpokenAlertEnqueueResult.DUPLICATE
        if (pending.any { it.id == id }) return SpokenAlertEnqueueResult.DUPLICATE
        // The id stays recorded even if the alert is then dropped, so resubmitting it returns
        // DUPLICATE; only the 64 newest ids are kept.
        if (!recentIds.add(id)) return SpokenAlertEnqueueResult.DUPLICATE
        while (recentIds.size > MAX_RECENT_IDS) recentIds.remove(recentIds.first())
        val alert = SpokenAlert(id, text, priority, nowMs)
        if (pending.size < MAX_PENDING) {
            pending += alert
            return SpokenAlertEnqueueResult.QUEUED
        }
        // When full, the first pending alert of lower priority makes room for the new one.
        val index = pending.indexOfFirst { it.priority < priority }
        // Enum order makes DRIVER outrank DRIVING; e.g. four DRIVING pending plus a new DRIVING
        // gives DROPPED_FULL, while a new DRIVER evicts the oldest DRIVING.
        if (index == -1) return SpokenAlertEnqueueResult.DROPPED_FULL
        pending.removeAt(index); pending += alert
        return SpokenAlertEnqueueResult.REPLACED_DRIVING
    }

    @Synchronized
    fun next(nowMs: Long): SpokenAlert? {
        expirePending(nowMs)
        if (active != null || pending.isEmpty()) return null
        val priority = pending.maxOf { it.priority }
        // Pending is in arrival order, so ties go to the oldest alert.
        val index = pending.indexOfFirst { it.priority == priority }
        return pending.removeAt(index).also { active = it; activeSinceMs = nowMs }
    }

    @Synchronized fun completed(id: String): Boolean {
        if (active?.id != id) return false
        active = null; return true
    }

    @Synchronized fun timedOut(nowMs: Long): String? =
        active?.id?.takeIf { nowMs - activeSinceMs >= ACTIVE_TIMEOUT_MS }

    @Synchronized fun clear() { pending.clear(); active = null }
    private fun expirePending(nowMs: Long) {
        pending.removeAll { nowMs - it.enqueuedAtMs >= PENDING_TTL_MS }
    }

    companion object {
        const val MAX_PENDING = 4
        const val MAX_RECENT_IDS = 64
        const val PENDING_TTL_MS = 15_000L
        const val ACTIVE_TIMEOUT_MS = 20_000L
    }
}
