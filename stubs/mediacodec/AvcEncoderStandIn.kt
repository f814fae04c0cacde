// A stand-in for the device's H.264 (AVC) MediaCodec encoder, used because the host has no codec:
// Robolectric's ShadowMediaCodec runs the asynchronous pipeline, copying each input into an
// output buffer (no compression); this shadow gives it buffers a camera frame fits in and marks a
// sync frame each second of presentation time, as the app's 1 s I-frame interval asks.
package standin.mediacodec

import android.media.MediaCodec
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class AvcEncoderStandIn : ShadowMediaCodec() {
    private var keyFrameUs: Long? = null

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val sync = size > 0 && keyFrameUs.let { it == null || presentationTimeUs - it >= 1_000_000L }
        if (sync) keyFrameUs = presentationTimeUs
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, if (sync) flags or MediaCodec.BUFFER_FLAG_KEY_FRAME else flags)
    }

    companion object {
        /** Registers the encoder's buffer sizes: up to a 640x480 I420 frame. */
        fun install() {
            val size = 640 * 480 * 3 / 2
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(size, size) { input, output -> output.put(input) })
        }
    }
}
