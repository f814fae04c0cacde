// A stand-in for an ELM327 OBD-II Bluetooth adapter and the car behind it, used because no such adapter can be had here.
package elm327

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Answers the AT set-up commands and mode-01 requests (supported-PID bitmaps, speed 0D, rpm 0C,
 * coolant 05, fuel 2F) from the values it is given; a null value is a PID the car does not support.
 * Each answer ends with the `>` prompt, as the adapter's does.
 */
class Elm327Adapter(
    private val speedKmh: Int? = null,
    private val rpm: Double? = null,
    private val coolantC: Int? = null,
    private val fuelPercent: Double? = null,
) {
    private var echo = true
    private var linefeeds = true
    private var headers = false

    /** Serves commands read from [commands] on a daemon thread until the stream ends. */
    fun serve(commands: InputStream, answers: OutputStream): Thread = Thread {
        try {
            val line = StringBuilder()
            while (true) {
                val read = commands.read()
                if (read < 0) return@Thread
                if (read.toChar() != '\r') { line.append(read.toChar()); continue }
                val command = line.toString().trim().uppercase().replace(" ", "")
                line.clear()
                val eol = if (linefeeds) "\r\n" else "\r"
                val body = answer(command).joinToString(eol)
                answers.write(((if (echo) "$command\r" else "") + body + eol + eol + ">").toByteArray(Charsets.US_ASCII))
                answers.flush()
            }
        } catch (_: IOException) {
            // The socket's streams were closed.
        }
    }.apply { isDaemon = true; start() }

    private fun answer(command: String): List<String> = when {
        command == "ATZ" -> { echo = true; linefeeds = true; headers = false; listOf("", "ELM327 v1.5") }
        command.matches(Regex("ATE[01]")) -> { echo = command.last() == '1'; listOf("OK") }
        command.matches(Regex("ATL[01]")) -> { linefeeds = command.last() == '1'; listOf("OK") }
        command.matches(Regex("ATH[01]")) -> { headers = command.last() == '1'; listOf("OK") }
        command.matches(Regex("ATSP[0-9A-C]")) -> listOf("OK")
        command.matches(Regex("01[0-9A-F]{2}")) -> command.substring(2).toInt(16).let { pid -> listOf(mode01(pid)?.let { frame(pid, it) } ?: "NO DATA") }
        else -> listOf("?")
    }

    private fun values(): Map<Int, List<Int>> = buildMap {
        speedKmh?.let { put(0x0D, listOf(it.coerceIn(0, 255))) }
        rpm?.let { val quarters = (it * 4).toInt().coerceIn(0, 65_535); put(0x0C, listOf(quarters shr 8, quarters and 0xFF)) }
        coolantC?.let { put(0x05, listOf((it + 40).coerceIn(0, 255))) }
        fuelPercent?.let { put(0x2F, listOf(Math.round(it * 255 / 100).toInt().coerceIn(0, 255))) }
    }

    private fun mode01(pid: Int): List<Int>? {
        val values = values()
        if (pid % 0x20 != 0) return values[pid]
        // A bitmap is answered for 00 and for any range the car has PIDs above; its most
        // significant bit stands for pid + 1, its last bit for the next bitmap.
        if (pid > 0 && values.keys.none { it > pid }) return null
        val supported = values.keys.filter { it in pid + 1..pid + 0x20 } + listOfNotNull((pid + 0x20).takeIf { next -> values.keys.any { it > next } })
        val bitmap = supported.fold(0L) { bits, it -> bits or (1L shl (pid + 0x20 - it)) }
        return (3 downTo 0).map { ((bitmap shr (it * 8)) and 0xFF).toInt() }
    }

    private fun frame(pid: Int, data: List<Int>): String {
        val bytes = (listOf(0x41, pid) + data).joinToString(" ") { "%02X".format(it) }
        return if (headers) "7E8 %02X %s".format(data.size + 2, bytes) else bytes
    }
}
