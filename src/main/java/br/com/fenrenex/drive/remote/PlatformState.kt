package br.com.fenrenex.drive.remote

/**
 * pendingCount counts queued entries of the current binding, otherPendingCount those of other
 * bindings. videoSessions maps a channel to its video session id.
 */
data class PlatformState(
    val status: String = "",
    val configured: Boolean = false,
    val connected: Boolean = false,
    val error: String? = null,
    val pendingCount: Int = 0,
    val otherPendingCount: Int = 0,
    val lastAckAt: Long? = null,
    val vehicleLabel: String? = null,
    val liveChannel: Int? = null,
    val liveUntil: Long? = null,
    val videoSessions: Map<Int, String> = emptyMap()
)
