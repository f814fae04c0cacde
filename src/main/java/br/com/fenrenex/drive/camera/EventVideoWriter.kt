/*
 * Takes encoded H.264 output from H264VideoEncoder through its listener callbacks and writes it
 * into an MP4 muxer on the reserved ".part" file. onFormat must arrive before the first kept
 * frame, because onFrame requires the muxer it creates. Errors reported by the encoder are kept in
 * a volatile field and read only by finish. finish closes the encoder, waits for it, stops and
 * releases the muxer, and then hands the file to EventVideoFiles.complete or returns a failure.
 */
package br.com.fenrenex.drive.camera

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventVideoWriter(
    private val budget: EvidenceStore.VideoBudget,
    val channel: Int
) : H264VideoEncoder.Listener {
    /**
     * The finished name is the reserved file's name with ".part" replaced by ".mp4", in the same
     * folder.
     */
    val file = File(budget.file.parentFile, budget.file.name.removeSuffix(".part") + ".mp4")
    val encoder = H264VideoEncoder(this, 10, 600_000)
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var samples = 0
    private var bytes = 0L
    private var firstPresentationUs: Long? = null
    private var startedAt: Long? = null
    private var endedAt: Long? = null
    @Volatile
    private var error: Exception? = null

    override fun onFormat(format: H264VideoEncoder.Format) {
        // The muxer accepts only one format; a second format callback throws instead of adding a
        // track to a muxer that has already started.
        check(muxer == null) { "EVENT_VIDEO_FORMAT_CHANGED" }
        val output = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, format.width, format.height)
        output.setByteBuffer("csd-0", ByteBuffer.wrap(format.sps))
        output.setByteBuffer("csd-1", ByteBuffer.wrap(format.pps))
        val created = MediaMuxer(budget.file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        track = created.addTrack(output)
        created.start()
        muxer = created
    }

    override fun onFrame(frame: H264VideoEncoder.Frame) {
        // Frames before the first key frame are dropped, so the file starts at a decodable frame.
        if (firstPresentationUs == null && !frame.keyFrame) return
        val activeMuxer = checkNotNull(muxer)
        // The budget is checked before writing, so an oversized sample is never written; an event
        // budget of 8 MiB minus the 2 MiB margin allows 6 MiB.
        check(bytes + frame.bytes.size <= budget.fileSizeLimit) { "EVENT_VIDEO_SIZE_LIMIT" }
        if (firstPresentationUs == null) {
            firstPresentationUs = frame.presentationTimeUs
            startedAt = System.currentTimeMillis()
        }
        val info = MediaCodec.BufferInfo().apply {
            set(
                0,
                frame.bytes.size,
                frame.presentationTimeUs - checkNotNull(firstPresentationUs),
                if (frame.keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            )
        }
        activeMuxer.writeSampleData(track, ByteBuffer.wrap(frame.bytes), info)
        samples += 1
        bytes += frame.bytes.size
        endedAt = System.currentTimeMillis()
    }

    override fun onError(error: Exception) {
        this.error = error
    }

    suspend fun finish(interrupted: Boolean): EventVideoResult = withContext(Dispatchers.IO) {
        encoder.close()
        if (!encoder.awaitClosed(3_000L)) return@withContext EventVideoResult(channel, failure = EventVideoFailure.ENCODER_FAILED)
        var complete = false
        try {
            // The muxer is stopped only with at least two samples; with zero or one, complete
            // stays false and the result is a failure.
            if (samples > 1) {
                muxer?.stop()
                complete = true
            }
        } catch (_: Exception) {
            error = IllegalStateException("EVENT_VIDEO_FINALIZE_FAILED")
        } finally {
            try {
                muxer?.release()
            } catch (_: Exception) {
                error = IllegalStateException("EVENT_VIDEO_RELEASE_FAILED")
            }
            muxer = null
        }
        // Any failed condition gives a failure result, and INTERRUPTED takes precedence over
        // ENCODER_FAILED.
        if (interrupted || error != null || !complete || startedAt == null || endedAt == null) {
            return@withContext EventVideoResult(
                channel,
                failure = if (interrupted) EventVideoFailure.INTERRUPTED else EventVideoFailure.ENCODER_FAILED
            )
        }
        try {
            EventVideoFiles.complete(budget.file, file, checkNotNull(startedAt), checkNotNull(endedAt))
            EventVideoResult(channel, file, checkNotNull(startedAt), checkNotNull(endedAt))
        } catch (_: Exception) {
            EventVideoResult(channel, failure = EventVideoFailure.ENCODER_FAILED)
        }
    }
}
