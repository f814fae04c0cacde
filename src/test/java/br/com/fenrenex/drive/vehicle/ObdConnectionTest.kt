/*
 * Runs VehicleRuntime's OBD-II path end to end under Robolectric. A simulated ELM327 adapter is
 * bonded and wired behind the Bluetooth socket. The runtime then reaches it by discovery, by a
 * saved address on start, or by a direct connect, and the test polls until the connection settles.
 * Permissions and an enabled Bluetooth adapter are set before each test. The adapter must be
 * bonded before the runtime is built, and every test must assign runtime because the teardown
 * closes it.
 */
package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import br.com.fenrenex.drive.R
import elm327.Elm327Adapter
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket

@RunWith(RobolectricTestRunner::class)
class ObdConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
    private val address = "00:1D:A5:68:98:8B"
    private lateinit var runtime: VehicleRuntime

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(bluetooth).setEnabled(true)
    }

    @After
    fun closeRuntime() {
        runtime.close()
        // Draining the main looper after close runs anything still queued there before the next
        // test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pairs the stand-in adapter and plugs it in behind the RFCOMM socket the client opens. */
    private fun bondedAdapter(car: Elm327Adapter) {
        val device = bluetooth.getRemoteDevice(address)
        shadowOf(device).setName("OBDII")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(bluetooth).setBondedDevices(setOf(device))
        val socket = Shadow.extract<ShadowBluetoothSocket>(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        // The adapter reads what the client writes to the socket (the sink) and writes its answers
        // into what the client reads (the feeder).
        car.serve(socket.outputStreamSink, socket.inputStreamFeeder)
    }

    private fun idleUntil(done: () -> Boolean) {
        // Connection work runs off the main thread, so this polls by wall-clock time. Every 10 ms
        // it drains the main looper so posted state updates land, and after 15 s it fails, showing
        // the current connection value.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out: ${runtime.obdConnection.value}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun bondedAdapterConnectsAndItsValuesReachTheState() {
        bondedAdapter(Elm327Adapter(speedKmh = 42, rpm = 1726.0, coolantC = 90, fuelPercent = 50.0))
        runtime = VehicleRuntime(app.applicationContext)
        // single() holds only if the bonded device is the one adapter discovery lists.
        val listed = runtime.obdDiscovery.state.value.adapters.single()
        assertTrue(listed.paired)
        runtime.obdDiscovery.select(listed)
        idleUntil { runtime.state.value.obdConnected }
        with(runtime.state.value) {
            assertEquals(42.0, speedKmh!!, 0.0)
            assertEquals(SpeedSource.OBD, speedSource)
            assertEquals(1726.0, rpm!!, 0.0)
            assertEquals(90.0, coolantC!!, 0.0)
            // The adapter encodes 50% as round(127.5) = 128, which decodes as 128 × 100 / 255 ≈
            // 50.2, hence 50.2 with a 0.1 tolerance.
            assertEquals(50.2, fuelPercent!!, 0.1)
            assertEquals(app.getString(R.string.runtime_obd_connected), obdStatus)
        }
        assertEquals(ObdConnectionPhase.CONNECTED, runtime.obdConnection.value.phase)
        // Selecting an adapter stores its address in the obd_adapter preferences, the same entry
        // the reconnect test seeds by hand.
        assertEquals(address, app.getSharedPreferences("obd_adapter", Context.MODE_PRIVATE).getString("address", null))
    }

    @Test
    fun savedAdapterReconnectsOnStart() {
        bondedAdapter(Elm327Adapter(speedKmh = 80, rpm = 2500.0, coolantC = 88, fuelPercent = 75.0))
        // commit() writes synchronously, so the address is stored before the runtime is built and
        // started.
        app.getSharedPreferences("obd_adapter", Context.MODE_PRIVATE).edit().putString("address", address).putString("name", "OBDII").commit()
        runtime = VehicleRuntime(app.applicationContext)
        runtime.start()
        idleUntil { runtime.state.value.obdConnected }
        assertEquals(80.0, runtime.state.value.speedKmh!!, 0.0)
        assertEquals("OBDII", runtime.obdConnection.value.adapterName)
    }

    @Test
    fun carWithoutTheNeededSensorsEndsInError() {
        // With every value null, the adapter answers NO DATA for each sensor PID and returns a
        // bitmap with no bits set for 00.
        bondedAdapter(Elm327Adapter())
        runtime = VehicleRuntime(app.applicationContext)
        runtime.connectObd(address, "OBDII")
        idleUntil { runtime.obdConnection.value.phase == ObdConnectionPhase.ERROR }
        val missing = app.getString(R.string.runtime_obd_supported_sensors_missing)
        // The failure status is the connection-failed string formatted with the missing-sensors
        // text.
        assertEquals(app.getString(R.string.runtime_obd_connection_failed, missing), runtime.obdConnection.value.status)
        assertFalse(runtime.state.value.obdConnected)
    }
}
