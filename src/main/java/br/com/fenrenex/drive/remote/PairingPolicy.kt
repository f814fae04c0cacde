/*
 * Makes pairing tokens and their SHA-256 hashes, checks the shape of tokens, codes, vehicle ids
 * and expiry times, builds the portal link for a code, and decides when a pairing result may be
 * applied.
 */
package br.com.fenrenex.drive.remote

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

object PairingPolicy {
    const val MAX_SESSION_MILLIS: Long = 10 * 60_000L

    /**
     * 32 random bytes encode to exactly 43 unpadded URL-safe characters, which is the length
     * validToken accepts.
     */
    fun newToken(): String = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    fun tokenHash(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

    fun validToken(token: String) = token.matches(Regex("[A-Za-z0-9_-]{43}"))

    fun validCode(code: String) = code.matches(Regex("[0-9]{8}"))

    fun validVehicleId(value: String) = value.length in 1..128

    fun portalUrl(code: String): String {
        require(validCode(code))
        return "https://vehicle-portal.example/meu-veiculo/devices/android?pairing=$code"
    }

    /**
     * Expects an ISO-8601 instant; other text throws.
     */
    fun expiration(value: String): Long = Instant.parse(value).toEpochMilli()

    /**
     * Every condition must hold, including the returned IMEI matching the expected one.
     */
    fun mayApply(
        activeSession: Boolean,
        expectedImei: String,
        returnedImei: String,
        configured: Boolean,
        journeyActive: Boolean,
        expiresAt: Long,
        now: Long
    ): Boolean = activeSession &&
        expectedImei == returnedImei &&
        PlatformPolicy.validImei(returnedImei) &&
        !configured &&
        !journeyActive &&
        expiresAt > now

    /**
     * Allows 30 s of slack: with a ten-minute session, now + 630000 passes and now + 630001 fails.
     */
    fun validExpiration(expiresAt: Long, now: Long) =
        expiresAt > now && expiresAt - now <= MAX_SESSION_MILLIS + 30_000L
}
