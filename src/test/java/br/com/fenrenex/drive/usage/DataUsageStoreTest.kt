/*
 * Tests DataUsageStore with a temporary root, a counter source that returns `counters` and a clock
 * that returns `now`; the tests change both between calls. `store()` builds a new store on the
 * same root, so a second store shows what the first one persisted. The first field of
 * UsageCounterSample changes from 1 to 2 where the tests model a reboot.
 */
package br.com.fenrenex.drive.usage

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataUsageStoreTest {
    private val root: File = Files.createTempDirectory("usage").toFile()
    private var counters = UsageCounterSample(1, 1_000, 2_000)
    private var now = 1_000L
    private fun store() = DataUsageStore(root, { counters }, { now })

    @Test
    fun ledgerCountsTheBindingsTrafficAndBlocksAfterACounterReset() = runBlocking {
        val store = store()
        assertEquals(DataUsageStatus.AVAILABLE, store.sample("binding").status)
        counters = UsageCounterSample(1, 1_500, 2_700)
        now = 2_000
        store.sample("binding")
        // Returns true once sensor payload bytes are recorded for the current binding.
        assertEquals(true, store.recordSensorPayloadWritten("binding", 300))
        val usage = store.state.value.snapshot!!
        // Counted since the first sample: tx 1500 - 1000 = 500 and rx 2700 - 2000 = 700.
        assertEquals(500L to 700L, usage.txBytes to usage.rxBytes)
        assertEquals(300L, usage.sensorPayloadTxBytes)

        // The counters drop on the same boot: nothing is counted until the next boot.
        counters = UsageCounterSample(1, 10, 10)
        assertEquals(DataUsageStatus.COUNTER_RESET, store.sample("binding").status)
        // A new store on the same root still reports the reset, so the reset is persisted.
        assertEquals(DataUsageStatus.COUNTER_RESET, store().sample("binding").status)
        counters = UsageCounterSample(2, 40, 60)
        val fresh = store().sample("binding").snapshot!!
        assertNotEquals(usage.measurementId, fresh.measurementId)
        // The new boot starts a new measurement at zero.
        assertEquals(0L to 0L, fresh.txBytes to fresh.rxBytes)
    }

    @Test
    fun aRebootAddsTheWholeSampleAndAnotherBindingStartsOver() = runBlocking {
        val store = store()
        store.sample("binding")
        counters = UsageCounterSample(2, 300, 400)
        // After a reboot the whole new counter value, 300, is added instead of a difference from
        // 1000.
        assertEquals(300L, store.sample("binding").snapshot!!.txBytes)
        // Another binding starts its own ledger at zero.
        assertEquals(0L, store().sample("other").snapshot!!.txBytes)
        assertEquals(DataUsageStatus.UNBOUND, store.sample("").status)
    }

    @Test
    fun badCountersAndAClockGoingBackAreRefused() = runBlocking {
        val store = store()
        store.sample("binding")
        // The clock goes back from 1000 to 999.
        now = 999
        assertEquals(DataUsageStatus.CLOCK_UNAVAILABLE, store.sample("binding").status)
        counters = UsageCounterSample(-1, 0, 0)
        // The clock moves forward again, so only the counters are at fault.
        now = 5_000
        assertEquals(DataUsageStatus.COUNTER_UNAVAILABLE, store.sample("binding").status)
    }
}
