/*
 * Holds one platform command; only publisherSessionId may be omitted, and it then defaults to
 * null.
 */
package br.com.fenrenex.drive.remote

data class PlatformCommand(
    val id: String, val type: String, val channel: Int, val durationSeconds: Int,
    val expiresAt: Long, val bindingId: String, val publisherSessionId: String? = null
)
