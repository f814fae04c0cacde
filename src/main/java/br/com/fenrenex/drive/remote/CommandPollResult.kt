package br.com.fenrenex.drive.remote

/**
 * ok is false for a failed or stale poll; bindingId is the binding the commands were fetched for.
 */
data class CommandPollResult(
    val ok: Boolean,
    val bindingId: String,
    val commands: List<PlatformCommand> = emptyList()
)
