/*
 * Checks an update feed and a downloaded APK against fixed rules, decides when a feed check is
 * due, and decides whether the vehicle counts as moving. parseFeed turns size-bounded UTF-8 bytes
 * into an UpdateRelease only if the key set, value types, ranges, patterns, signing digest and URL
 * all match. validateDownload then checks a file's length and SHA-256 against that release. encode
 * writes the exact key set parseFeed demands. The object holds no mutable state.
 */
package br.com.fenrenex.drive.updates

import br.com.fenrenex.drive.vehicle.SpeedSource
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object UpdatePolicy {
    const val FIXED_FEED_URL = "https://updates.example/updates/latest.json"
    const val PACKAGE_NAME = "br.com.fenrenex.drive"
    /**
     * Lowercase hex digest that parseFeed requires by default, compared exactly.
     */
    const val RELEASE_CERT = "32fe7b56f182b9ca13c13c5f016a771dc8fe404ddd33f294ec5465b7834c7455"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, i.e. six hours.
     */
    const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
    const val MAX_FEED_BYTES = 64 * 1024
    /**
     * 512 MiB = 536,870,912 bytes.
     */
    const val MAX_APK_BYTES = 512L * 1024L * 1024L

    /**
     * The whole string must be 64 lowercase hex characters, so uppercase digests fail.
     */
    private val digestPattern = Regex("[a-f0-9]{64}")
    /**
     * Three parts with no leading zeros and at most 8 digits each: "1.10.0" passes, "1.01.0"
     * fails.
     */
    private val versionPattern = Regex("(0|[1-9][0-9]{0,7})\\.(0|[1-9][0-9]{0,7})\\.(0|[1-9][0-9]{0,7})")
    private const val MOVEMENT_THRESHOLD_KMH = 2.0
    /**
     * Compared by set equality, so any extra or missing key rejects the feed.
     */
    private val keys = setOf(
        "schemaVersion", "packageName", "versionCode", "versionName", "minSdk",
        "apkUrl", "sizeBytes", "sha256", "signingCertSha256"
    )

    // A clock that went backwards also triggers a check.
    fun shouldCheck(lastCheck: Long?, now: Long, force: Boolean): Boolean =
        force || lastCheck == null || now < lastCheck || now - lastCheck >= CHECK_INTERVAL_MS

    /**
     * Null, NaN, infinite or unknown-source readings count as stationary; exactly 2.0 km/h is not
     * moving.
     */
    fun moving(speedKmh: Double?, source: SpeedSource): Boolean =
        source != SpeedSource.NONE && speedKmh?.takeIf { it.isFinite() }?.let { it > MOVEMENT_THRESHOLD_KMH } == true

    // Returns null when the feed is valid but not newer than the installed build.
    fun parseFeed(
        bytes: ByteArray,
        installedVersionCode: Long,
        deviceSdk: Int,
        expectedSigningCertSha256: String = RELEASE_CERT
    ): UpdateRelease? {
        try {
            // The size is bounded before decoding, so oversized input is never parsed.
            if (bytes.isEmpty() || bytes.size > MAX_FEED_BYTES) throw UpdateValidationException()
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            if (json.keys().asSequence().toSet() != keys) throw UpdateValidationException()
            if (integer(json, "schemaVersion") != 1L) throw UpdateValidationException()
            val versionName = string(json, "versionName")
            val packageName = string(json, "packageName")
            val versionCode = integer(json, "versionCode")
            val minSdk = integer(json, "minSdk")
            // The range is checked before toInt so that the later conversion cannot truncate.
            if (minSdk !in 1L..Int.MAX_VALUE.toLong()) throw UpdateValidationException()
            val release = UpdateRelease(
                packageName = packageName,
                versionCode = versionCode,
                versionName = versionName,
                minSdk = minSdk.toInt(),
                apkUrl = string(json, "apkUrl"),
                sizeBytes = integer(json, "sizeBytes"),
                sha256 = string(json, "sha256"),
                signingCertSha256 = string(json, "signingCertSha256")
            )
            // The URL must match the one built from versionName: for "1.2.3" only
            // ".../app-1.2.3-release.apk" passes.
            if (release.packageName != PACKAGE_NAME ||
                release.versionCode !in 1L..Int.MAX_VALUE.toLong() ||
                !versionPattern.matches(versionName) ||
                release.minSdk > deviceSdk ||
                release.sizeBytes !in 1L..MAX_APK_BYTES ||
                !digestPattern.matches(release.sha256) ||
                !digestPattern.matches(release.signingCertSha256) ||
                !release.signingCertSha256.equals(expectedSigningCertSha256, ignoreCase = false) ||
                release.apkUrl != "https://updates.example/downloads/app-$versionName-release.apk"
            ) throw UpdateValidationException()
            // Installed 42 with feed 42 gives null; feed 43 gives the release.
            return release.takeIf { it.versionCode > installedVersionCode }
        } catch (error: UpdateValidationException) {
            // Rethrown as is so that the generic catch below does not wrap it again.
            throw error
        } catch (error: Exception) {
            // JSON errors, missing keys and other failures all surface as the single validation
            // exception.
            throw UpdateValidationException()
        }
    }

    fun validateDownload(file: File, release: UpdateRelease) {
        // sizeBytes is rechecked here because the release passed in may not have come from
        // parseFeed.
        if (!file.isFile || file.length() != release.sizeBytes || release.sizeBytes !in 1L..MAX_APK_BYTES) {
            throw UpdateValidationException()
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks so a large APK is never held in memory whole.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // hex gives lowercase output, matching the case that digestPattern enforces.
        if (hex(digest.digest()) != release.sha256) throw UpdateValidationException()
    }

    fun encode(release: UpdateRelease): ByteArray = JSONObject().apply {
        put("schemaVersion", 1)
        put("packageName", release.packageName)
        put("versionCode", release.versionCode)
        put("versionName", release.versionName)
        put("minSdk", release.minSdk)
        put("apkUrl", release.apkUrl)
        put("sizeBytes", release.sizeBytes)
        put("sha256", release.sha256)
        put("signingCertSha256", release.signingCertSha256)
    }.toString().toByteArray(Charsets.UTF_8)

    /**
     * For a Byte, %02x gives its unsigned value, so -1 becomes "ff"; a 32-byte digest yields 64
     * characters.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it) }

    // Accepts only integral JSON numbers; doubles and strings are rejected.
    private fun integer(json: JSONObject, key: String): Long =
        when (val value = json.get(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw UpdateValidationException()
        }

    /**
     * Only real strings pass. Numbers and JSON null are rejected, not converted.
     */
    private fun string(json: JSONObject, key: String): String =
        (json.get(key) as? String) ?: throw UpdateValidationException()
}
