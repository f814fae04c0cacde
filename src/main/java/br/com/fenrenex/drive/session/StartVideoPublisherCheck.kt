/*
 * Stops a channel's video publisher if it still belongs to the given session, and reports failure
 * only when the platform binding equals the one captured at construction.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.remote.PlatformCommand

internal class StartVideoPublisherCheck(
    private val service: DriveService,
    private val command: PlatformCommand,
    private val sessionId: String,
    private val binding: String
) {
    operator fun invoke() {
        val current = service.videoPublishers[command.channel]?.publisher
        if (current?.sessionId == sessionId) {
            service.stopVideo(command.channel, sessionId)
            if (service.platform.bindingId == binding) DriveSession.fail(service.getString(R.string.remote_video_unavailable))
        }
    }
}
