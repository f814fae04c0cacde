/*
 * Counts failed PIN entries and blocks further entries for one minute after five failures.
 */
package br.com.fenrenex.drive.dedicated

data class PinAttempts(val failures: Int = 0, val blockedUntilMs: Long = 0) {
    fun blocked(nowMs: Long): Boolean =
        blockedUntilMs > nowMs && blockedUntilMs - nowMs <= COOLDOWN_MS

    fun failed(nowMs: Long): PinAttempts =
        if (failures + 1 >= 5) {
            PinAttempts(blockedUntilMs = nowMs + COOLDOWN_MS)
        } else {
            PinAttempts(failures = failures + 1)
        }

    companion object {
        const val COOLDOWN_MS = 60_000L
    }
}
