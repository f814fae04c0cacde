/*
 * Decodes hex text replies into numbers. value turns a single reply into a scaled reading, and
 * supportedPids turns 32-bit bitmaps into sets of PIDs. Both rely on payloads, which scans every
 * line for the header "41" plus the PID and collects the data bytes that follow it.
 */
package br.com.fenrenex.drive.vehicle

object ObdParser {
    fun value(pid: Int, response: String): Double? {
        // PID 0x0C takes two data bytes and every other PID takes one. The result is null when no
        // line holds enough bytes.
        val bytes = payload(pid, response, if (pid == 0x0C) 2 else 1)
            ?: return null
        return when (pid) {
            // For example, bytes 0x1A 0xF8 give (26*256+248)/4 = 1726.0.
            0x0C -> (bytes[0] * 256 + bytes[1]) / 4.0
            0x0D -> bytes[0].toDouble()
            // A byte of 0x5A (90) gives 50.0, and the offset lets the result go below zero.
            0x05 -> bytes[0] - 40.0
            // Maps 0..255 onto 0..100, so 0x80 gives about 50.2.
            0x2F -> bytes[0] * 100.0 / 255.0
            else -> null
        }
    }

    fun supportedPids(base: Int, response: String): Set<Int>? {
        // Every matching line is decoded, and the bits from all lines are merged into one set.
        val chunks = payloads(base, response, 4)
        if (chunks.isEmpty()) return null
        return buildList {
            for (bytes in chunks) {
                // The most significant bit of the 32-bit bitmap stands for base + 1.
                val bitmap = bytes.fold(0L) { value, byte -> (value shl 8) or byte.toLong() }
                (1..32).filter { bit ->
                    bitmap and (1L shl (32 - bit)) != 0L
                }.mapTo(this) { it + base }
            }
        }.toSet()
    }

    private fun payload(pid: Int, response: String, size: Int): List<Int>? {
        return payloads(pid, response, size).firstOrNull()
    }

    private fun payloads(pid: Int, response: String, size: Int): List<List<Int>> {
        // PID 0x0C becomes "0C", so the header is "410C".
        val requestedPid = pid.toString(16).padStart(2, '0').uppercase()
        val prefix = "41$requestedPid"
        val result = mutableListOf<List<Int>>()
        response.uppercase().split('\r', '\n', '>').forEach { rawLine ->
            val line = rawLine.replace("SEARCHING...", "").replace(" ", "").trim()
            // "SEARCHING..." is stripped first, then any line that still contains a non-hex
            // character is dropped.
            if (line.isEmpty() || line.any { it !in "0123456789ABCDEF" }) return@forEach
            val start = line.indexOf(prefix)
            // A line needs the 4-character header plus 2 hex characters per byte; shorter lines
            // are skipped rather than failing.
            if (start < 0 || line.length < start + 4 + size * 2) return@forEach
            result += List(size) { index ->
                val offset = start + 4 + index * 2
                line.substring(offset, offset + 2).toInt(16)
            }
        }
        return result
    }
}
