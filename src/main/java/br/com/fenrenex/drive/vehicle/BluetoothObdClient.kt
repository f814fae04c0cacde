/*
 * Connects to an ELM327 OBD adapter over Bluetooth RFCOMM and streams vehicle readings to
 * onReading. connect() checks permission, adapter and address on the caller's thread, then
 * launches an IO coroutine that opens the socket, configures the adapter and polls supported PIDs
 * in a loop. A generation counter, incremented by disconnect() under connectionLock, stales older
 * jobs: publish drops their readings on the main dispatcher, and a socket created after a newer
 * generation is closed instead of stored. Each failure ends the job with an ERROR reading, and the
 * socket is always closed in its finally block.
 */
package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import br.com.fenrenex.drive.R
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
class BluetoothObdClient(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onReading: (ObdReading) -> Unit
) {
    /**
     * The running connection coroutine, cancelled and cleared by disconnect().
     */
    private var job: Job? = null
    /**
     * The open socket, guarded by connectionLock so disconnect() can close it from outside the
     * job; null between sessions.
     */
    private var socket: BluetoothSocket? = null
    private val connectionLock = Any()
    /**
     * Each job captures this value at launch. If a later disconnect moves it from 1 to 2, job 1's
     * readings are discarded.
     */
    private var generation = 0

    fun connect(address: String) {
        // Ends any earlier session and increments generation, so the new job starts with a fresh
        // value. It also emits a disconnected reading first.
        disconnect()
        val currentGeneration = generation
        // On Android 12 and later, connecting needs the runtime BLUETOOTH_CONNECT permission.
        // Older releases use BLUETOOTH.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH
        // Early failures are reported straight to onReading and no job is launched.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // isEnabled can throw SecurityException, which is reported as a missing permission.
        val adapterEnabled = try {
            adapter?.isEnabled == true
        } catch (_: SecurityException) {
            return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
        }
        if (adapter == null || !adapterEnabled) return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_unavailable)))
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: SecurityException) {
            return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
        } catch (_: IllegalArgumentException) {
            // getRemoteDevice rejects a malformed hardware address with IllegalArgumentException.
            return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_address_invalid)))
        }
        onReading(ObdReading(phase = ObdConnectionPhase.CONNECTING, status = context.getString(R.string.runtime_obd_connecting)))
        // Socket creation, connect and reads all block, so the session runs on the IO dispatcher.
        job = scope.launch(Dispatchers.IO) {
            val connection = try {
                device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
            } catch (failure: SecurityException) {
                publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
                return@launch
            } catch (failure: IOException) {
                publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_obd_connection_failed, failure.safeMessage)))
                return@launch
            }
            // This check and disconnect()'s increment share the lock. The socket is either stored
            // and later closed by disconnect(), or closed here because disconnect already ran.
            synchronized(connectionLock) {
                if (generation != currentGeneration) {
                    runCatching { connection.close() }
                    return@launch
                }
                socket = connection
            }
            // Closes the socket if connect() is still blocking after 12 seconds.
            val connectWatchdog = launch {
                delay(12_000)
                // Closing aborts the blocking connect, and the IOException branch below reports it
                // as a connection failure.
                runCatching { connection.close() }
            }
            try {
                try {
                    // An active discovery scan slows RFCOMM connections, so it is stopped before
                    // connecting.
                    adapter.cancelDiscovery()
                } catch (_: SecurityException) {
                    publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
                    return@launch
                }
                connection.connect()
                // Stops the watchdog once connected so it cannot close a live session.
                connectWatchdog.cancel()
                // Returns only by throwing, so control always reaches the catch or finally blocks.
                BluetoothObdSession(currentGeneration, ::publish).run(connection.inputStream, connection.outputStream)
            } catch (failure: SecurityException) {
                publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
            } catch (failure: IOException) {
                publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_obd_connection_failed, failure.safeMessage)))
            } finally {
                connectWatchdog.cancel()
                runCatching { connection.close() }
                synchronized(connectionLock) {
                    // Clears the field only when it still holds this connection, so a newer
                    // session's socket is left alone.
                    if (socket === connection) socket = null
                }
            }
        }
    }

    fun disconnect() {
        val activeSocket = synchronized(connectionLock) {
            generation += 1
            socket.also { socket = null }
        }
        // Cancelling alone does not interrupt blocking socket calls; closing the socket below is
        // what unblocks them.
        job?.cancel()
        job = null
        runCatching { activeSocket?.close() }
        // Sent on every call, even when nothing was connected, including the call at the start of
        // connect().
        onReading(ObdReading(status = context.getString(R.string.runtime_obd_disconnected)))
    }

    private suspend fun publish(currentGeneration: Int, reading: ObdReading) {
        // The comparison runs on the main dispatcher, so a reading already queued is still dropped
        // if a disconnect bumped generation first.
        withContext(Dispatchers.Main.immediate) {
            if (generation == currentGeneration) onReading(reading)
        }
    }

    /**
     * The ELM327 dialogue over the socket's streams: set-up, supported mode-01 PIDs, then speed,
     * rpm, coolant and fuel read in a loop. Any failure ends run() with an IOException.
     */
    private inner class BluetoothObdSession(
        private val generation: Int,
        private val publish: suspend (Int, ObdReading) -> Unit
    ) {
        suspend fun run(input: InputStream, output: OutputStream) {
            // The lambda builds the timeout message from the value passed to it.
            val transport = ObdPromptTransport(
                input, output,
                context.getString(R.string.runtime_obd_adapter_disconnected),
                context.getString(R.string.runtime_obd_response_invalid)
            ) { context.getString(R.string.runtime_obd_timeout, it) }
            // Reset, then echo, linefeeds and headers off and automatic protocol; each must answer OK.
            transport.query("ATZ")
            // The ATZ reply is not inspected. Any of these four replies lacking "OK" aborts the
            // session.
            for (command in listOf("ATE0", "ATL0", "ATH0", "ATSP0")) {
                if (!transport.query(command).contains("OK")) throw IOException(context.getString(R.string.runtime_obd_configuration_rejected))
            }
            // The first request may wait for the protocol search, so it gets a longer timeout.
            val supported = ObdParser.supportedPids(0x00, transport.query("0100", 10_000))
                ?: throw IOException(context.getString(R.string.runtime_obd_no_pids))
            // Bit 0x20 in the first bitmap means PIDs 0x21–0x40 can be queried. A failed parse
            // there gives an empty set rather than an error.
            val extended = if (0x20 in supported) ObdParser.supportedPids(0x20, transport.query("0120")).orEmpty() else emptySet()
            // Speed, rpm, coolant and fuel, in that order, each kept only if the vehicle reports
            // it supported.
            val pids = listOf(0x0D, 0x0C, 0x05, 0x2F).filter { it in supported || it in extended }
            if (pids.isEmpty()) throw IOException(context.getString(R.string.runtime_obd_supported_sensors_missing))
            // The loop has no delay and stops only on an exception or cancellation. The
            // withContext inside publish is a cancellation point.
            while (true) {
                // Each PID becomes a two-digit uppercase hex request: 0x0D gives "010D" and 0x05
                // gives "0105". PIDs not polled read back as null below.
                val values = pids.associateWith { pid -> ObdParser.value(pid, transport.query("01" + pid.toString(16).padStart(2, '0').uppercase())) }
                publish(generation, ObdReading(
                    connected = true,
                    phase = ObdConnectionPhase.CONNECTED,
                    status = context.getString(R.string.runtime_obd_connected),
                    speedKmh = values[0x0D],
                    speedUpdatedMs = SystemClock.elapsedRealtime(),
                    rpm = values[0x0C],
                    fuelPercent = values[0x2F],
                    coolantC = values[0x05],
                ))
            }
        }
    }

    companion object {
        /**
         * The standard Serial Port Profile UUID that ELM327 Bluetooth adapters expose.
         */
        private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

/** The failure's message for a status line, or its class name when it has none. */
private val Throwable.safeMessage: String get() = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
