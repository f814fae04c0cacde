/*
 * Hashes six-digit maintenance PINs with salted PBKDF2-SHA256 and checks a PIN against the stored
 * string. create joins the algorithm tag, the iteration count, a Base64 salt and a Base64 hash
 * with colons. verify splits that record, checks each field and recomputes the hash with the same
 * salt.
 */
package br.com.fenrenex.drive.dedicated

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object MaintenancePin {
    fun valid(pin: String): Boolean = pin.length == 6 && pin.all { it in '0'..'9' }

    fun create(pin: String): String {
        require(valid(pin))
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return listOf(
            "pbkdf2-sha256",
            ITERATIONS.toString(),
            encode(salt),
            encode(derive(pin, salt)),
        ).joinToString(":")
    }

    fun verify(pin: String, stored: String): Boolean {
        // Rejects PINs that are not six digits and caps the stored length before any costly key
        // derivation.
        if (!valid(pin) || stored.length > 160) return false
        val parts = stored.split(':')
        if (parts.size != 4 || parts[0] != "pbkdf2-sha256" || parts[1] != ITERATIONS.toString()) {
            return false
        }
        val salt = runCatching { Base64.getDecoder().decode(parts[2]) }.getOrNull() ?: return false
        val expected = runCatching { Base64.getDecoder().decode(parts[3]) }.getOrNull() ?: return false
        // The sizes match a 16-byte salt and a 256-bit, 32-byte key, and the comparison takes
        // constant time.
        return salt.size == 16 && expected.size == 32 &&
            MessageDigest.isEqual(expected, derive(pin, salt))
    }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the PIN characters copied into the spec, even if derivation throws.
            spec.clearPassword()
        }
    }

    private const val ITERATIONS = 120_000
}
