// A stand-in for the device's H.264 (AVC) MediaCodec encoder, used because the host has no codec:
// Robolectric's ShadowMediaCodec runs the asynchronous pipeline; this shadow encodes each I420
// input as one H.264 Baseline picture of I_PCM macroblocks (uncompressed samples, ITU-T H.264
// 7.3.5), an IDR picture each second of presentation time (the app's 1 s I-frame interval, marked
// as a sync frame) and I pictures between, and its output format carries the stream's SPS and PPS
// in csd-0 and csd-1 (Annex B, with start codes), as a device encoder's does. It also takes an
// input surface, as CameraX's recorder gives it (persistent surface, end of stream signalled), and
// lists itself in the codec list; no camera draws on that surface here, so such a stream is empty.
package standin.mediacodec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaCodec::class)
class AvcEncoderStandIn : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private var keyFrameUs: Long? = null
    private var frameNum = 0
    private var idrPictures = 0

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val sync = size > 0 && keyFrameUs.let { it == null || presentationTimeUs - it >= 1_000_000L }
        if (sync) keyFrameUs = presentationTimeUs
        var length = size
        if (size > 0) {
            // The picture replaces the frame in the input buffer; the pipeline copies it to the output.
            val buffer = getBuffer(true, index)
            val i420 = ByteArray(size) { buffer.get(offset + it) }
            val picture = picture(i420, sync)
            buffer.clear()
            buffer.position(offset)
            buffer.put(picture)
            length = picture.size
        }
        super.native_queueInputBuffer(index, offset, length, presentationTimeUs, if (sync) flags or MediaCodec.BUFFER_FLAG_KEY_FRAME else flags)
    }

    @Implementation
    protected fun native_setInputSurface(surface: Surface) = Unit

    /** The end of a surface's stream goes through an input buffer the surface left unused. */
    @Implementation
    protected fun signalEndOfInputStream() {
        @Suppress("UNCHECKED_CAST")
        val unused = ShadowMediaCodec::class.java.getDeclaredField("inputBuffersPendingQueuing").apply { isAccessible = true }.get(this) as List<Int>
        unused.firstOrNull()?.let { native_queueInputBuffer(it, 0, 0, System.nanoTime() / 1_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }
    }

    /** The output format change (callback event 1, CB_OUTPUT_FORMAT_CHANGE 4) gets the parameter sets. */
    @Implementation
    protected fun postEventFromNative(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (what == 1 && arg1 == 4) {
            @Suppress("UNCHECKED_CAST")
            (obj as MutableMap<String, Any>).apply {
                put("csd-0", ByteBuffer.wrap(sps()))
                put("csd-1", ByteBuffer.wrap(pps()))
            }
        }
        reflector(CodecReflector::class.java, codec).postEventFromNative(what, arg1, arg2, obj)
    }

    private val width get() = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
    private val height get() = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)

    private fun sps() = Bits().run {
        val columns = (width + 15) / 16
        val rows = (height + 15) / 16
        // Baseline (constrained), level 3.0, SPS 0, 4-bit frame_num, picture order type 2, one
        // reference frame, no frame_num gaps.
        u(8, 66); u(8, 0xC0); u(8, 30); ue(0); ue(0); ue(2); ue(1); u(1, 0)
        // Size in macroblocks, frames only, direct 8x8 inference.
        ue(columns - 1); ue(rows - 1); u(1, 1); u(1, 1)
        // Cropping to the frame size, in 2-sample units of 4:2:0; no VUI.
        val crop = columns * 16 != width || rows * 16 != height
        u(1, if (crop) 1 else 0)
        if (crop) { ue(0); ue((columns * 16 - width) / 2); ue(0); ue((rows * 16 - height) / 2) }
        u(1, 0)
        nal(0x67)
    }

    // PPS 0 of SPS 0: CAVLC, one slice group, one reference, no weighting, QP 26, deblocking
    // control present, no constrained intra, no redundant pictures.
    private fun pps() = Bits().run {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0)
        nal(0x68)
    }

    private fun picture(i420: ByteArray, idr: Boolean) = Bits().run {
        if (idr) frameNum = 0
        // One I slice from macroblock 0: slice type 7, PPS 0, frame_num, idr_pic_id.
        ue(0); ue(7); ue(0); u(4, frameNum)
        if (idr) ue(idrPictures++ % 2)
        // Reference marking (sliding window), QP delta 0, deblocking off.
        if (idr) { u(1, 0); u(1, 0) } else u(1, 0)
        se(0); ue(1)
        val chroma = width * height
        for (row in 0 until (height + 15) / 16) for (column in 0 until (width + 15) / 16) {
            // mb_type I_PCM, then aligned samples: 16x16 luma, 8x8 Cb, 8x8 Cr.
            ue(25); align()
            for (y in 0 until 16) for (x in 0 until 16) sample(i420, 0, width, height, column * 16 + x, row * 16 + y)
            for (plane in 0..1) for (y in 0 until 8) for (x in 0 until 8) {
                sample(i420, chroma + plane * chroma / 4, width / 2, height / 2, column * 8 + x, row * 8 + y)
            }
        }
        frameNum = (frameNum + 1) % 16
        nal(if (idr) 0x65 else 0x41)
    }

    // Samples past the frame edge repeat the edge; 0 becomes 1, which keeps start codes out of the samples.
    private fun Bits.sample(i420: ByteArray, plane: Int, planeWidth: Int, planeHeight: Int, x: Int, y: Int) =
        u(8, maxOf(1, i420[plane + minOf(y, planeHeight - 1) * planeWidth + minOf(x, planeWidth - 1)].toInt() and 0xFF))

    /** RBSP bits (fixed-length and Exp-Golomb codes) closed into an Annex B NAL unit. */
    private class Bits {
        private val rbsp = ByteArrayOutputStream()
        private var byte = 0
        private var count = 0

        fun u(bits: Int, value: Int) {
            for (shift in bits - 1 downTo 0) {
                byte = (byte shl 1) or ((value ushr shift) and 1)
                if (++count == 8) { rbsp.write(byte); byte = 0; count = 0 }
            }
        }

        fun ue(value: Int) {
            val bits = 32 - Integer.numberOfLeadingZeros(value + 1)
            u(bits - 1, 0)
            u(bits, value + 1)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun align() { while (count != 0) u(1, 0) }

        /** rbsp_trailing_bits, start code, header, and emulation prevention bytes after two zeros. */
        fun nal(header: Int): ByteArray {
            u(1, 1)
            align()
            val out = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, header.toByte())) }
            var zeros = 0
            for (value in rbsp.toByteArray().map { it.toInt() and 0xFF }) {
                if (zeros >= 2 && value <= 3) { out.write(3); zeros = 0 }
                out.write(value)
                zeros = if (value == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
    }

    @ForType(MediaCodec::class)
    private interface CodecReflector {
        @Direct
        fun postEventFromNative(what: Int, arg1: Int, arg2: Int, obj: Any?)
    }

    companion object {
        /** Registers the encoder's buffer sizes (up to a 640x480 I420 frame, and its picture) and lists it. */
        fun install() {
            val size = 640 * 480 * 3 / 2
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(size * 2, size * 2) { input, output -> output.put(input) })
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                .setIsEncoder(true)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    level = MediaCodecInfo.CodecProfileLevel.AVCLevel31
                }))
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.standin.avc.encoder").setIsEncoder(true).setCapabilities(capabilities).build())
        }

        /** A persistent input surface, as the platform hands one out for an encoder to take. */
        @JvmStatic
        @Implementation
        fun createPersistentInputSurface(): Surface =
            Class.forName("android.media.MediaCodec\$PersistentSurface").getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Surface
    }
}
