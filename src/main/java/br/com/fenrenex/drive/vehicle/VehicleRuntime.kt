/*
 * Runs an Android driving session by fusing motion sensors, GPS fixes and OBD adapter readings
 * into two observable state flows: one for the adapter connection and one for the vehicle.
 * Accelerometer callbacks go through onAcceleration. It keeps a two-second sample window for
 * calibrate(), projects each reading through the mount calibration into smoothed longitudinal and
 * lateral forces, and feeds those forces and the current speed to the event detector. currentSpeed
 * picks fresh OBD speed first and falls back to fresh GPS speed. Public commands are launched on a
 * main-thread scope, and location updates are delivered on the main looper. calibrate() only
 * succeeds after start() has collected samples, and stop resets everything except the event
 * history.
 */
package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import br.com.fenrenex.drive.R
import java.util.UUID
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Implements the listener interfaces itself so it can be passed directly to SensorManager and
 * LocationManager; close() cancels the scope, so an instance is not reusable afterwards.
 */
class VehicleRuntime(context: Context) : SensorEventListener, LocationListener, AutoCloseable {
    private val appContext = context.applicationContext
    /**
     * Holds the last adapter under "name" and "address": written on the first transition to
     * connected in onObdReading, cleared by disconnectObd, and read by startNow to reconnect.
     */
    private val obdPreferences = appContext.getSharedPreferences("obd_adapter", Context.MODE_PRIVATE)
    private val mutableObdConnection = MutableStateFlow(
        ObdConnectionState(
            adapterName = obdPreferences.getString("name", null),
            adapterAddress = obdPreferences.getString("address", null),
            status = appContext.getString(R.string.runtime_obd_disconnected)
        )
    )
    val obdConnection = mutableObdConnection.asStateFlow()
    /**
     * SupervisorJob keeps one failing command from cancelling the others; Main.immediate runs a
     * launched block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(
        VehicleState(status = appContext.getString(R.string.runtime_journey_stopped), obdStatus = appContext.getString(R.string.runtime_obd_disconnected))
    )
    val state = mutableState.asStateFlow()

    /**
     * Kept as a separate Lazy so close() can test isInitialized and avoid creating discovery just
     * to close it; each discovered adapter is connected through connectObd.
     */
    private val obdDiscoveryDelegate = lazy {
        ObdBluetoothDiscovery(appContext, scope) { discovered -> connectObd(discovered.address, discovered.name) }
    }
    internal val obdDiscovery by obdDiscoveryDelegate

    private val sensors = appContext.getSystemService(SensorManager::class.java)
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    private val accelerometer = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gravitySensor = sensors?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    /**
     * The rotation vector is only a fallback source of gravity, used when the device has no
     * gravity sensor.
     */
    private val rotationSensor = if (gravitySensor == null) sensors?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) else null
    private val gyroscope = sensors?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    private val detector = DrivingEventDetector()
    private val obdClient = BluetoothObdClient(appContext, scope, ::onObdReading)
    /**
     * Rolling window of at most two seconds of gravity-matched samples, filled even while
     * uncalibrated so calibrate() has data to average.
     */
    private val calibrationSamples = ArrayDeque<CalibrationSample>()

    private var running = false
    private var freshnessJob: Job? = null
    private var gravity: Vec3? = null
    /**
     * Sensor timestamp of the latest gravity reading; accelerometer samples more than 0.5 s after
     * it, or before it, are ignored.
     */
    private var gravityTimeNs = 0L
    private var gyroRate = 0.0
    private var mount: MountCalibration? = null
    private var filteredLongitudinal = 0.0
    private var filteredLateral = 0.0
    private var lastForceNs = 0L
    private var lastSensorPublishNs = 0L
    /**
     * Timestamp of the first sample in the current run of readings that disagree with the mount,
     * or null while they agree.
     */
    private var mountChangedSinceNs: Long? = null
    private var gpsSpeed: Double? = null
    /**
     * Both speed timestamps are on the SystemClock.elapsedRealtime clock in milliseconds; 0 means
     * no reading.
     */
    private var gpsTimeMs = 0L
    private var obdSpeed: Double? = null
    private var obdTimeMs = 0L

    fun start() { scope.launch { startNow() } }
    fun stop() { scope.launch { stopNow() } }
    /**
     * Name and address are recorded before connecting so onObdReading can persist them once the
     * connection succeeds.
     */
    fun connectObd(deviceAddress: String, name: String? = null) {
        scope.launch {
            mutableObdConnection.update { it.copy(adapterName = name, adapterAddress = deviceAddress) }
            obdClient.connect(deviceAddress)
        }
    }
    fun disconnectObd() {
        scope.launch {
            // Clearing the saved adapter first keeps the next startNow from reconnecting to it.
            obdPreferences.edit().clear().apply()
            obdClient.disconnect()
            mutableObdConnection.update { it.copy(adapterName = null, adapterAddress = null) }
        }
    }

    fun calibrate() {
        scope.launch {
            // The mount is dropped before any check, so a failed attempt leaves the runtime
            // uncalibrated instead of keeping the old mount.
            mount = null; detector.reset()
            mutableState.update { it.copy(longitudinalG = null, lateralG = null, calibrated = false) }
            val samples = calibrationSamples.toList()
            // Data counts as recent only if the newest sample is under 0.5 s old; the next line
            // also requires at least 20 samples spanning a full second. At the 20 ms sensor
            // period, the two-second window holds about 100.
            val recentData = samples.lastOrNull()?.timeNs?.let { SystemClock.elapsedRealtimeNanos() - it < 500_000_000L } == true
            if (!running || !recentData || samples.size < 20 || samples.last().timeNs - samples.first().timeNs < 1_000_000_000L) { return@launch calibrationError(appContext.getString(R.string.runtime_calibration_wait)) }
            val accelerationAverage = average(samples.map(CalibrationSample::acceleration))
            val earthAverage = average(samples.map(CalibrationSample::gravity))
            // Bias is the part of the average reading not explained by gravity; it must stay below
            // 0.5 in sensor units.
            val bias = accelerationAverage - earthAverage
            // The device must be held still: low spread around the mean and almost no rotation.
            val steady = samples.all { (it.acceleration - accelerationAverage).norm() < .45 && it.gyroRate < .08 }
            // A missing speed counts as 0, so calibration is allowed without any speed source;
            // otherwise the speed must be under 2 km/h.
            if (!steady || bias.norm() >= .5 || (currentSpeed().first ?: 0.0) >= 2.0) return@launch calibrationError(appContext.getString(R.string.runtime_calibration_stop))
            mount = MountCalibration.create(earthAverage, bias) ?: return@launch calibrationError(appContext.getString(R.string.runtime_mount_instruction))
            // Resetting lastForceNs makes the next force sample start the smoothing afresh.
            lastForceNs = 0L; mountChangedSinceNs = null
            mutableState.update { it.copy(calibrated = true, status = appContext.getString(R.string.runtime_calibrated_active), error = null) }
        }
    }

    private fun startNow() {
        if (running) return
        running = true
        val connectionPhase = mutableObdConnection.value.phase
        // The saved adapter is reconnected only when no connection is already in progress or
        // established.
        if (connectionPhase != ObdConnectionPhase.CONNECTING && connectionPhase != ObdConnectionPhase.CONNECTED) {
            obdPreferences.getString("address", null)?.let { connectObd(it, obdPreferences.getString("name", null)) }
        }
        mutableState.update { it.copy(running = true, status = appContext.getString(R.string.runtime_journey_waiting), error = null) }
        val canReadGravity = accelerometer != null && (gravitySensor != null || rotationSensor != null)
        // A sampling period of 20 000 µs asks for about 50 readings per second from each sensor.
        listOfNotNull(accelerometer, gravitySensor, rotationSensor, gyroscope).forEach { sensor ->
            sensors?.registerListener(this, sensor, 20_000)
        }
        if (!canReadGravity) mutableState.update { it.copy(error = appContext.getString(R.string.runtime_g_sensors_unavailable)) }
        val canUseGps = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (canUseGps && locationManager != null) {
            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Requests fixes at most once per second with no distance threshold, delivered
                    // on the main looper.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper())
                } else {
                    mutableState.update { it.copy(status = appContext.getString(R.string.runtime_journey_enable_gps)) }
                }
            } catch (error: Exception) {
                // Any exception from the provider calls, such as a SecurityException, becomes a
                // visible error instead of failing start.
                mutableState.update { it.copy(error = appContext.getString(R.string.runtime_gps_unavailable, error.message ?: appContext.getString(R.string.runtime_operation_failed))) }
            }
        } else {
            mutableState.update { it.copy(status = appContext.getString(R.string.runtime_journey_precise_location)) }
        }
        // Periodically drops stale position and force readings.
        freshnessJob = scope.launch {
            // Calls refreshSpeed once a second so speed expires even when no new reading arrives.
            // Position is cleared after 10 s without a fix, and forces after 1 s without a new
            // sample.
            while (running) {
                refreshSpeed()
                val nowMs = SystemClock.elapsedRealtime()
                if (gpsTimeMs > 0L && nowMs - gpsTimeMs > 10_000L) mutableState.update { it.copy(latitude = null, longitude = null) }
                if (lastForceNs > 0L && SystemClock.elapsedRealtimeNanos() - lastForceNs > 1_000_000_000L) {
                    mutableState.update { it.copy(longitudinalG = null, lateralG = null) }
                }
                delay(1_000)
            }
        }
    }

    private fun stopNow() {
        // running goes false first, so sensor and location callbacks that are already queued
        // return without changing state.
        running = false; freshnessJob?.cancel(); freshnessJob = null
        sensors?.unregisterListener(this); runCatching { locationManager?.removeUpdates(this) }
        obdClient.disconnect()
        gravity = null; gravityTimeNs = 0L; gyroRate = 0.0; mount = null
        calibrationSamples.clear(); detector.reset()
        gpsSpeed = null; gpsTimeMs = 0L; obdSpeed = null; obdTimeMs = 0L
        // Replaces the whole state with a fresh one and carries over only the event history.
        mutableState.update { VehicleState(status = appContext.getString(R.string.runtime_journey_stopped), obdStatus = appContext.getString(R.string.runtime_obd_disconnected), events = it.events) }
    }

    /**
     * Launched so it runs after commands already queued on the scope; the scope is cancelled last,
     * once stopNow has run.
     */
    override fun close() { scope.launch { if (obdDiscoveryDelegate.isInitialized()) obdDiscovery.close(); stopNow(); scope.cancel() } }

    override fun onLocationChanged(location: Location) {
        if (!running) return
        val nowMs = SystemClock.elapsedRealtime()
        // Converts the fix's elapsed-realtime nanoseconds to milliseconds. Fixes from the future,
        // older than 10 s, or with unknown or non-finite accuracy, or accuracy worse than 35 m,
        // are dropped.
        val sampleAge = nowMs - location.elapsedRealtimeNanos / 1_000_000L
        if (sampleAge !in 0L..10_000L || !location.hasAccuracy() || !location.accuracy.isFinite() || location.accuracy !in 0f..35f) return
        gpsTimeMs = location.elapsedRealtimeNanos / 1_000_000L
        // Speed is kept when the fix has one and its accuracy is unknown or at most 3 m/s, then
        // converted from m/s to km/h (10 m/s → 36 km/h). gpsTimeMs advances even when speed ends
        // up null.
        gpsSpeed = if (
            location.hasSpeed() && (
                !location.hasSpeedAccuracy() ||
                    location.speedAccuracyMetersPerSecond <= 3f
                )
        ) location.speed.toDouble().takeIf { it.isFinite() && it >= 0.0 }?.times(3.6) else null
        mutableState.update { it.copy(latitude = location.latitude, longitude = location.longitude) }
        refreshSpeed()
    }

    override fun onProviderEnabled(provider: String) = Unit
    /**
     * Only the GPS provider matters here; losing it clears position and speed immediately instead
     * of waiting for expiry.
     */
    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            gpsSpeed = null
            mutableState.update { it.copy(latitude = null, longitude = null, status = appContext.getString(R.string.runtime_journey_gps_disabled)) }
            refreshSpeed()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Events with fewer than three values or any non-finite component are ignored.
        if (!running || event.values.size < 3) return
        val value = Vec3(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble())
        if (!value.x.isFinite() || !value.y.isFinite() || !value.z.isFinite()) return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> onAcceleration(event.timestamp, value)
            Sensor.TYPE_GRAVITY -> { gravity = value; gravityTimeNs = event.timestamp }
            // The last row of the rotation matrix is the world's up axis in device coordinates.
            Sensor.TYPE_ROTATION_VECTOR -> { val rotation = FloatArray(9); SensorManager.getRotationMatrixFromVector(rotation, event.values); gravity = Vec3(rotation[6].toDouble(), rotation[7].toDouble(), rotation[8].toDouble()) * MountCalibration.STANDARD_GRAVITY; gravityTimeNs = event.timestamp }
            // Only the magnitude of the angular velocity is kept; calibrate() requires it below
            // 0.08 for every sample.
            Sensor.TYPE_GYROSCOPE -> gyroRate = value.norm()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun onAcceleration(timestampNs: Long, acceleration: Vec3) {
        val currentGravity = gravity ?: return
        if (timestampNs - gravityTimeNs !in 0L..500_000_000L) return
        calibrationSamples.addLast(CalibrationSample(timestampNs, acceleration, currentGravity, gyroRate))
        // Trims the window so it covers at most two seconds before the newest sample.
        while (calibrationSamples.isNotEmpty() && timestampNs - calibrationSamples.first().timeNs > 2_000_000_000L) calibrationSamples.removeFirst()
        val calibration = mount ?: return
        val gravityMagnitude = currentGravity.norm()
        // The mount still fits when gravity's magnitude is between 8 and 11.5 and the cosine
        // between the calibrated up axis and the current gravity direction exceeds 0.90, which is
        // about 25.8°.
        if (gravityMagnitude !in 8.0..11.5 || !(calibration.up.dot(currentGravity.normalized()) > .90)) {
            detector.reset()
            // A mismatch resets the detector at once, but the mount is only discarded after
            // mismatches have lasted more than 2 s. Samples during that grace period produce no
            // output.
            val firstChange = mountChangedSinceNs ?: timestampNs.also { mountChangedSinceNs = it }
            if (timestampNs - firstChange <= 2_000_000_000L) return
            mount = null
            return mutableState.update { it.copy(longitudinalG = null, lateralG = null, calibrated = false, error = appContext.getString(R.string.runtime_mount_changed)) }
        }
        mountChangedSinceNs = null
        val (longitudinal, lateral) = calibration.forces(acceleration, currentGravity)
        // Low-pass smoothing factor with a 150 ms time constant; restarts after long gaps.
        val smoothingFactor = if (lastForceNs == 0L || (timestampNs - lastForceNs) / 1e9 > .5) 1.0 else 1.0 - exp(-((timestampNs - lastForceNs) / 1e9).coerceAtLeast(.0) / .150)
        // At the 20 ms sensor period the factor is 1 − e^(−0.02/0.15) ≈ 0.125, so each sample
        // moves the filtered value about an eighth of the way toward the raw force. After a gap
        // over 0.5 s, the factor of 1 jumps straight to it.
        filteredLongitudinal += (longitudinal - filteredLongitudinal) * smoothingFactor
        filteredLateral += (lateral - filteredLateral) * smoothingFactor
        lastForceNs = timestampNs
        val (speed, _) = currentSpeed()
        val detectedEvents = detector.sample(timestampNs / 1_000_000L, filteredLongitudinal, filteredLateral, speed)
        // Without detected events, state is published at most every 200 ms to limit flow updates.
        if (detectedEvents.isEmpty() && timestampNs - lastSensorPublishNs < 200_000_000L) return
        lastSensorPublishNs = timestampNs
        mutableState.update {
            val events = detectedEvents.map { (type, force) ->
                DrivingEvent(UUID.randomUUID().toString(), System.currentTimeMillis(), type, force, speed!!)
            }
            // New events go in front, and the history is capped at the 100 most recent.
            it.copy(longitudinalG = filteredLongitudinal, lateralG = filteredLateral, events = (events + it.events).take(100))
        }
    }

    private fun onObdReading(reading: ObdReading) {
        // The phase is captured before the update, so the adapter is saved only on the transition
        // into connected, not on every reading.
        val previous = mutableObdConnection.value.phase
        mutableObdConnection.update { it.copy(phase = reading.phase, status = reading.status) }
        if (reading.connected && previous != ObdConnectionPhase.CONNECTED) {
            mutableObdConnection.value.let { connection ->
                obdPreferences.edit()
                    .putString("address", connection.adapterAddress)
                    .putString("name", connection.adapterName)
                    .apply()
            }
        }
        // speedUpdatedMs is compared with SystemClock.elapsedRealtime in currentSpeed, so it must
        // come from that clock.
        obdSpeed = reading.speedKmh; obdTimeMs = if (reading.speedKmh != null) reading.speedUpdatedMs else 0L
        mutableState.update { it.copy(rpm = reading.rpm, fuelPercent = reading.fuelPercent, coolantC = reading.coolantC, obdConnected = reading.connected, obdStatus = reading.status) }
        refreshSpeed()
    }

    private fun currentSpeed(): Pair<Double?, SpeedSource> {
        val nowMs = SystemClock.elapsedRealtime()
        // OBD wins while its reading is at most 5 s old, GPS while at most 10 s old. For example,
        // OBD from 6 s ago and GPS from 3 s ago yields the GPS speed.
        obdSpeed?.takeIf { nowMs - obdTimeMs <= 5_000 }?.let { return it to SpeedSource.OBD }
        gpsSpeed?.takeIf { nowMs - gpsTimeMs <= 10_000 }?.let { return it to SpeedSource.GPS }
        return null to SpeedSource.NONE
    }

    private fun refreshSpeed() {
        val (speed, source) = currentSpeed()
        // Publishes the timestamp of whichever source supplied the speed, or null when there is
        // none.
        val speedUpdatedMs = when (source) { SpeedSource.OBD -> obdTimeMs; SpeedSource.GPS -> gpsTimeMs; else -> null }
        mutableState.update { it.copy(speedKmh = speed, speedSource = source, speedUpdatedMs = speedUpdatedMs) }
    }
    private fun calibrationError(message: String) = mutableState.update { it.copy(error = message) }
    /**
     * reduce throws on an empty list; calibrate() only calls this after confirming at least 20
     * samples.
     */
    private fun average(values: List<Vec3>) = values.reduce(Vec3::plus) * (1.0 / values.size)
    /**
     * One accelerometer reading paired with the gravity vector and gyroscope rate current when it
     * arrived.
     */
    private data class CalibrationSample(val timeNs: Long, val acceleration: Vec3, val gravity: Vec3, val gyroRate: Double)
}
