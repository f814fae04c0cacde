/*
 * Exercises SpokenAlertQueue through enqueue, next, completed and timedOut, passing the time in
 * milliseconds on each call. One utterance is active at a time: next hands out nothing until the
 * active alert is completed. DRIVER alerts come before DRIVING ones, and a full queue gives way
 * only to a DRIVER alert. Alerts still waiting 15 s after they were queued are dropped.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.session.SpokenAlertEnqueueResult.DROPPED_FULL
import br.com.fenrenex.drive.session.SpokenAlertEnqueueResult.DUPLICATE
import br.com.fenrenex.drive.session.SpokenAlertEnqueueResult.QUEUED
import br.com.fenrenex.drive.session.SpokenAlertEnqueueResult.REPLACED_DRIVING
import br.com.fenrenex.drive.session.SpokenAlertPriority.DRIVER
import br.com.fenrenex.drive.session.SpokenAlertPriority.DRIVING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpokenAlertQueueTest {
    @Test
    fun driverAlertsGoFirstThenDrivingAlertsInArrivalOrderOneAtATime() {
        val queue = SpokenAlertQueue()
        assertEquals(QUEUED, queue.enqueue("braking", "Frenagem", DRIVING, 0))
        assertEquals(QUEUED, queue.enqueue("cornering", "Curva", DRIVING, 10))
        assertEquals(QUEUED, queue.enqueue("phone", "Celular", DRIVER, 20))
        assertEquals("phone", queue.next(30)!!.id)
        // Nothing else is handed out while "phone" is active.
        assertNull(queue.next(30))
        // An id that is already active is refused as a duplicate.
        assertEquals(DUPLICATE, queue.enqueue("phone", "Celular", DRIVER, 40))
        queue.completed("phone")
        // Each alert must be completed before the next one is handed out; "cornering" becomes
        // active at 60, so timedOut(20_060) below comes exactly 20 s later.
        assertEquals(listOf("braking", "cornering"), listOf(queue.next(50)!!.id.also { queue.completed(it) }, queue.next(60)!!.id))
        // A stuck utterance is reported after 20 s but stays active until completed.
        assertEquals("cornering", queue.timedOut(20_060))
        // Still active after the timeout report, so nothing new is handed out.
        assertNull(queue.next(20_060))
    }

    @Test
    fun aFullQueueGivesWayOnlyToDriverAlertsAndStaleAlertsExpire() {
        val queue = SpokenAlertQueue()
        // Four DRIVING alerts fill the queue.
        repeat(4) { queue.enqueue("driving$it", "Evento", DRIVING, 0) }
        // The oldest DRIVING alert, driving0, is the one replaced, since next hands out driving1
        // after eyes.
        assertEquals(REPLACED_DRIVING, queue.enqueue("eyes", "Olhos", DRIVER, 0))
        assertEquals(DROPPED_FULL, queue.enqueue("driving4", "Evento", DRIVING, 0))
        assertEquals("eyes", queue.next(0)!!.id)
        queue.completed("eyes")
        // 14_999 is still within 15 s of time 0, when it was queued.
        assertEquals("driving1", queue.next(14_999)!!.id)
        queue.completed("driving1")
        // 15 s after they were queued the rest are dropped unspoken.
        assertNull(queue.next(15_000))
    }
}
