package br.com.fenrenex.drive.remote

/**
 * All fields are val, so raise attempts through copy() rather than in place.
 */
data class PendingPlatformItem(val key: String, val kind: String, val body: String, val attempts: Int) {
    // The queue key is "$kind:$id"; the id is what the platform acknowledges.
    val id: String get() = key.substringAfter(':')
}
