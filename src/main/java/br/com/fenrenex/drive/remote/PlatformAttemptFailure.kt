package br.com.fenrenex.drive.remote

/**
 * Returned by PlatformQueue.markAttempt when a batch has hit its attempt limit.
 */
internal data class PlatformAttemptFailure(val failures: Int)
