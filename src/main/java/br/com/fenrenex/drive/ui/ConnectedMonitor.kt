/*
 * Works out and shows the connected-driving monitoring status. rememberConnectedMonitor turns
 * platform configuration, session monitoring, vehicle position and camera readiness into
 * lifecycle-aware Compose state. It rechecks location and camera permissions and GPS when the
 * effect starts, on every resume and on every location-provider broadcast, and starts DriveService
 * when all the start conditions hold. It then reduces everything into one MonitoringStatus: a
 * single message chosen by priority, plus two flags. ConnectedMonitorStatus renders that status,
 * with buttons for authorizing and for opening location settings.
 */
package br.com.fenrenex.drive.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.session.DriveService
import br.com.fenrenex.drive.session.DriveSession
import br.com.fenrenex.drive.ui.theme.FenreNexColors

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
@Suppress("DEPRECATION")
fun rememberConnectedMonitor(
    platform: PlatformClient,
    demo: Boolean,
    refreshKey: Int,
): MonitoringStatus {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Mapping and distinctUntilChanged make only changes of the configured flag reach the UI. The
    // initial value is read from the current state, so the first frame already shows the real
    // flag.
    val configured by remember(platform) {
        platform.state
            .map { it.configured }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(initialValue = platform.state.value.configured)
    val monitoring by DriveSession.monitoring.collectAsStateWithLifecycle()
    val runtime = remember(context) { DriveSession.runtime(context) }
    val camera = remember(context) { DriveSession.camera(context) }
    // True only when latitude and longitude are both non-null; a state with a latitude but a null
    // longitude counts as no fix.
    val hasVehicleFix by remember(runtime) {
        runtime.state
            .map { state -> state.latitude != null && state.longitude != null }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(initialValue = runtime.state.value.latitude != null && runtime.state.value.longitude != null)
    val cameraReady by remember(camera) {
        camera.state
            .map { it.ready }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(initialValue = camera.state.value.ready)
    // These three flags are written only by refresh() inside the effect. The effect runs after
    // composition, so the first frame reports location permission as missing.
    val hasLocationPermission = remember { mutableStateOf(false) }
    val hasCameraPermission = remember { mutableStateOf(false) }
    val gpsEnabled = remember { mutableStateOf(false) }

    // A change to any key disposes the effect and runs it again, which registers the observer and
    // receiver anew and calls refresh() at once. Changing refreshKey is therefore a way for the
    // caller to force a recheck.
    DisposableEffect(lifecycleOwner, configured, demo, refreshKey) {
        // Re-reads permissions and GPS state, and starts the drive service once everything is in place.
        fun refresh() {
            hasLocationPermission.value = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
            hasCameraPermission.value = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
            val locationManager = context.getSystemService(LocationManager::class.java)
            // GPS counts as enabled only when system location is on and the GPS provider is on. An
            // exception from isProviderEnabled is turned into false.
            gpsEnabled.value = locationManager != null &&
                locationManager.isLocationEnabled &&
                runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)

            // The live platform state is read here because refresh() can also run from the
            // receiver or the observer. The camera permission is not a start condition. The
            // RESUMED check keeps the service start to times when the screen is in the foreground.
            if (
                !demo &&
                platform.state.value.configured &&
                hasLocationPermission.value &&
                gpsEnabled.value &&
                lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED
            ) {
                // If the start throws, the failure is reported through DriveSession.fail with a
                // localized message instead of crashing the composition.
                runCatching {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, DriveService::class.java),
                    )
                }.onFailure {
                    DriveSession.fail(context.getString(R.string.remote_journey_start_failed))
                }
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        // Catches GPS being switched on or off while the screen stays resumed, which no lifecycle
        // event would report.
        val gpsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) = refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ContextCompat.registerReceiver(
            context,
            gpsReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        refresh()
        // Removing both registrations keeps a rerun of the effect from stacking duplicate
        // observers and receivers.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            context.unregisterReceiver(gpsReceiver)
        }
    }

    // A null message makes ConnectedMonitorStatus render nothing.
    if (demo || !configured) return MonitoringStatus(null, needsPermission = false, needsGps = false)
    // The first failing check wins. For example, with location granted, GPS on and monitoring
    // active but no fix, the result is monitor_waiting_gps, even if the camera permission is
    // denied.
    val message = when {
        !hasLocationPermission.value -> R.string.monitor_location_permission
        !gpsEnabled.value -> R.string.monitor_gps_disabled
        !monitoring -> R.string.monitor_starting
        !hasVehicleFix -> R.string.monitor_waiting_gps
        !hasCameraPermission.value -> R.string.monitor_camera_permission
        !cameraReady -> R.string.monitor_camera_waiting
        else -> R.string.monitor_active
    }
    // needsPermission covers both permissions, so the authorize button can show while the message
    // is about GPS or starting.
    return MonitoringStatus(
        message = message,
        needsPermission = !hasLocationPermission.value || !hasCameraPermission.value,
        needsGps = !gpsEnabled.value,
    )
}

@Composable
fun ConnectedMonitorStatus(
    status: MonitoringStatus,
    onAuthorize: () -> Unit,
) {
    val context = LocalContext.current
    val externalActionGuard = LocalExternalActionGuard.current
    // When message is null, the function returns before emitting any UI.
    val message = status.message ?: return
    Column(
        modifier = Modifier.fillMaxWidth().testTag("monitoring-status"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the active message uses the success color; every other state uses the warning
        // color.
        Text(
            text = stringResource(message),
            color = if (message == R.string.monitor_active) FenreNexColors.success else FenreNexColors.warning,
            fontSize = 12.sp,
        )
        Text(
            text = stringResource(R.string.monitor_journey_independent),
            color = FenreNexColors.textMuted,
            fontSize = 12.sp,
        )
        if (status.needsPermission) {
            OutlinedButton(
                onClick = onAuthorize,
                modifier = Modifier.testTag("monitoring-authorize"),
            ) {
                Text(text = stringResource(R.string.monitor_authorize))
            }
        }
        if (status.needsGps) {
            // The settings screen is opened inside the block passed to externalActionGuard, not
            // launched directly from the click.
            OutlinedButton(
                onClick = {
                    externalActionGuard {
                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                },
            ) {
                Text(text = stringResource(R.string.monitor_enable_gps))
            }
        }
    }
}
