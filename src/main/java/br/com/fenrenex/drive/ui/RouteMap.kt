/*
 * Shows a dark route map when Google Play Services is available, and otherwise a notice whose
 * button launches the Play Services resolution intent. RouteMap rechecks availability on every
 * resume and after a cancelled resolution, so coming back from an update swaps the notice for the
 * map. GoogleRouteMap owns a MapView and forwards host lifecycle and memory-pressure events to it.
 * It waits for the async map callback to build a renderer, then pushes position and demo labels
 * into it while started. A load timeout turns the spinner into a retry notice, and retrying bumps
 * a counter that keys the MapView and its remembered state.
 */
package br.com.fenrenex.drive.ui

import android.app.PendingIntent
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.map.validMapPosition
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapColorScheme
import kotlinx.coroutines.delay

/**
 * How long the map may stay unloaded while the host is started before the retry notice replaces
 * the spinner. Stopped time doesn't count, because the timer starts over on each start.
 */
private const val MAP_LOAD_TIMEOUT_MILLIS = 20_000L

@Composable
fun RouteMap(modifier: Modifier, latitude: Double?, longitude: Double?, demo: Boolean) {
    val context = LocalContext.current
    val externalActionGuard = LocalExternalActionGuard.current
    val owner = LocalLifecycleOwner.current
    val availability = remember { GoogleApiAvailability.getInstance() }
    // Held as state so the resume observer and the cancelled-intent handler can overwrite it,
    // which recomposes between notice and map.
    var status by remember { mutableIntStateOf(availability.isGooglePlayServicesAvailable(context)) }
    // Recheck on each resume, since Play Services may have been installed or updated while the
    // host was away. Keyed on owner and context so the observer follows them.
    DisposableEffect(owner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                status = availability.isGooglePlayServicesAvailable(context)
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    if (status != ConnectionResult.SUCCESS) {
        // Keyed on status so a new error code gets its own resolution intent; the zero is the
        // request code. A null result makes action null, and MapNotice then shows no button.
        val pendingIntent = remember(status) {
            availability.getErrorResolutionPendingIntent(
                context,
                status,
                0
            )
        }
        val action = pendingIntent?.let {
            {
                externalActionGuard {
                    try {
                        it.send()
                    } catch (_: PendingIntent.CanceledException) {
                        status = availability.isGooglePlayServicesAvailable(context)
                    }
                }
            }
        }
        MapNotice(
            modifier = modifier,
            message = stringResource(R.string.map_play_services_required),
            onAction = action,
            actionLabel = stringResource(R.string.map_update_play_services)
        )
        // Returning here keeps GoogleRouteMap out of composition, so no MapView exists without
        // Play Services.
        return
    }
    GoogleRouteMap(
        modifier = modifier,
        latitude = latitude,
        longitude = longitude,
        demo = demo
    )
}

@Composable
private fun GoogleRouteMap(modifier: Modifier, latitude: Double?, longitude: Double?, demo: Boolean) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Changed only by the retry button. Each increment builds a new MapView and, through the
    // view-keyed remembers below, fresh renderer, loaded and loadDelayed state; the old view is
    // torn down in onDispose.
    var retryCount by remember { mutableIntStateOf(0) }
    val view = remember(context, owner, retryCount) {
        MapView(
            context,
            GoogleMapOptions()
                .mapColorScheme(MapColorScheme.DARK)
                .backgroundColor(Color.rgb(10, 16, 34))
                .compassEnabled(false)
                .mapToolbarEnabled(false)
                .zoomControlsEnabled(false)
        ).apply { onCreate(Bundle()) }
    }
    // Keyed on view so a recreated MapView starts with no renderer, unloaded and with the timeout
    // flag cleared.
    val renderer = remember(view) { mutableStateOf<GoogleRouteRenderer?>(null) }
    val loaded = remember(view) { mutableStateOf(false) }
    val loadDelayed = remember(view) { mutableStateOf(false) }
    val accessibilityDescription = stringResource(R.string.map_accessibility_description)
    val demoFirstStop = stringResource(R.string.ui_map_stop_demo, 1)
    val demoLastStop = stringResource(R.string.ui_map_stop_demo, 3)
    val devicePosition = stringResource(R.string.ui_map_device_position)
    // Null whenever validMapPosition returns null. The renderer then gets a null position, and the
    // centre button stays hidden.
    val position = validMapPosition(latitude, longitude)?.let { LatLng(it.first, it.second) }

    DisposableEffect(view, owner, context) {
        // These flags record which MapView callbacks have been delivered, so onStart and onResume
        // are never repeated and each is matched by one onStop or onPause. disposed lets async
        // callbacks that arrive after teardown be dropped.
        var started = false
        var resumed = false
        var disposed = false
        fun pause() {
            if (resumed) {
                view.onPause()
                resumed = false
            }
        }
        // stop pauses first, so the view always sees pause before stop.
        fun stop() {
            pause()
            if (started) {
                view.onStop()
                started = false
            }
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!started) {
                    view.onStart()
                    started = true
                }
                Lifecycle.Event.ON_RESUME -> if (!resumed) {
                    view.onResume()
                    resumed = true
                }
                Lifecycle.Event.ON_PAUSE -> pause()
                Lifecycle.Event.ON_STOP -> stop()
                else -> Unit
            }
        }
        val memoryCallbacks = object : ComponentCallbacks2 {
            override fun onLowMemory() = view.onLowMemory()
            // Only levels at or above RUNNING_LOW are forwarded. RUNNING_MODERATE is below it and
            // ignored, while UI_HIDDEN and the background levels are above it and trigger
            // onLowMemory.
            override fun onTrimMemory(level: Int) {
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) view.onLowMemory()
            }

            override fun onConfigurationChanged(newConfig: Configuration) {
                Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        context.registerComponentCallbacks(memoryCallbacks)
        // Brings the view up to the host's current state if it is already started or resumed. The
        // flags make this a no-op when the observer has already delivered those events.
        if (!started && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            view.onStart()
            started = true
        }
        if (!resumed && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            view.onResume()
            resumed = true
        }
        // The callback can arrive after a retry or after leaving composition. disposed then drops
        // it, so no renderer is attached to a destroyed view and loaded is never set for a stale
        // map.
        view.getMapAsync { googleMap ->
            if (!disposed) {
                renderer.value = GoogleRouteRenderer(googleMap)
                googleMap.setOnMapLoadedCallback { if (!disposed) loaded.value = true }
            }
        }
        // Listeners are removed first so no lifecycle event restarts the view. The view is then
        // paused and stopped, the renderer disposed, and the view destroyed last.
        onDispose {
            disposed = true
            owner.lifecycle.removeObserver(observer)
            context.unregisterComponentCallbacks(memoryCallbacks)
            stop()
            renderer.value?.dispose()
            view.onDestroy()
        }
    }

    // Keyed on loaded so the timer is cancelled once loading finishes. repeatOnLifecycle restarts
    // the full delay each time the host starts again, so 15 s visible, then background, then 10 s
    // visible never reaches 20,000 ms. Only a new view clears loadDelayed.
    LaunchedEffect(view, owner, loaded.value) {
        if (!loaded.value) {
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                delay(MAP_LOAD_TIMEOUT_MILLIS)
                loadDelayed.value = true
            }
        }
    }

    // Runs again when the renderer first appears or any input changes, including the resolved
    // label strings. The update is also repeated on each return to started.
    LaunchedEffect(
        renderer.value,
        owner,
        position,
        demo,
        demoFirstStop,
        demoLastStop,
        devicePosition
    ) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            renderer.value?.update(position, demo, demoFirstStop, demoLastStop, devicePosition)
        }
    }

    Box(
        modifier = modifier
            .background(FenreNexColors.surface)
            .testTag(if (loaded.value) "google-map-loaded" else "google-map-loading")
    ) {
        // AndroidView runs its factory only once per instance, so keying on view makes a retried
        // MapView get its own AndroidView.
        key(view) {
            AndroidView(
                factory = { view },
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { this.contentDescription = accessibilityDescription }
            )
        }
        // The timeout notice takes the place of the spinner, and both vanish once the map loads,
        // even after the timeout has fired.
        if (loadDelayed.value && !loaded.value) {
            MapNotice(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FenreNexColors.surface.copy(alpha = 0.96f)),
                message = stringResource(R.string.map_load_failed),
                onAction = { retryCount++ },
                actionLabel = stringResource(R.string.map_retry)
            )
        } else if (!loaded.value) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(28.dp),
                color = FenreNexColors.primary,
                strokeWidth = 2.dp
            )
        }
        // Shown only for a loaded, non-demo map with a valid position. Clicking passes the current
        // position to the renderer.
        if (loaded.value && !demo && position != null) {
            IconButton(
                onClick = {
                    renderer.value?.center(
                        position
                    )
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 24.dp)
                    .background(FenreNexColors.surfaceRaised, CircleShape)
            ) {
                Icon(
                    Icons.Default.DirectionsCar,
                    contentDescription = stringResource(R.string.map_center_position),
                    tint = FenreNexColors.primary
                )
            }
        }
    }
}

@Composable
private fun MapNotice(modifier: Modifier, message: String, onAction: (() -> Unit)? = null, actionLabel: String = "") {
    // Centres the message with the optional button below it. When onAction is null, only the
    // message shows and actionLabel is unused.
    Column(
        modifier = modifier.padding(horizontal = 20.dp, vertical = 46.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            message,
            color = FenreNexColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
        if (onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}
