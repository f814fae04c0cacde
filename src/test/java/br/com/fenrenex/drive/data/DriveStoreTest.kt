/*
 * Runs DriveStore against real SharedPreferences under Robolectric. Demo tasks come from string
 * resources, and saving real tasks leaves those four untouched. Saved tasks are read back by a new
 * instance, and trips append to one JSON array. A task list with missing fields reads as empty.
 * deliveryError is checked at both ends of its amount range.
 */
package br.com.fenrenex.drive.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.fenrenex.drive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun demoStopsReadTheirTextsFromTheResourcesAndSavedStopsComeBack() {
        val store = DriveStore(context)
        val demo = store.tasks(demo = true)
        assertEquals(4, demo.size)
        assertEquals(context.getString(R.string.runtime_demo_market), demo[0].title)
        // This guards against getting back the resource name itself instead of its text.
        assertTrue(demo[0].title.isNotBlank() && demo[0].title != "runtime_demo_market")
        assertTrue(store.tasks(demo = false).isEmpty())

        val delivered = demo[0].copy(done = true, recipient = "Ana", delivered = 12, completedAt = 1_000L)
        store.saveTasks(demo = false, listOf(delivered))
        // A new DriveStore reads the same list, so the save reached the preferences and not only
        // memory.
        assertEquals(listOf(delivered), DriveStore(context).tasks(demo = false))
        assertEquals(4, store.tasks(demo = true).size)
    }

    @Test
    fun tripsAppendAndAMalformedTaskListReadsAsEmpty() {
        val store = DriveStore(context)
        store.saveTrip(TripRecord(1L, 2L, false))
        store.saveTrip(TripRecord(3L, null, true))
        val prefs = context.getSharedPreferences("drive_operations", Context.MODE_PRIVATE)
        // Trips are written in save order, and a null end is stored as JSON null.
        assertEquals("""[{"start":1,"end":2,"demo":false},{"start":3,"end":null,"demo":true}]""", prefs.getString("trips", null))
        prefs.edit().putString("tasks", """[{"id":"x"}]""").commit()
        // A task holding only an id reads as an empty list rather than an error.
        assertTrue(store.tasks(demo = false).isEmpty())
    }

    @Test
    fun deliveryErrorChecksRecipientAndAmount() {
        // A blank recipient such as " " is rejected before the amount is checked.
        assertEquals(R.string.runtime_delivery_recipient_required, deliveryError(" ", "1", 5))
        assertEquals(R.string.runtime_delivery_amount_invalid, deliveryError("Ana", "x", 5))
        // The allowed amounts run from 0 to the given maximum, inclusive. With a maximum of 5, 6
        // and -1 fail while 0 and 5 pass.
        assertEquals(R.string.runtime_delivery_amount_range, deliveryError("Ana", "6", 5))
        assertEquals(R.string.runtime_delivery_amount_range, deliveryError("Ana", "-1", 5))
        assertNull(deliveryError("Ana", "0", 5))
        assertNull(deliveryError("Ana", "5", 5))
    }
}
