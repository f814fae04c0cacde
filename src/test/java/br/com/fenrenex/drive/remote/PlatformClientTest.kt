/*
 * Drives PlatformClient and PlatformDriverClient over HTTP against PlatformStandIn, with
 * AndroidKeyStoreStandIn installed so tokens can be stored. Setup links a fresh client by
 * registering its virtualImei and a random token with PlatformStandIn and then calling configure
 * with the same pair. Each test queues work (telemetry, events, journalled evidence or media
 * files), calls flush, and then checks pendingCount in client state against what PlatformStandIn
 * recorded in received, media and objects. Other tests cover offline backoff, pruning of uploaded
 * videos, and driver authentication with its session being cleared on revocation.
 */
package br.com.fenrenex.drive.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.fenrenex.drive.R
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreStandIn
import standin.platform.PlatformStandIn

// Through PlatformClient / PlatformDriverClient's own HTTP code against the platform stand-in.
@RunWith(RobolectricTestRunner::class)
class PlatformClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var client: PlatformClient

    @Before
    fun link() {
        AndroidKeyStoreStandIn.install()
        PlatformStandIn.start()
        client = PlatformClient(context)
        // A UUID with its hyphens removed gives a 32-hex-character token. The same value is
        // registered with PlatformStandIn and passed to configure, so the link succeeds.
        val token = UUID.randomUUID().toString().replace("-", "")
        PlatformStandIn.addDevice(client.virtualImei, token)
        assertTrue(client.configure("https://api.vendor.example", client.virtualImei, token))
    }

    @Test
    fun telemetryAndEventsQueueAndFlushWithAcks() = runBlocking {
        val eventId = UUID.randomUUID().toString()
        assertTrue(client.enqueueTelemetry(JSONObject().put("speedKmh", 42)))
        assertTrue(client.enqueueEvent(JSONObject().put("id", eventId).put("type", "HARD_BRAKING")))
        // Both items are counted as pending before flush. The count drops to zero only after flush
        // has sent them and they have been acknowledged.
        assertEquals(2, client.state.value.pendingCount)
        client.flush()
        assertEquals(0, client.state.value.pendingCount)
        // PlatformStandIn keys what it receives as "event:" followed by the event id, which is the
        // same key form that PlatformQueue uses.
        assertEquals("HARD_BRAKING", PlatformStandIn.received.getValue("event:$eventId").getString("type"))
        assertTrue(PlatformStandIn.received.values.any { it.optInt("speedKmh") == 42 })
        assertTrue(client.state.value.connected)
        assertNotNull(client.state.value.lastAckAt)
        // The token comes back from the keystore-backed vault for a new client.
        assertEquals(client.bindingId, PlatformClient(context).bindingId)
    }

    @Test
    fun journalledEventPhotoUploadsThroughUploadUrlPutAndComplete() = runBlocking {
        val eventId = UUID.randomUUID().toString()
        // The bytes start with the JPEG start marker FF D8 and end with the end marker FF D9, with
        // arbitrary payload bytes in between.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val photo = File(context.filesDir, "evidence/images/road_${eventId}_1.jpg")
        val metadata = JSONObject().put("id", eventId).put("bindingId", client.bindingId).put("type", "HARD_BRAKING")
            .put("timestamp", System.currentTimeMillis()).put("uploadPending", true)
        // The lambda writes the photo under evidence/images and returns it as the captured image
        // list. recoverCapturedEvidence then queues the event and its image, which gives two
        // pending items.
        client.captureEvent(metadata) { listOf(photo.apply { parentFile!!.mkdirs(); writeBytes(jpeg) }) }
        client.recoverCapturedEvidence()
        assertEquals(2, client.state.value.pendingCount)
        client.flush()
        assertEquals(0, client.state.value.pendingCount)
        assertTrue(PlatformStandIn.received.containsKey("event:$eventId"))
        val uploaded = PlatformStandIn.media.values.single { it.optString("eventId") == eventId }
        assertArrayEquals(jpeg, PlatformStandIn.objects.getValue(uploaded.getString("path")))
        // After the upload, the event's journal under evidence/events marks the image as uploaded
        // and stores the same objectUrl that PlatformStandIn's media record holds.
        val image = JSONObject(File(context.filesDir, "evidence/events/$eventId.json").readText())
            .getJSONArray("images").getJSONObject(0)
        assertTrue(image.getBoolean("uploaded"))
        assertEquals(uploaded.getString("objectUrl"), image.getString("objectUrl"))
    }

    @Test
    fun flushAloneSendsAnEventAndImageLeftInTheirJournal() = runBlocking {
        val eventId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 4, 5, 0xFF.toByte(), 0xD9.toByte())
        val photo = File(context.filesDir, "evidence/images/cabin_${eventId}_1.jpg").apply { parentFile!!.mkdirs(); writeBytes(jpeg) }
        // What a crash leaves behind: the event journalled, neither it nor its image queued.
        File(context.filesDir, "evidence/events/$eventId.json").apply { parentFile!!.mkdirs() }.writeText(
            JSONObject().put("id", eventId).put("bindingId", client.bindingId).put("type", "HARD_BRAKING").put("timestamp", now)
                .put("uploadPending", true).put("images", JSONArray().put(JSONObject().put("path", "evidence/images/${photo.name}").put("capturedAt", now)))
                .toString(),
        )
        // No enqueue call comes before this flush, so flush itself must scan evidence/events and
        // queue both the journalled event and the image it lists.
        client.flush()
        assertTrue(PlatformStandIn.received.containsKey("event:$eventId"))
        val uploaded = PlatformStandIn.media.values.single { it.optString("eventId") == eventId }
        assertArrayEquals(jpeg, PlatformStandIn.objects.getValue(uploaded.getString("path")))
    }

    @Test
    fun uploadedVideosPastTheTwoNewestArePrunedUnlessChanged() = runBlocking {
        val videos = File(context.filesDir, "evidence/videos").apply { mkdirs() }
        // Each recording is 64 bytes filled with its own index n and is queued with a time of 1000
        // ms times n. The second argument is 1 for every file.
        suspend fun recorded(n: Int) = File(videos, "road_$n.mp4").apply { writeBytes(ByteArray(64) { n.toByte() }) }
            .also { assertTrue(client.queueMedia(it, 1, 1_000L * n)) }
        val (first, second, third) = (1..3).map { recorded(it) }
        client.flush()
        // After the first flush only the two newest uploads, the second and third, remain on disk,
        // and the first has been deleted.
        assertEquals(listOf(false, true, true), listOf(first, second, third).map(File::exists))
        // The second changes after its upload; two newer recordings push both out of the newest two.
        second.setLastModified(second.lastModified() - 60_000)
        (4..5).forEach { recorded(it) }
        client.flush()
        assertEquals(listOf(true, false), listOf(second, third).map(File::exists))
    }

    @Test
    fun offlineQueueKeepsItemsAndRetriesAfterBackoff() = runBlocking {
        // With PlatformStandIn stopped, the flush cannot reach the server. The finally block
        // restarts it even if an assertion fails, so the later steps have a server again.
        PlatformStandIn.stop()
        try {
            assertTrue(client.enqueueEvent(JSONObject().put("id", UUID.randomUUID().toString())))
            client.flush()
        } finally {
            PlatformStandIn.start()
        }
        assertEquals(1, client.state.value.pendingCount)
        assertEquals(context.getString(R.string.remote_ack_waiting), client.state.value.error)
        client.flush() // still backing off
        assertEquals(1, client.state.value.pendingCount)
        // The flush just before this one fell inside the first 5-second backoff step, which
        // PlatformQueueTest also checks. Sleeping 5.1 s clears that step, so the next flush sends
        // the item and clears error.
        Thread.sleep(5_100)
        client.flush()
        assertEquals(0, client.state.value.pendingCount)
        assertNull(client.state.value.error)
    }

    @Test
    fun driverCpfAndPinGiveChallengePortraitGivesSessionAnd401ClearsIt() = runBlocking {
        val driver = PlatformDriverClient(context, client)
        // Registers a driver on PlatformStandIn with an id, a four-digit PIN and a display name.
        PlatformStandIn.addDriver("52998224725", "4821", "Ana Souza")
        // A wrong PIN leaves challengeId null and sets the driver_auth_failed message. The right
        // PIN then returns a challenge along with the driver's name.
        driver.authenticate("52998224725", "0000")
        assertNull(driver.state.value.challengeId)
        assertEquals(context.getString(R.string.driver_auth_failed), driver.state.value.error)
        driver.authenticate("52998224725", "4821")
        assertNotNull(driver.state.value.challengeId)
        assertEquals("Ana Souza", driver.state.value.driverName)
        // A JPEG-framed portrait completes the challenge. It turns into a session carrying the
        // same name, and a snapshot becomes available for the binding.
        driver.submitPortrait(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0x10, 0x20, 0xFF.toByte(), 0xD9.toByte()))
        assertEquals("Ana Souza", driver.state.value.session?.name)
        assertNotNull(driver.snapshot(client.bindingId))
        // The session is saved in the fenrenex_driver preferences under the bindingId key.
        val preferences = context.getSharedPreferences("fenrenex_driver", Context.MODE_PRIVATE)
        assertTrue(preferences.contains(client.bindingId))
        // Revoking the device makes the forced refresh fail authorisation. That failure clears the
        // session, sets driver_auth_failed and removes the saved preference entry.
        PlatformStandIn.revokeDevice(client.virtualImei)
        driver.refresh(force = true)
        assertNull(driver.state.value.session)
        assertEquals(context.getString(R.string.driver_auth_failed), driver.state.value.error)
        assertFalse(preferences.contains(client.bindingId))
    }
}
