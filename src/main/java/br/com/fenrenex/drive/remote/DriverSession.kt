/*
 * Describes a driver session, checks its fields and time window, and exports only its two ids as
 * JSON.
 */
package br.com.fenrenex.drive.remote

import org.json.JSONObject

data class DriverSession(
    val sessionId: String,
    val driverProfileId: String,
    val name: String,
    val startedAt: Long,
    val expiresAt: Long
) {
    fun validAt(timestamp: Long): Boolean {
        // Start may precede startedAt by 30 s: startedAt 100000 accepts 70000; expiresAt is
        // exclusive.
        val skewMs = 30_000L
        return PlatformPolicy.validId(sessionId) &&
            driverProfileId.isNotBlank() &&
            name.isNotBlank() &&
            startedAt > 0 &&
            expiresAt > startedAt &&
            timestamp >= startedAt - skewMs &&
            timestamp < expiresAt
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("sessionId", sessionId)
        .put("driverProfileId", driverProfileId)
}
