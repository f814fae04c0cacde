/*
 * Tests DrivingScoreStore over a temporary directory with a clock lambda reading the mutable now
 * field, so window edges can be stepped a millisecond at a time. The store is bound to one
 * binding, and record adds events for that binding only. state then reports score and totalEvents
 * over the last WINDOW_MS. A second store opened on the same root shows that events persist per
 * binding, and an injected rename that always fails covers the storage-unavailable path.
 */
package br.com.fenrenex.drive.scoring

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DrivingScoreStoreTest {
    private val root: File = Files.createTempDirectory("score").toFile()
    private var now = 100_000_000L
    private val binding = "binding-a"

    /**
     * Ids are fixed-form UUID strings with the number zero-padded into the last group. ago moves
     * the timestamp back from now, and a negative ago puts it in the future.
     */
    private fun event(id: Int, type: String, ago: Long = 0L, critical: Boolean = false) =
        DrivingScoreEvent("00000000-0000-4000-8000-%012d".format(id), type, now - ago, critical)

    @Test
    fun scoreCountsTheLast24HoursOfTheBindingsEvents() = runBlocking {
        val store = DrivingScoreStore(root, { now })
        store.bind(binding)
        assertEquals(100, store.state.value.score)
        assertTrue(store.record(binding, event(1, "HARD_BRAKING")))
        assertTrue(store.record(binding, event(2, "EYES_CLOSED", critical = true)))
        // 100 - 8 - 15 * 1.5 = 69.5
        assertEquals(70, store.state.value.score)
        assertEquals(2, store.state.value.totalEvents)

        now += DrivingScorePolicy.WINDOW_MS - 1
        store.refresh()
        assertEquals(70, store.state.value.score)
        // At WINDOW_MS - 1 ms later both events still count. Two more milliseconds put them
        // outside the window, and the score returns to 100 with no events.
        now += 2
        store.refresh()
        assertEquals(100, store.state.value.score)
        assertEquals(0, store.state.value.totalEvents)
    }

    @Test
    fun eventsAreKeptPerBindingAndBadOnesRefused() = runBlocking {
        val store = DrivingScoreStore(root, { now })
        store.bind(binding)
        val braking = event(1, "HARD_BRAKING")
        assertTrue(store.record(binding, braking))
        // The same id in upper case counts as a duplicate. An unbound binding, an unknown type, a
        // future timestamp and one older than the window are all refused as well.
        assertFalse(store.record(binding, braking.copy(id = braking.id.uppercase())))
        assertFalse(store.record("binding-b", event(2, "HARD_BRAKING")))
        assertFalse(store.record(binding, event(3, "UNKNOWN")))
        assertFalse(store.record(binding, event(4, "HARD_BRAKING", ago = -1)))
        assertFalse(store.record(binding, event(5, "HARD_BRAKING", ago = DrivingScorePolicy.WINDOW_MS + 1)))

        val reopened = DrivingScoreStore(root, { now })
        reopened.bind(binding)
        // The reopened store reads back the single accepted braking event, so the score is 100 - 8
        // = 92. Rebinding to another binding shows 100, and unbinding shows no score.
        assertEquals(92, reopened.state.value.score)
        reopened.bind("binding-b")
        assertEquals(100, reopened.state.value.score)
        reopened.bind(null)
        assertNull(reopened.state.value.score)
    }

    @Test
    fun aPenaltyOver100ClampsToZeroAndAFailedWriteMarksStorageUnavailable() = runBlocking {
        val store = DrivingScoreStore(root, { now }, rename = { _, _ -> false })
        store.bind(binding)
        // Seven forward-collision events push the penalty over 100, and the score clamps to 0.
        assertEquals(0, DrivingScorePolicy.score((1..7).map { event(it, "adas_forward_collision") }))
        // With rename always failing, the write cannot complete, and runCatching absorbs whatever
        // record throws. The state marks storage as unavailable and counts no event.
        runCatching { store.record(binding, event(1, "HARD_BRAKING")) }
        assertFalse(store.state.value.storageAvailable)
        assertEquals(0, store.state.value.totalEvents)
    }
}
