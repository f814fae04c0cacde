package br.com.fenrenex.drive.remote

/**
 * session and score come first: the UI hides both with copy(null, null).
 */
data class DriverIdentityState(
    val session: DriverSession? = null,
    val score: Int? = null,
    val totalEvents: Int = 0,
    val refreshedAt: Long? = null,
    val challengeId: String? = null,
    val driverName: String? = null,
    val challengeExpiresAt: Long? = null,
    val busy: Boolean = false,
    val error: String? = null
)
