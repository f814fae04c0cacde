/*
 * Checks PlatformQueue directly. It covers due lists per scope split by the media flag, backoff
 * after each markAttempt, holding a batch once the attempt limit is reached, and refusing to
 * requeue an acknowledged key.
 */
package br.com.fenrenex.drive.remote

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformQueueTest {
    private val queue = PlatformQueue(ApplicationProvider.getApplicationContext())

    @Test
    fun dueEntriesBackOffAndABatchAtTheAttemptLimitIsHeld() {
        queue.enqueue("a", "event:1", "event", "{}")
        queue.enqueue("a", "media:2", "media", "{}")
        // With the flag false only the event key is due. With it true only the media entry is due,
        // and its id is the part of the key after "media:".
        assertEquals(listOf("event:1"), queue.dueForScope("a", false, 20).map { it.key })
        assertEquals(listOf("2"), queue.dueForScope("a", true, 20).map { it.id })
        assertTrue(queue.dueForScope("b", false, 20).isEmpty())
        val now = System.currentTimeMillis()
        assertNull(queue.markAttempt("a", listOf("event:1"), now))
        assertTrue(queue.dueForScope("a", false, 20).isEmpty())
        // Backoff 5 s, 10 s, ... ; the seventh attempt finds six failures and holds the batch 5 min.
        repeat(5) { assertNull(queue.markAttempt("a", listOf("event:1"), now)) }
        // The seventh attempt returns PlatformAttemptFailure(6). The batch is then held until
        // exactly now + 300000 ms, after which it comes back with attempts reset to 0.
        assertEquals(PlatformAttemptFailure(6), queue.markAttempt("a", listOf("event:1"), now))
        assertTrue(queue.pending("a", now + 299_999, false).isEmpty())
        assertEquals(0, queue.pending("a", now + 300_000, false).single().attempts)
    }

    @Test
    fun acknowledgedKeyIsNotQueuedAgain() {
        assertTrue(queue.enqueue("a", "command_ack:1", "command_ack", "{}"))
        queue.acknowledge("a", "command_ack:1", System.currentTimeMillis())
        // After acknowledge, the same key is refused and commandExecuted reports command 1 as
        // done. count is 0, so the acknowledged entry no longer sits in the queue.
        assertFalse(queue.enqueue("a", "command_ack:1", "command_ack", "{}"))
        assertTrue(queue.commandExecuted("a", "1"))
        assertEquals(0, queue.count())
    }
}
