/*
 * Sends a pairing or command request as JSON over HttpURLConnection on the IO dispatcher and
 * parses a size-bounded JSON reply. Base URL and path are checked before connecting, non-2xx
 * statuses become PairingHttpFailure, and once opened the connection is always disconnected.
 */
package br.com.fenrenex.drive.remote

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class PairingHttpTransport(private val apiUrl: String) : PairingTransport {
    override suspend fun request(
        method: String,
        path: String,
        token: String?,
        payload: JSONObject?
    ): JSONObject = withContext(Dispatchers.IO) {
        require(PlatformPolicy.validBaseUrl(apiUrl, false))
        // Accepts the pairing path, pairing/ followed by an id passing validId, or commands for a
        // 15-digit id.
        require(
            path == "/android-tracker/pairing" ||
                PlatformPolicy.validId(path.removePrefix("/android-tracker/pairing/")) ||
                Regex("/android-tracker/[0-9]{15}/commands").matches(path)
        )
        val connection = URL(apiUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx reply falls into the non-2xx failure.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            // Checks cancellation before any bytes are sent.
            currentCoroutineContext().ensureActive()
            payload?.let {
                val bytes = it.toString().toByteArray()
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw PairingHttpFailure(status)
            // Rejects declared bodies over 16384 bytes; -1 for an unknown length passes and the
            // read loop enforces the limit.
            require(connection.contentLengthLong <= 16_384)
            val started = System.nanoTime()
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(1024)
            connection.inputStream.use { input ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // Total read time is capped at 20 s, checked between chunks.
                    check(System.nanoTime() - started < 20_000_000_000L)
                    val read = input.read(chunk)
                    if (read < 0) break
                    // E.g. 16000 bytes read plus a 1024-byte chunk exceeds 16384 and throws.
                    require(output.size() + read <= 16_384)
                    output.write(chunk, 0, read)
                }
            }
            return@withContext JSONObject(output.toByteArray().decodeToString())
        } finally {
            connection.disconnect()
        }
    }
}
