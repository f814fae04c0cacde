/*
 * Shows a Compose dialog that takes the user from checking Bluetooth support, permission and power
 * state through searching for, picking, pairing and connecting an OBD adapter. It reads two flows:
 * the discovery state (support, permission, enabled, location, adapters, search phase, pairing,
 * errors) and the vehicle's connection state (stored adapter, phase, status). The permission and
 * enable-Bluetooth launchers form a chain: a permission grant triggers the enable prompt when
 * Bluetooth is off, and either step starts discovery when a search was requested. Resume and stop
 * lifecycle events refresh the discovery state and halt discovery, and ObdAdapterList draws the
 * adapters, paired ones first.
 */
package br.com.fenrenex.drive.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.vehicle.ObdAdapter
import br.com.fenrenex.drive.vehicle.ObdConnectionPhase
import br.com.fenrenex.drive.vehicle.ObdDiscoveryError
import br.com.fenrenex.drive.vehicle.ObdSearchPhase
import br.com.fenrenex.drive.vehicle.VehicleRuntime
import br.com.fenrenex.drive.vehicle.obdPermissions

/**
 * Top-level dialog; the when block further down picks the first blocking condition (unsupported,
 * not permitted, disabled), and only then shows the adapter picker when choosingAdapter is set.
 */
@Composable
fun ObdConnectionDialog(vehicle: VehicleRuntime, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val externalAction = LocalExternalActionGuard.current
    // The picker starts open only when no adapter address is stored. Keying on vehicle resets it
    // for a different vehicle, and the state object is kept so ObdConnectionDialogAdapterLabel can
    // read it directly.
    val choosingAdapterState = remember(vehicle) { mutableStateOf(vehicle.obdConnection.value.adapterAddress == null) }
    var choosingAdapter by choosingAdapterState
    // Remembered per vehicle so the same discovery instance survives recompositions and the
    // effects keyed on it do not restart.
    val discovery = remember(vehicle) { vehicle.obdDiscovery }
    val state by discovery.state.collectAsStateWithLifecycle()
    val connection by vehicle.obdConnection.collectAsStateWithLifecycle()
    // Leave the adapter picker once a connection attempt starts.
    LaunchedEffect(connection.phase) {
        if (connection.phase == ObdConnectionPhase.CONNECTING) choosingAdapter = false
    }
    // Set when any requested permission is refused, and re-checked on resume.
    var permissionDenied by remember { mutableStateOf(false) }
    // Set when launching a system screen or request throws; only prepare() clears it again.
    var actionError by remember { mutableStateOf(false) }
    // Records whether the flow that asked for permission or for Bluetooth also wants a search, so
    // the later callbacks know whether to start discovery.
    var searchAfterPermission by remember { mutableStateOf(false) }
    // Runs whatever the result code: discovery is refreshed, a search starts only if Bluetooth is
    // now on and one was requested, and the flag is cleared either way so a later enable cannot
    // start a stale search.
    val enableBluetooth = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        discovery.refresh()
        if (discovery.state.value.enabled && searchAfterPermission) discovery.startDiscovery()
        searchAfterPermission = false
    }

    // launch can throw when nothing handles the request; runCatching turns any such failure into
    // the action error message.
    fun enable() {
        runCatching { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            .onFailure { actionError = true }
    }

    // Any false entry counts as denial, for example {scan: true, connect: false}; an empty result
    // map counts as granted because any() on an empty collection is false. On a grant with
    // Bluetooth off, searchAfterPermission is kept so the enable callback can start the search.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionDenied = result.values.any { !it }
        discovery.refresh()
        if (!permissionDenied) {
            if (!discovery.state.value.enabled) {
                enable()
            } else if (searchAfterPermission) {
                discovery.startDiscovery()
                searchAfterPermission = false
            }
        }
    }

    // The returned object is the effect's disposal result, so its cleanup runs when the dialog
    // leaves composition or the discovery instance changes.
    DisposableEffect(discovery) {
        ObdConnectionDialogDisposer(discovery)
    }

    // One handler is shared by outside-tap dismissal and the close button.
    val dismiss = ObdConnectionDialogDismissAction(discovery, onDismiss)

    // The permission list depends on the SDK level and on whether a search follows, so the same
    // list must be used when re-checking on resume.
    fun prepare(startSearch: Boolean) {
        actionError = false
        searchAfterPermission = startSearch
        runCatching { permissions.launch(obdPermissions(Build.VERSION.SDK_INT, startSearch).toTypedArray()) }
            .onFailure { actionError = true }
    }

    // Runs through the external action guard. Only the app-details action gets a "package:" data
    // URI pointing at this app; the other actions open generic settings screens, and any throw
    // sets actionError.
    fun openSettings(action: String) {
        externalAction {
            try {
                context.startActivity(Intent(action).apply {
                    if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                        data = Uri.parse("package:${context.packageName}")
                    }
                })
            } catch (_: Throwable) {
                actionError = true
            }
        }
    }

    // Settings changes made outside the app show up here. A denial is cleared only once every
    // permission in the list is granted again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        discovery.refresh()
        if (permissionDenied) {
            permissionDenied = obdPermissions(
                Build.VERSION.SDK_INT,
                searchAfterPermission
            ).any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        }
    }

    // Discovery is halted whenever the screen is no longer visible.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { discovery.stopDiscovery() }
    // Busy means a connection attempt or a pairing is in progress. It hides reconnect and
    // change-adapter, disables the adapter list and the search button, and switches the disconnect
    // label.
    val busy = connection.phase == ObdConnectionPhase.CONNECTING || state.pairingAddress != null

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.obd_close)) } },
        modifier = Modifier.testTag("obd-dialog"),
        icon = { Icon(Icons.Outlined.Build, contentDescription = null) },
        title = { Text(stringResource(R.string.obd_connect_title)) },
        containerColor = FenreNexColors.surfaceRaised,
        text = {
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(stringResource(R.string.obd_setup_instructions), color = FenreNexColors.textSecondary)
                // This section shows only when an address is stored, which the !! dereferences
                // below rely on.
                if (connection.adapterAddress != null) {
                    Text(stringResource(R.string.obd_selected_reader), fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (connection.phase == ObdConnectionPhase.CONNECTED) {
                            Icon(
                                Icons.Outlined.CheckCircle,
                                contentDescription = null,
                                tint = FenreNexColors.success
                            )
                        }
                        if (connection.phase == ObdConnectionPhase.CONNECTING) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                        Column {
                            Text(connection.adapterName ?: stringResource(R.string.obd_unnamed_adapter), fontWeight = FontWeight.Bold)
                            // Only the last 8 characters are shown, e.g. "00:11:22:33:44:55"
                            // becomes "33:44:55".
                            Text(
                                stringResource(R.string.obd_device_address, connection.adapterAddress!!.takeLast(8)),
                                color = FenreNexColors.textMuted
                            )
                            Text(
                                connection.status,
                                color = if (connection.phase == ObdConnectionPhase.ERROR) FenreNexColors.warning else FenreNexColors.textSecondary
                            )
                        }
                    }
                    // A connected adapter gets a note instead of a button; reconnect is offered
                    // only when idle and Bluetooth is on.
                    if (connection.phase == ObdConnectionPhase.CONNECTED) {
                        Text(stringResource(R.string.obd_reconnect_note), color = FenreNexColors.textMuted)
                    } else if (!busy && state.enabled) {
                        // Discovery is stopped and the picker closed before reconnecting with the
                        // stored address and name.
                        Button(
                            onClick = {
                                discovery.stopDiscovery()
                                choosingAdapter = false
                                vehicle.connectObd(connection.adapterAddress!!, connection.adapterName)
                            },
                            modifier = Modifier.fillMaxWidth().testTag("obd-reconnect")
                        ) {
                            Text(stringResource(R.string.obd_reconnect))
                        }
                    }
                    if (!busy) {
                        // Toggles the picker and stops any running search; the refresh makes the
                        // state current before a new search is offered.
                        TextButton(
                            onClick = { choosingAdapter = !choosingAdapter; discovery.stopDiscovery(); discovery.refresh() },
                            modifier = Modifier.testTag("obd-change-adapter")
                        ) {
                            with(ObdConnectionDialogAdapterLabel(choosingAdapterState)) { Label() }
                        }
                    }
                    HorizontalDivider(color = FenreNexColors.border)
                }
                // The click reads discovery.state.value live rather than the composed snapshot:
                // during pairing it only cancels the pairing, otherwise it disconnects and reopens
                // the picker.
                if (connection.adapterAddress != null || state.pairingAddress != null) {
                    TextButton(
                        onClick = {
                            if (discovery.state.value.pairingAddress != null) discovery.cancelPairing() else {
                                vehicle.disconnectObd()
                                choosingAdapter = true
                            }
                        },
                        modifier = Modifier.testTag("obd-disconnect")
                    ) { with(ObdConnectionDialogBusyLabel(busy)) { Label() } }
                }
                when {
                    // Branch order sets priority, so a device that lacks permission and also has
                    // Bluetooth off sees only the permission prompt first.
                    !state.supported -> Text(stringResource(R.string.obd_bluetooth_unsupported), color = FenreNexColors.warning)
                    !state.permitted -> {
                        Text(stringResource(R.string.obd_permission_explanation))
                        // Asks for permission without starting a search; the grant callback may
                        // still chain to the enable prompt.
                        Button(
                            onClick = { prepare(startSearch = false) },
                            modifier = Modifier.fillMaxWidth().testTag("obd-permission")
                        ) {
                            Text(stringResource(R.string.obd_allow_bluetooth))
                        }
                    }

                    !state.enabled -> {
                        Text(stringResource(R.string.obd_bluetooth_disabled))
                        Button(
                            onClick = { enable() },
                            modifier = Modifier.fillMaxWidth().testTag("obd-enable-bluetooth")
                        ) { Text(stringResource(R.string.obd_enable_bluetooth)) }
                    }

                    choosingAdapter -> {
                        Text(stringResource(R.string.obd_choose_adapter), fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.obd_device_list_note), color = FenreNexColors.textSecondary)
                        // The list's enabled flag comes from the last composition, so the click
                        // checks the live connection phase again before selecting.
                        ObdAdapterList(state.adapters, enabled = !busy) {
                            if (vehicle.obdConnection.value.phase != ObdConnectionPhase.CONNECTING) discovery.select(it)
                        }
                        // Pairing instructions take precedence; the empty-list message appears
                        // only while no search is running.
                        if (state.pairingAddress != null) {
                            Text(stringResource(R.string.obd_pairing_instructions), color = FenreNexColors.accent)
                        } else if (state.adapters.isEmpty() && !state.searching) {
                            Text(stringResource(R.string.obd_no_adapters), color = FenreNexColors.textSecondary)
                        }
                        // Without location the warning appears and the search button below stays
                        // disabled.
                        if (!state.locationEnabled) {
                            Text(stringResource(R.string.obd_location_required), color = FenreNexColors.warning)
                            OutlinedButton(
                                onClick = { openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS) },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(stringResource(R.string.obd_enable_location))
                            }
                        }
                        // The completion note is hidden while a connect or pairing is running.
                        if (state.searchCompleted && !busy) Text(
                            stringResource(R.string.obd_search_complete),
                            modifier = Modifier.testTag("obd-search-complete"),
                            color = FenreNexColors.textSecondary
                        )
                        // Draining and recovery take precedence over the searching row. The search
                        // button goes through prepare(true), so permissions are requested first
                        // and the grant callback starts discovery.
                        when {
                            state.searchPhase == ObdSearchPhase.DRAINING -> Text(
                                stringResource(R.string.obd_search_finishing),
                                modifier = Modifier.testTag("obd-search-finishing"),
                                color = FenreNexColors.textSecondary
                            )
                            state.searchPhase == ObdSearchPhase.RECOVERY_REQUIRED -> {
                                Text(
                                    stringResource(R.string.obd_search_reset_required),
                                    modifier = Modifier.testTag("obd-search-recovery"),
                                    color = FenreNexColors.warning
                                )
                                // Recovery sends the user to the system Bluetooth settings.
                                OutlinedButton(
                                    onClick = { openSettings(Settings.ACTION_BLUETOOTH_SETTINGS) },
                                    modifier = Modifier.fillMaxWidth().testTag("obd-reset-bluetooth")
                                ) {
                                    Text(stringResource(R.string.obd_open_bluetooth))
                                }
                            }

                            state.searching -> {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                    Text(stringResource(R.string.obd_searching))
                                }
                                // Stops the running search in place; the picker stays open.
                                TextButton(
                                    onClick = discovery::stopDiscovery,
                                    modifier = Modifier.testTag("obd-stop-search")
                                ) { Text(stringResource(R.string.obd_stop_search)) }
                            }

                            else -> Button(
                                onClick = { prepare(startSearch = true) },
                                modifier = Modifier.fillMaxWidth().testTag("obd-search"),
                                enabled = !busy && state.locationEnabled
                            ) { Text(stringResource(R.string.obd_search_adapters)) }
                        }
                    }
                }
                // Shown for a denial from the local request or a permission error reported by
                // discovery, with a link to this app's settings page.
                if (permissionDenied || state.error == ObdDiscoveryError.PERMISSION) {
                    Text(stringResource(R.string.obd_permission_denied), color = FenreNexColors.warning)
                    TextButton(onClick = { openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) }) {
                        Text(stringResource(R.string.obd_open_permissions))
                    }
                }
                // PERMISSION is excluded because it is handled above. SEARCH_FAILED, SEARCH_BUSY
                // and PAIRING_TIMEOUT have their own messages, and every other error falls back to
                // the pairing-failed text.
                state.error?.takeIf { it != ObdDiscoveryError.PERMISSION }?.let { error ->
                    val text = when (error) {
                        ObdDiscoveryError.SEARCH_FAILED -> R.string.obd_search_failed
                        ObdDiscoveryError.SEARCH_BUSY -> R.string.obd_search_busy
                        ObdDiscoveryError.PAIRING_TIMEOUT -> R.string.obd_pairing_timeout
                        else -> R.string.obd_pairing_failed
                    }
                    Text(stringResource(text), color = FenreNexColors.warning)
                }
                // The message stays until prepare() runs again, even if a later action succeeds.
                if (actionError) Text(stringResource(R.string.obd_action_unavailable), color = FenreNexColors.warning)
                Spacer(Modifier.height(2.dp))
                Text(stringResource(R.string.obd_compatibility_note), color = FenreNexColors.textMuted)
            }
        }
    )
}

/**
 * Draws adapters in two passes, paired (true) then nearby (false), skipping a group and its
 * heading when empty. key(address) ties each button's composition to its address so items keep
 * identity when the list reorders.
 */
@Composable
fun ObdAdapterList(adapters: List<ObdAdapter>, enabled: Boolean, onSelect: (ObdAdapter) -> Unit) {
    listOf(true, false).forEach { paired ->
        val group = adapters.filter { it.paired == paired }
        if (group.isNotEmpty()) {
            Text(
                stringResource(if (paired) R.string.obd_paired_heading else R.string.obd_nearby_heading),
                fontWeight = FontWeight.Bold
            )
            group.forEach { adapter ->
                key(adapter.address) {
                    OutlinedButton(
                        onClick = { onSelect(adapter) },
                        modifier = Modifier.fillMaxWidth().testTag("obd-adapter-${adapter.address}"),
                        enabled = enabled
                    ) {
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // A null name falls back to the unnamed-adapter label, as in the
                            // selected-reader section.
                            Text(adapter.name ?: stringResource(R.string.obd_unnamed_adapter), fontWeight = FontWeight.Bold)
                            Text(
                                stringResource(R.string.obd_device_address, adapter.address.takeLast(8)),
                                color = FenreNexColors.textMuted
                            )
                            // The subtitle tells a paired adapter apart from one that still needs
                            // pairing before it can connect.
                            Text(
                                stringResource(if (adapter.paired) R.string.obd_paired_adapter else R.string.obd_pair_and_connect),
                                color = FenreNexColors.textSecondary
                            )
                        }
                    }
                }
            }
        }
    }
}
