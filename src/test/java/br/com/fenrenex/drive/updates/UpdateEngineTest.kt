/*
 * Tests the checks run by UpdateEngine and the feed rules of UpdatePolicy.parseFeed. A JDK
 * HttpServer on a free loopback port answers /updates/latest.json with `status` and, for 200, the
 * `feed` bytes; each test sets both before a check. `engine` builds an engine that sees version 11
 * installed with a given certificate and routes its feed connection to that server, after
 * asserting the engine asked for FIXED_FEED_URL. `checkNow` runs a check off the main thread while
 * turning the main looper, and the tests then read engine.state.
 */
package br.com.fenrenex.drive.updates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.fenrenex.drive.R
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A 64-character hex certificate that differs from UpdatePolicy.RELEASE_CERT.
     */
    private val otherCert = "ab".repeat(32)
    private var feed: ByteArray = byteArrayOf()
    private var status = 200
    /**
     * Port 0 lets the system pick a free port, which is read later from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // feed and status are read at request time, so a test can change them between checks; for
        // any status but 200, length -1 sends headers with no body.
        createContext("/updates/latest.json") { exchange ->
            exchange.sendResponseHeaders(status, if (status == 200) feed.size.toLong() else -1)
            exchange.responseBody.use { if (status == 200) it.write(feed) }
        }
        // Each test gets its own server, as JUnit creates a new instance per test; stop(0) closes
        // it without waiting.
        start()
    }

    @After
    fun stop() = server.stop(0)

    // The engine asks the main thread whether a journey runs, so the main looper keeps turning
    // while a check is under way.
    private fun UpdateEngine.checkNow(force: Boolean = false) {
        val job = GlobalScope.launch(Dispatchers.IO) { check(force) }
        // Without idling the main looper here, the engine's question to the main thread would
        // never be answered and the job would not finish.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
    }

    /**
     * The default versionCode 12 is newer than the installed 11.
     */
    private fun release(versionCode: Long = 12, cert: String = UpdatePolicy.RELEASE_CERT, url: String? = null) = UpdateRelease(
        UpdatePolicy.PACKAGE_NAME, versionCode, "0.1.$versionCode", 26,
        url ?: "https://updates.example/downloads/app-0.1.$versionCode-release.apk", 1_000, "0".repeat(64), cert
    )

    // The engine reaches the feed's host through this machine's server.
    private fun engine(installedCert: String) = UpdateEngine(
        context, { false }, InstalledApp(11, installedCert),
        connectionFactory = { url ->
            assertEquals(UpdatePolicy.FIXED_FEED_URL, url.toString())
            URL("http://127.0.0.1:${server.address.port}${url.path}").openConnection() as HttpURLConnection
        }
    )

    @Test
    fun aReleaseNotSignedLikeTheInstalledAppIsRefused() {
        feed = UpdatePolicy.encode(release())
        val engine = engine(installedCert = otherCert)
        // A forced check runs regardless of when the last check ran.
        engine.checkNow(force = true)
        assertEquals(UpdatePhase.ERROR, engine.state.value.phase)
        assertEquals(R.string.update_error_invalid_release, engine.state.value.errorRes)
    }

    @Test
    fun noNewerReleaseIsIdleAndAnUnavailableFeedIsANetworkError() {
        feed = UpdatePolicy.encode(release(versionCode = 11))
        val engine = engine(UpdatePolicy.RELEASE_CERT)
        engine.checkNow(force = true)
        // Version 11 equals the installed one, so the state stays at its default.
        assertEquals(UpdateState(), engine.state.value)
        // The last check was just now, so an unforced check does nothing.
        status = 503
        // The last check was just made, so this unforced check does not run.
        engine.checkNow()
        assertEquals(UpdateState(), engine.state.value)
        engine.checkNow(force = true)
        // The forced check reaches the 503 and reports a network error.
        assertEquals(R.string.update_error_network, engine.state.value.errorRes)
    }

    @Test
    fun feedRules() {
        // 11 is the installed version code that engine() also uses.
        fun parse(bytes: ByteArray) = UpdatePolicy.parseFeed(bytes, 11, 35)
        assertEquals(release(), parse(UpdatePolicy.encode(release())))
        // A release that is not newer than 11 gives no update and no error.
        assertNull(parse(UpdatePolicy.encode(release(versionCode = 11))))
        assertThrows(UpdateValidationException::class.java) { parse(UpdatePolicy.encode(release(cert = otherCert))) }
        assertThrows(UpdateValidationException::class.java) {
            parse(UpdatePolicy.encode(release(url = "https://elsewhere.example/app-0.1.12-release.apk")))
        }
        // An extra key "x" is added to the encoded JSON, and the parser rejects it.
        assertThrows(UpdateValidationException::class.java) { parse(String(UpdatePolicy.encode(release())).replace("}", ",\"x\":1}").toByteArray()) }
        // One byte over MAX_FEED_BYTES is refused, whatever the bytes hold.
        assertThrows(UpdateValidationException::class.java) { parse(ByteArray(UpdatePolicy.MAX_FEED_BYTES + 1)) }
    }
}
