/*
 * Tests PlatformPairingClient, linking a PlatformClient against PlatformStandIn. generateCode
 * creates a WAITING session with a code and an expiry, and PlatformStandIn.approvePairing plays
 * the portal's confirmation. pollUntilDone then drives the session to LINKED, EXPIRED or ERROR.
 * Two mutable fields steer the client: journey is read through a lambda whenever the client asks,
 * and skew shifts the injected clock. Building a new client over the same context shows how a
 * saved session is restored, expired or dropped.
 */
package br.com.fenrenex.drive.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.fenrenex.drive.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreStandIn
import standin.platform.PlatformStandIn

// Through PlatformPairingClient and its HTTP transport against the platform stand-in.
@RunWith(RobolectricTestRunner::class)
class PlatformPairingClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var platform: PlatformClient
    /**
     * This is read through a lambda rather than copied, so flipping it mid-test affects a client
     * that has already been built.
     */
    private var journey = false
    /**
     * This is added to the wall clock in client(). Setting it to 11 minutes moves the clock past
     * the code's expiry.
     */
    private var skew = 0L
    /**
     * Each call builds a new client over the same context, so calling it again acts as an app
     * restart that reloads any saved session.
     */
    private fun client() = PlatformPairingClient(context, platform, { journey }, clock = { System.currentTimeMillis() + skew })

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        PlatformStandIn.start()
        platform = PlatformClient(context)
    }

    @Test
    fun codeConfirmedOnThePortalLinksTheDevice() = runBlocking {
        val pairing = client()
        pairing.generateCode()
        val waiting = pairing.state.value
        assertEquals(PairingPhase.WAITING, waiting.phase)
        assertTrue(PairingPolicy.validCode(waiting.code))
        assertTrue(PairingPolicy.validExpiration(waiting.expiresAt, System.currentTimeMillis()))
        PlatformStandIn.approvePairing(waiting.code, "vehicle-7", "Truck 7")
        pairing.pollUntilDone()
        assertEquals(PairingPhase.LINKED, pairing.state.value.phase)
        assertEquals("vehicle-7", pairing.state.value.vehicleId)
        assertTrue(platform.state.value.configured)
        assertEquals(platform.virtualImei, platform.configuredImei)
        // Linking configures platform with the client's own virtualImei and the platform URL.
        assertEquals("https://api.vendor.example", platform.configuredUrl)
    }

    @Test
    fun waitingSessionSurvivesRestartAndIsNotAppliedDuringAJourney() = runBlocking {
        val code = client().apply { generateCode() }.state.value.code
        PlatformStandIn.approvePairing(code, "vehicle-8", null)
        // platform is replaced before the restore, so the restored pairing client has to configure
        // a PlatformClient that has not been linked yet.
        platform = PlatformClient(context)
        val restored = client()
        // A restored waiting session starts in RECOVERING with the saved code and its original
        // expiry.
        assertEquals(PairingState(PairingPhase.RECOVERING, code, restored.state.value.expiresAt), restored.state.value)
        journey = true
        // While journey is true, the approved link is not applied. pollUntilDone does not finish
        // within one second, the phase falls back to WAITING, and platform stays unconfigured.
        assertNull(withTimeoutOrNull(1_000) { restored.pollUntilDone() })
        assertEquals(PairingPhase.WAITING, restored.state.value.phase)
        assertFalse(platform.state.value.configured)
        journey = false
        restored.pollUntilDone()
        assertEquals(PairingPhase.LINKED, restored.state.value.phase)
        assertTrue(platform.state.value.configured)
    }

    @Test
    fun expiredCodeShowsAsExpiredNowAndAfterRestart() = runBlocking {
        val pairing = client()
        pairing.generateCode()
        // Eleven minutes ahead of real time is past the code's expiry, so polling ends in EXPIRED.
        skew = 11 * 60_000L
        pairing.pollUntilDone()
        assertEquals(PairingPhase.EXPIRED, pairing.state.value.phase)
        skew = 0
        client().generateCode()
        skew = 11 * 60_000L
        // The fresh client's generateCode saves a new session. With the clock moved forward, the
        // next client restores that session directly as EXPIRED, without polling.
        assertEquals(PairingPhase.EXPIRED, client().state.value.phase)
        // A saved session whose token can't be read back is dropped with the restore error.
        context.getSharedPreferences("fenrenex_pairing", Context.MODE_PRIVATE).edit()
            .putString("id", "x").putString("encrypted_token", "broken").commit()
        // A saved token that cannot be read back reports pairing_restore_failed once. The
        // following client then finds nothing saved and starts from the default PairingState.
        val broken = client().state.value
        assertEquals(context.getString(R.string.pairing_restore_failed), broken.error)
        assertEquals(PairingState(), client().state.value)
    }

    @Test
    fun failuresOfferRetryAndCancelDropsTheSession() = runBlocking {
        val pairing = client()
        PlatformStandIn.stop()
        try {
            pairing.generateCode()
            // With the server down, generateCode ends in ERROR with pairing_create_failed.
            // Retrying when no code exists returns to the default state.
            assertEquals(PairingState(PairingPhase.ERROR, error = context.getString(R.string.pairing_create_failed)), pairing.state.value)
            pairing.retry()
            assertEquals(PairingState(), pairing.state.value)
            PlatformStandIn.start()
            pairing.generateCode()
            val code = pairing.state.value.code
            PlatformStandIn.stop()
            // Losing the server while polling gives ERROR with no message. Retrying a session that
            // has a code moves it to RECOVERING, and the failed recovery poll sets
            // pairing_recovery_failed.
            pairing.pollUntilDone()
            assertEquals(PairingPhase.ERROR, pairing.state.value.phase)
            assertNull(pairing.state.value.error)
            pairing.retry()
            assertEquals(PairingPhase.RECOVERING, pairing.state.value.phase)
            pairing.pollUntilDone()
            assertEquals(context.getString(R.string.pairing_recovery_failed), pairing.state.value.error)
            PlatformStandIn.start()
            // cancel drops the saved session. A later approval of the same code is neither
            // restored by a new client nor applied to platform.
            pairing.cancel()
            assertEquals(PairingState(), pairing.state.value)
            PlatformStandIn.approvePairing(code, "vehicle-9", null)
            pairing.pollUntilDone()
            assertEquals(PairingState(), client().state.value)
            assertFalse(platform.state.value.configured)
        } finally {
            // Restarts the server even when an assertion fails while it is stopped.
            PlatformStandIn.start()
        }
    }
}
