/*
 * Writes a command to a stream and collects the reply character by character until the prompt,
 * polling with 15 ms coroutine delays. A deadline bounds each call, and cancellation is checked
 * before the write and on every pass. End of stream, a reply over 4096 characters and a timeout
 * all raise IOException with the constructor's messages.
 */
package br.com.fenrenex.drive.vehicle

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class ObdPromptTransport(
    private val input: InputStream,
    private val output: OutputStream,
    private val disconnectedMessage: String,
    private val invalidMessage: String,
    private val timeoutMessage: (String) -> String
) {
    suspend fun query(command: String, timeoutMs: Long = 3000): String {
        currentCoroutineContext().ensureActive()
        output.write("$command\r".toByteArray(Charsets.US_ASCII))
        output.flush()
        // The default of 3000 ms gives a 3-second window, counted from after the flush.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        val response = StringBuilder()
        while (System.nanoTime() < deadline) {
            currentCoroutineContext().ensureActive()
            // Reading only while available() reports buffered bytes keeps read() from blocking
            // past the deadline.
            while (input.available() > 0) {
                currentCoroutineContext().ensureActive()
                val read = input.read()
                if (read < 0) throw IOException(disconnectedMessage)
                val char = read.toChar()
                // '>' is the adapter's prompt marking the end of a response.
                if (char == '>') return response.toString()
                response.append(char)
                if (response.length > 4_096) throw IOException(invalidMessage)
            }
            delay(15)
        }
        throw IOException(timeoutMessage(command))
    }
}
