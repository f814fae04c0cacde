package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import br.com.fenrenex.drive.R
import java.io.IOException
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
    private var job: Job? = null
    private var socket: BluetoothSocket? = null
    private val connectionLock = Any()
    /**
     * Bumped on every disconnect(). A job's readings are published only while its captured value
     * still matches.
     */
    private var generation = 0

    fun connect(address: String) {
        disconnect()
        // Captured after disconnect(), so this attempt owns the new generation.
        val currentGeneration = generation
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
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
            return onReading(ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_address_invalid)))
        }
        onReading(ObdReading(phase = ObdConnectionPhase.CONNECTING, status = context.getString(R.string.runtime_obd_connecting)))
        // Socket creation and the blocking connect run on the IO dispatcher.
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
            // Checked under the lock so that a disconnect() during socket creation cannot miss
            // this socket. In that case the socket is closed instead of stored.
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
                runCatching { connection.close() }
            }
            try {
                try {
                    // Discovery is cancelled first, since an ongoing discovery slows an RFCOMM
                    // connection.
                    adapter.cancelDiscovery()
                } catch (_: SecurityException) {
                    publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
                    return@launch
                }
                connection.connect()
                // Stopped here so the watchdog cannot close the socket of a connected session.
                connectWatchdog.cancel()
                BluetoothObdSession(currentGeneration, ::publish).run(connection.inputStream, connection.outputStream)
            } catch (failure: SecurityException) {
                publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_bluetooth_permission)))
            } catch (failure: IOException) {
                publish(currentGeneration, ObdReading(phase = ObdConnectionPhase.ERROR, status = context.getString(R.string.runtime_obd_connection_failed, failure.safeMessage)))
            } finally {
                connectWatchdog.cancel()
                runCatching { connection.close() }
                // Cleared only if it still holds this connection, so a newer attempt's socket is
                // never dropped.
                synchronized(connectionLock) {
                    if (socket === connection) socket = null
                }
            }
        }
    }

    fun disconnect() {
        // The generation bump and the socket handoff share the lock with the check inside the job.
        val activeSocket = synchronized(connectionLock) {
            generation += 1
            socket.also { socket = null }
        }
        job?.cancel()
        job = null
        // Closing the socket unblocks connect() or stream reads, which cancelling the job alone
        // does not interrupt.
        runCatching { activeSocket?.close() }
        // Always emitted, so connect() reports disconnected before connecting or an error.
        onReading(ObdReading(status = context.getString(R.string.runtime_obd_disconnected)))
    }

    private suspend fun publish(currentGeneration: Int, reading: ObdReading) {
        // Readings reach onReading on the main thread, and stale generations are dropped there.
        withContext(Dispatchers.Main.immediate) {
            if (generation == currentGeneration) onReading(reading)
        }
    }

    companion object {
        private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
