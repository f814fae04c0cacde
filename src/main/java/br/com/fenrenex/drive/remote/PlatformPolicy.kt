package br.com.fenrenex.drive.remote

import java.net.URL
import java.util.Locale
import java.util.UUID

object PlatformPolicy {
    const val MAX_LIVE_SECONDS = 120
    const val MAX_LIVE_BYTES = 256 * 1024
    const val MAX_MEDIA_BYTES = 50L * 1024L * 1024L
    // Queue entries sent per request.
    const val BATCH_LIMIT = 10

    // API hosts accepted over HTTPS; a debug build may also use local
    // development hosts over HTTP.
    private val apiHosts = setOf("api.vendor.example", "api-stage.vendor.example", "api-stage.tracker.example")

    /**
     * URL parse errors and toURI syntax errors both become false. toURI rejects some strings that
     * URL alone lets through.
     */
    fun validBaseUrl(value: String, localDebugAllowed: Boolean): Boolean = runCatching {
        val url = URL(value)
        url.toURI()
        // getHost keeps the brackets on IPv6 literals, hence "[::1]". Local hosts are matched
        // case-sensitively.
        val local = url.host in setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]")
        url.userInfo == null && url.query == null && url.ref == null &&
            url.path in setOf("", "/") &&
            ((url.protocol == "https" && url.host.lowercase(Locale.ROOT) in apiHosts &&
                url.port in setOf(-1, 443)) ||
                (localDebugAllowed && local && url.protocol == "http" && url.port in -1..65535))
    }.getOrDefault(false)

    // the upload goes to an R2 presigned host, or to a local one under the
    // debug toggle. The query carries the signature and is not checked.
    fun validSignedUpload(value: String, localDebugAllowed: Boolean): Boolean = runCatching {
        val url = URL(value)
        url.toURI()
        val local = url.host in setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]")
        url.userInfo == null && url.ref == null && url.port in -1..65535 &&
            ((url.protocol == "https" && url.host.endsWith(".r2.cloudflarestorage.com") &&
                url.port in setOf(-1, 443)) ||
                (localDebugAllowed && local && url.protocol == "http"))
    }.getOrDefault(false)

    // The lease ends at the command's expiry or after durationSeconds,
    // whichever comes first; a past expiry or a duration outside
    // 1..MAX_LIVE_SECONDS gives null.
    fun leaseEnd(now: Long, expiresAt: Long, durationSeconds: Int): Long? =
        if (expiresAt <= now || durationSeconds !in 1..MAX_LIVE_SECONDS) null
        else minOf(expiresAt, now + durationSeconds * 1_000L)

    fun validImei(value: String) = value.matches(Regex("[0-9]{15}"))
    fun validId(value: String) = runCatching {
        // UUID.fromString accepts short groups such as "1-2-3-4-5". Comparing with toString keeps
        // only the canonical form, in any letter case.
        UUID.fromString(value).toString() == value.lowercase(Locale.ROOT)
    }.getOrDefault(false)

    fun bindingId(url: String, imei: String, token: String): String {
        val credential = digest(token)
        // The NUL separators keep fields from running together, so "ab"+"c" and "a"+"bc" give
        // different ids.
        return digest("$url\u0000$imei\u0000$credential")
    }

    private fun digest(value: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // Takes UTF-8 bytes and returns 64 lowercase hex characters, two per byte.
        return digest.digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
