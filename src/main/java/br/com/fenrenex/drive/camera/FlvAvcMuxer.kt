/*
 * Turns H.264 input into an FLV byte stream. start returns the file header and the AVC decoder
 * configuration tag, and each video call returns one tag whose NAL units are rewritten with 4-byte
 * length prefixes. Both share nalUnits for splitting and tagBytes for framing. The first video
 * timestamp becomes zero, and later ones rise by at least 1 ms.
 */
package br.com.fenrenex.drive.camera

import java.io.ByteArrayOutputStream

/**
 * Packages H.264 NAL units (Annex B start codes or 4-byte length prefixes) into FLV AVC video tags.
 * The parameter sets are written by [start]; FLV timestamps are monotonic milliseconds.
 */
internal class FlvAvcMuxer {
    private var originUs: Long? = null
    private var lastTimeMs = -1L

    fun start(spsBytes: ByteArray, ppsBytes: ByteArray): ByteArray {
        // The NAL type is the low 5 bits of the first byte, with 7 for SPS and 8 for PPS; single
        // throws unless exactly one unit matches.
        val sps = nalUnits(spsBytes).single { (it[0].toInt() and 0x1F) == 7 }
        val pps = nalUnits(ppsBytes).single { (it[0].toInt() and 0x1F) == 8 }
        require(sps.size in 4..0xFFFF && pps.size in 1..0xFFFF)
        val tag = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x17, 0x00, 0x00, 0x00, 0x00))
            // Configuration version 1 comes first, then profile, compatibility and level copied
            // from SPS bytes 1 to 3. 0xFF sets 4-byte NAL lengths and 0xE1 declares one SPS.
            write(byteArrayOf(1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()))
            write(sps.size shr 8); write(sps.size); write(sps)
            write(1); write(pps.size shr 8); write(pps.size); write(pps)
        }.toByteArray()
        // FLV header + PreviousTagSize0 + AVC sequence header tag.
        return byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'V'.code.toByte(), 1, 0x01, 0, 0, 0, 9, 0, 0, 0, 0) + tagBytes(tag, 0)
    }

    fun video(bytes: ByteArray, presentationTimeUs: Long, keyFrame: Boolean): ByteArray {
        val origin = originUs ?: presentationTimeUs.also { originUs = it }
        // For example, origin 5,000,000 µs and frame 5,033,000 µs give 33 ms; a repeated
        // millisecond becomes the last value plus 1.
        val timestamp = maxOf(lastTimeMs + 1, (presentationTimeUs - origin) / 1_000)
        require(timestamp in 0..0xFFFF_FFFFL)
        lastTimeMs = timestamp
        val payload = ByteArrayOutputStream().apply {
            // 0x17 marks a key frame with the AVC codec and 0x27 an inter frame. Then come packet
            // type 1 (NALU) and a zero composition time.
            write(if (keyFrame) 0x17 else 0x27); write(byteArrayOf(1, 0, 0, 0))
            nalUnits(bytes).forEach {
                write(it.size ushr 24); write(it.size ushr 16); write(it.size ushr 8); write(it.size); write(it)
            }
        }.toByteArray()
        return tagBytes(payload, timestamp)
    }

    private fun tagBytes(payload: ByteArray, timestampMs: Long): ByteArray {
        require(payload.size in 1..0xFFFFFF)
        val stream = ByteArrayOutputStream()
        stream.write(9) // video
        stream.write(payload.size ushr 16); stream.write(payload.size ushr 8); stream.write(payload.size)
        // FLV stores the lower 24 timestamp bits big-endian, then bits 24 to 31 as the extended
        // byte.
        stream.write((timestampMs ushr 16).toInt()); stream.write((timestampMs ushr 8).toInt())
        stream.write(timestampMs.toInt()); stream.write((timestampMs ushr 24).toInt())
        stream.write(byteArrayOf(0, 0, 0))
        stream.write(payload)
        // The trailing PreviousTagSize covers the 11-byte tag header plus the payload.
        val previous = payload.size + 11
        stream.write(previous ushr 24); stream.write(previous ushr 16); stream.write(previous ushr 8); stream.write(previous)
        return stream.toByteArray()
    }

    private fun nalUnits(bytes: ByteArray): List<ByteArray> {
        require(bytes.isNotEmpty())
        fun startPrefix(index: Int): Int = when {
            index + 3 <= bytes.size && bytes[index] == 0.toByte() && bytes[index + 1] == 0.toByte() && bytes[index + 2] == 1.toByte() -> 3
            index + 4 <= bytes.size && bytes[index] == 0.toByte() && bytes[index + 1] == 0.toByte() && bytes[index + 2] == 0.toByte() && bytes[index + 3] == 1.toByte() -> 4
            else -> 0
        }
        // Without a start code, input is either one bare NAL unit (types 1 to 23) or a run of
        // 4-byte big-endian length-prefixed units.
        if (startPrefix(0) == 0) {
            val nalType = bytes[0].toInt() and 0x1F
            if (nalType in 1..23) return listOf(bytes)
            val output = mutableListOf<ByteArray>()
            var offset = 0
            while (offset < bytes.size) {
                require(offset + 4 <= bytes.size)
                var length = 0L
                repeat(4) { length = (length shl 8) or (bytes[offset + it].toLong() and 0xFF) }
                require(length in 1..bytes.size - offset - 4)
                offset += 4
                output += bytes.copyOfRange(offset, offset + length.toInt())
                offset += length.toInt()
            }
            return output
        }
        val output = mutableListOf<ByteArray>()
        var begin = startPrefix(0)
        var index = begin
        while (index < bytes.size) {
            // Each start code closes the unit before it, so an empty unit between adjacent start
            // codes throws.
            val prefix = startPrefix(index)
            if (prefix > 0) {
                require(index > begin)
                output += bytes.copyOfRange(begin, index)
                index += prefix
                begin = index
            } else {
                index++
            }
        }
        require(begin < bytes.size)
        output += bytes.copyOfRange(begin, bytes.size)
        return output
    }
}
