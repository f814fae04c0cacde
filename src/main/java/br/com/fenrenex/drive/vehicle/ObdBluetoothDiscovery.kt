/*
 * Lists Bluetooth Classic devices that may serve as OBD adapters, runs a time-limited discovery
 * scan, and pairs a chosen device before handing it to onConnect. System broadcasts and the public
 * calls both drive an ObdSearchSession, and publishSearch copies that session into the StateFlow
 * that observers read. Jobs launched in the given scope enforce the search, drain and 60 s pairing
 * timeouts, each tied to a generation or pending address so a stale job does nothing. close
 * unregisters the receiver; afterwards broadcasts, refresh, startDiscovery and select are ignored.
 */
package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * From API 31 connect permission is always needed and scan permission only for discovery; earlier,
 * discovery needs fine location and listing bonded devices needs nothing.
 */
fun obdPermissions(api: Int, discovery: Boolean): List<String> = when {
    api >= Build.VERSION_CODES.S -> buildList {
        add(Manifest.permission.BLUETOOTH_CONNECT)
        if (discovery) add(Manifest.permission.BLUETOOTH_SCAN)
    }
    discovery -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    else -> emptyList()
}

class ObdBluetoothDiscovery(
    context: Context,
    private val scope: CoroutineScope,
    private val onConnect: (ObdAdapter) -> Unit,
) : AutoCloseable {
    /**
     * Only the application context is kept, so this object may outlive the caller's context.
     */
    private val context = context.applicationContext
    /**
     * Null when there is no BluetoothManager or no adapter; state.supported reflects this.
     */
    private val adapter: BluetoothAdapter? = this.context
        .getSystemService(BluetoothManager::class.java)
        ?.adapter
    private val mutableState = MutableStateFlow(ObdDiscoveryState())
    val state: StateFlow<ObdDiscoveryState> = mutableState.asStateFlow()
    /**
     * Holds the search phase, generation and adapter list that publishSearch copies into state.
     */
    private val search = ObdSearchSession()
    /**
     * Non-null while a bond is being created; blocks a second select and startDiscovery.
     */
    private var pendingAdapter: ObdAdapter? = null
    private var pairingTimeout: Job? = null
    private var searchTimeout: Job? = null
    private var drainTimeout: Job? = null
    private var closed = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (closed) return
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val current = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    // A radio switched off ends the search through radioOff before refresh
                    // republishes.
                    if (current == BluetoothAdapter.STATE_OFF) radioOff()
                    refresh()
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    search.started()
                    publishSearch()
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    search.finished()
                    // Timers are cancelled only if the session reports IDLE after finishing;
                    // otherwise they keep running.
                    if (search.phase == ObdSearchPhase.IDLE) cancelSearchJobs()
                    publishSearch()
                }
                BluetoothDevice.ACTION_FOUND -> {
                    val device = device(intent) ?: return
                    // Results count only while the session is SCANNING and scan permission is
                    // held.
                    if (search.phase != ObdSearchPhase.SCANNING || !permitted(discovery = true)) return
                    // Reading device fields can throw SecurityException; any failure just drops
                    // this result.
                    runCatching {
                        // LE-only devices cannot be OBD serial adapters, so they are skipped.
                        if (device.type == BluetoothDevice.DEVICE_TYPE_LE) return
                        search.found(device.toAdapter(), SystemClock.elapsedRealtime())
                        // If this result moves the session to DRAINING, discovery is stopped,
                        // which starts the drain timer and publishes.
                        if (search.phase == ObdSearchPhase.DRAINING) stopDiscovery() else publishSearch()
                    }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = device(intent) ?: return
                    if (!permitted(discovery = false)) return
                    // Bond broadcasts with no pending selection, or for another address, are
                    // ignored.
                    val pending = pendingAdapter ?: return
                    if (device.address != pending.address) return
                    // BOND_BONDING is ignored; the pairing timeout keeps running until bonded or
                    // none.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                        BluetoothDevice.BOND_BONDED -> {
                            clearPairing()
                            refresh()
                            // State is refreshed first so the new bond appears before onConnect
                            // runs.
                            onConnect(pending.copy(paired = true))
                        }
                        BluetoothDevice.BOND_NONE -> {
                            clearPairing()
                            mutableState.update { it.copy(error = ObdDiscoveryError.PAIRING_FAILED) }
                        }
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // Exported so the system's Bluetooth broadcasts are delivered; refresh then fills the
        // first state.
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        refresh()
    }

    fun refresh() {
        if (closed) return
        val permitted = permitted(discovery = false)
        // Enabled needs the connect permission too; a throwing adapter counts as disabled.
        val enabled = permitted && runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        // The location service only matters below API 31, where discovery needs location.
        val locationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
        val searchPermitted = permitted(discovery = true)
        mutableState.update {
            it.copy(
                supported = adapter != null,
                permitted = permitted,
                enabled = enabled,
                locationEnabled = locationEnabled,
                error = if (searchPermitted && it.error == ObdDiscoveryError.PERMISSION) null else it.error,
            )
        }
        // Radio off or no connect permission: search stopped, pairing dropped, session list
        // cleared.
        if (!enabled) {
            stopDiscovery()
            clearPairing()
            search.clear()
            if (runCatching { adapter?.state == BluetoothAdapter.STATE_OFF }.getOrDefault(false)) radioOff()
            publishSearch()
            return
        }
        runCatching {
            // Reading bonded devices needs permission; a failure is recorded as a PERMISSION
            // error.
            val paired = adapter?.bondedDevices.orEmpty()
                .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
                .map { it.toAdapter() }
            search.paired(paired)
            publishSearch()
        }.onFailure {
            mutableState.update { it.copy(error = ObdDiscoveryError.PERMISSION) }
        }
    }

    fun startDiscovery() {
        // Does nothing while a search is under way or a pairing is pending.
        if (closed || search.phase != ObdSearchPhase.IDLE || pendingAdapter != null) return
        // Refreshing first makes enabled reflect the current radio and permissions.
        refresh()
        if (!mutableState.value.enabled) return
        if (!permitted(discovery = true)) {
            mutableState.update { it.copy(error = ObdDiscoveryError.PERMISSION) }
            return
        }
        // A discovery already running on the adapter gives SEARCH_BUSY and leaves the session
        // untouched.
        if (runCatching { adapter?.isDiscovering == true }.getOrDefault(false)) {
            mutableState.update { it.copy(error = ObdDiscoveryError.SEARCH_BUSY) }
            return
        }
        if (!search.start(SystemClock.elapsedRealtime())) return
        val accepted = runCatching { adapter?.startDiscovery() == true }.getOrDefault(false)
        // A start the system refuses rolls the session back and reports SEARCH_FAILED.
        if (!accepted) search.startRejected()
        publishSearch()
        mutableState.update { it.copy(error = if (accepted) null else ObdDiscoveryError.SEARCH_FAILED) }
        if (accepted) {
            // Captured generation lets a timeout from an older search skip stopping a newer one.
            val generation = search.generation
            searchTimeout = scope.launch {
                delay(ObdSearchSession.SEARCH_TIMEOUT_MS)
                if (search.isActive(generation)) stopDiscovery()
            }
        }
    }

    fun select(selected: ObdAdapter) {
        if (closed) return
        if (pendingAdapter != null || !permitted(discovery = false)) return
        stopDiscovery()
        clearPairing()
        mutableState.update { it.copy(error = null) }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, caught
            // below as PAIRING_FAILED.
            val device = adapter?.getRemoteDevice(selected.address) ?: return
            // Already bonded: connect directly without entering the pending state.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                onConnect(selected.copy(paired = true))
                return
            }
            pendingAdapter = selected
            mutableState.update { it.copy(pairingAddress = selected.address) }
            // A bond already in progress is reused; otherwise createBond must return true.
            val started = device.bondState == BluetoothDevice.BOND_BONDING || device.createBond()
            if (!started) {
                clearPairing()
                mutableState.update { it.copy(error = ObdDiscoveryError.PAIRING_FAILED) }
                return
            }
            pairingTimeout = scope.launch {
                delay(60_000L)
                // Fires only if the same adapter is still pending after 60 s.
                if (pendingAdapter?.address == selected.address) {
                    clearPairing()
                    mutableState.update { it.copy(error = ObdDiscoveryError.PAIRING_TIMEOUT) }
                }
            }
        } catch (e: SecurityException) {
            clearPairing()
            mutableState.update { it.copy(error = ObdDiscoveryError.PERMISSION) }
        } catch (e: IllegalArgumentException) {
            clearPairing()
            mutableState.update { it.copy(error = ObdDiscoveryError.PAIRING_FAILED) }
        }
    }

    fun stopDiscovery() {
        // Worked out before search.stop changes the phase, so cancelDiscovery targets the search
        // that was active.
        val shouldCancel = search.searching || (search.phase == ObdSearchPhase.DRAINING && drainTimeout == null)
        search.stop()
        searchTimeout?.cancel()
        searchTimeout = null
        // A stop that leaves the session DRAINING starts one drain timer, which tells the session,
        // clears itself and republishes.
        if (search.phase == ObdSearchPhase.DRAINING && drainTimeout == null) {
            val generation = search.generation
            drainTimeout = scope.launch {
                delay(ObdSearchSession.DRAIN_TIMEOUT_MS)
                search.drainTimedOut(generation)
                drainTimeout = null
                publishSearch()
            }
        }
        publishSearch()
        // cancelDiscovery is issued only with scan permission, and its failures are ignored.
        if (shouldCancel && permitted(discovery = true)) runCatching { adapter?.cancelDiscovery() }
    }

    /**
     * Unlike close, keeps the receiver registered so the object stays usable.
     */
    fun detachPanel() {
        stopDiscovery()
        clearPairing()
    }

    private fun cancelSearchJobs() {
        searchTimeout?.cancel()
        searchTimeout = null
        drainTimeout?.cancel()
        drainTimeout = null
    }

    /**
     * Shared by the broadcast and refresh paths when the radio reports STATE_OFF.
     */
    private fun radioOff() {
        cancelSearchJobs()
        search.bluetoothOff()
        publishSearch()
    }

    /**
     * Must follow every session change, or observers keep a stale search phase and adapter list.
     */
    private fun publishSearch() {
        mutableState.update {
            it.copy(
                searching = search.searching,
                searchCompleted = search.completed,
                searchPhase = search.phase,
                adapters = search.adapters,
            )
        }
    }

    /**
     * Drops the pending selection and its timeout; the bond request itself is left as is.
     */
    fun cancelPairing() = clearPairing()

    private fun clearPairing() {
        pendingAdapter = null
        pairingTimeout?.cancel()
        pairingTimeout = null
        mutableState.update { it.copy(pairingAddress = null) }
    }

    /**
     * An empty permission list counts as granted, as for non-discovery calls below API 31.
     */
    private fun permitted(discovery: Boolean): Boolean = obdPermissions(Build.VERSION.SDK_INT, discovery)
        .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun BluetoothDevice.toAdapter() = ObdAdapter(
        address = address,
        name = name,
        paired = bondState == BluetoothDevice.BOND_BONDED,
    )

    /**
     * API 33 and later use the typed getParcelableExtra; older versions the deprecated form.
     */
    private fun device(intent: Intent): BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

    override fun close() {
        // A second call does nothing.
        if (closed) return
        stopDiscovery()
        // Set after stopDiscovery so late broadcasts are ignored; the receiver is unregistered
        // last.
        closed = true
        clearPairing()
        cancelSearchJobs()
        search.close()
        publishSearch()
        context.unregisterReceiver(receiver)
    }
}
