/*
 * Runs this activity in a dedicated lock task mode, using DevicePolicyManager settings when the
 * app is device owner and plain screen pinning otherwise. The state flow is rebuilt by refresh
 * from the system's lock task state and from SharedPreferences flags: the PIN hash, home
 * assignment, restore flag and failure counters. enable turns the mode on after PIN and keyguard
 * checks, stopForMaintenance turns it off after a PIN check with lockout, and onResume re-enters
 * it when the restore flag is set. Failures appear as a problem value in the state instead of
 * thrown exceptions.
 */
package br.com.fenrenex.drive.dedicated

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The two constructor flags only seed AutomaticBoardEntry; after each refresh the state mirrors
 * its pending and setupRequested values.
 */
class DedicatedModeController(
    private val activity: Activity,
    automaticEntryPending: Boolean = true,
    initialSetupRequested: Boolean = false
) {
    private val prefs = activity.getSharedPreferences("dedicated_mode", Activity.MODE_PRIVATE)
    private val dpm = activity.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(activity, DedicatedDeviceAdminReceiver::class.java)
    /**
     * Serializes configurePin and stopForMaintenance, so two concurrent calls cannot both save a
     * PIN or both read the same failure count.
     */
    private val pinMutex = Mutex()
    private val automaticEntry = AutomaticBoardEntry(automaticEntryPending, initialSetupRequested)
    private val mutable = MutableStateFlow(DedicatedModeState())

    val state: StateFlow<DedicatedModeState> = mutable.asStateFlow()

    init {
        // Fills the state from the system before anyone collects it and sets the system bars to
        // match.
        refresh()
    }

    fun refresh() {
        refresh(activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
    }

    /**
     * Re-reads preferences and device policy only when the lock task mode has changed, so a
     * changed problem or preference alone is not picked up here.
     */
    fun refreshIfLockTaskChanged() {
        val lockState = activity.getSystemService(ActivityManager::class.java).lockTaskModeState
        if (mode(lockState) != mutable.value.mode) refresh(lockState)
    }

    private fun refresh(lockState: Int) {
        // copy keeps the current problem, because only problem and clearProblem change that field.
        mutable.value = mutable.value.copy(
            mode = mode(lockState),
            deviceOwner = dpm.isDeviceOwnerApp(activity.packageName),
            pinConfigured = prefs.contains(PIN),
            homeAssigned = prefs.getBoolean(HOME_ASSIGNED, false),
            automaticEntryPending = automaticEntry.pending,
            initialSetupRequested = automaticEntry.setupRequested
        )
        // Runs after the state is assigned, because restoreImmersive reads isActive from the new
        // value.
        restoreImmersive()
    }

    fun clearProblem() {
        mutable.value = mutable.value.copy(problem = null)
    }

    fun requestAutomaticEntry() {
        automaticEntry.request()
        refresh()
    }

    fun enterAutomatically(ready: Boolean) {
        // Refreshes first so next sees the current pinConfigured and isActive values.
        refresh()
        if (
            automaticEntry.next(
                ready = ready,
                pinConfigured = state.value.pinConfigured,
                active = state.value.isActive,
                screenLocked = screenLocked()
            ) == AutomaticBoardAction.ACTIVATE
        ) {
            enable()
            return
        }
        // Refreshes again so the state picks up any change next made to the pending or setup
        // flags.
        refresh()
    }

    fun onResume() {
        // Re-enters only when no lock task is running, the last enable stored a managed lock, a
        // PIN exists, the package is allowlisted and the keyguard is not showing.
        if (
            activity.getSystemService(ActivityManager::class.java).lockTaskModeState ==
            ActivityManager.LOCK_TASK_MODE_NONE &&
            prefs.getBoolean(RESTORE_MANAGED_LOCK, false) &&
            prefs.contains(PIN) &&
            dpm.isLockTaskPermitted(activity.packageName) &&
            !screenLocked()
        ) {
            runCatching {
                // If home was assigned but this activity was not started through a home intent, a
                // home intent is fired instead of locking the current task.
                if (needsHomeLaunch()) launchHome() else activity.startLockTask()
            }.onFailure {
                problem(DedicatedModeProblem.SYSTEM_UNAVAILABLE)
            }
        }
        refresh()
    }

    fun restoreImmersive() {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Lock task mode hides the system bars, which a swipe can show for a moment; any other
        // mode shows them again.
        if (mutable.value.isActive) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    suspend fun configurePin(pin: String, confirmation: String): Boolean = pinMutex.withLock {
        // Returns false without a problem when a PIN already exists, so an existing PIN is never
        // overwritten.
        if (prefs.contains(PIN)) return false
        if (!MaintenancePin.valid(pin)) {
            problem(DedicatedModeProblem.PIN_INVALID)
            return false
        }
        if (pin != confirmation) {
            problem(DedicatedModeProblem.PIN_MISMATCH)
            return false
        }
        val saved = withContext(Dispatchers.Default) {
            // commit runs synchronously and reports success, so a failed write becomes
            // SYSTEM_UNAVAILABLE.
            prefs.edit().putString(PIN, MaintenancePin.create(pin)).commit()
        }
        if (saved) clearProblem() else problem(DedicatedModeProblem.SYSTEM_UNAVAILABLE)
        refresh()
        return saved
    }

    fun enable(useAsHome: Boolean = false): Boolean {
        // Clears earlier problems so the state holds only the outcome of this attempt.
        clearProblem()
        if (!prefs.contains(PIN)) {
            problem(DedicatedModeProblem.PIN_REQUIRED)
            return false
        }
        if (screenLocked()) {
            problem(DedicatedModeProblem.SCREEN_LOCKED)
            return false
        }
        // The pending automatic entry is consumed before the attempt, so a failure here does not
        // make it retry.
        automaticEntry.consume()
        return try {
            if (dpm.isDeviceOwnerApp(activity.packageName)) {
                // Adds this package to the existing allowlist rather than replacing it; the set
                // drops a duplicate entry.
                dpm.setLockTaskPackages(
                    admin,
                    (dpm.getLockTaskPackages(admin).toMutableSet() + activity.packageName).toTypedArray()
                )
                if (useAsHome) {
                    val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    // Makes this activity the persistent default home handler and records it in
                    // HOME_ASSIGNED.
                    dpm.addPersistentPreferredActivity(admin, filter, activity.componentName)
                    prefs.edit().putBoolean(HOME_ASSIGNED, true).apply()
                }
                val homeFeature = if (prefs.getBoolean(HOME_ASSIGNED, false)) {
                    // check throws IllegalStateException, a RuntimeException, when the package is
                    // not allowlisted or home resolves elsewhere; the catch below then removes the
                    // home assignment.
                    check(dpm.isLockTaskPermitted(activity.packageName))
                    val resolved = Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .resolveActivity(activity.packageManager)
                    check(resolved == activity.componentName)
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                } else {
                    0
                }
                // Features left out of this mask stay disabled during lock task; the home feature
                // is added only when this activity is the assigned home.
                dpm.setLockTaskFeatures(
                    admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
                        DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK or
                        homeFeature
                )
            }
            // Stored so onResume restores lock task only when the last enable ran as an
            // allowlisted managed lock.
            val managedLock = dpm.isLockTaskPermitted(activity.packageName)
            prefs.edit().putBoolean(RESTORE_MANAGED_LOCK, managedLock).apply()
            if (needsHomeLaunch()) {
                launchHome()
                // Returns true without calling startLockTask or refresh in this instance.
                return true
            }
            activity.startLockTask()
            refresh()
            true
        } catch (_: RuntimeException) {
            // Clears the restore flag so onResume will not keep retrying a setup that just failed,
            // and undoes the home assignment as far as it can.
            prefs.edit().putBoolean(RESTORE_MANAGED_LOCK, false).apply()
            runCatching { clearManagedHome() }
            problem(DedicatedModeProblem.SYSTEM_UNAVAILABLE)
            refresh()
            false
        }
    }

    suspend fun stopForMaintenance(pin: String): Boolean = pinMutex.withLock {
        // Uses elapsedRealtime because PIN_BLOCKED_UNTIL is stored in that time base.
        val now = SystemClock.elapsedRealtime()
        val attempts = PinAttempts(prefs.getInt(PIN_FAILURES, 0), prefs.getLong(PIN_BLOCKED_UNTIL, 0))
        if (attempts.blocked(now)) {
            problem(DedicatedModeProblem.PIN_LOCKED_OUT)
            return false
        }
        // Verification runs off the main thread while the mutex is held.
        val valid = withContext(Dispatchers.Default) {
            MaintenancePin.verify(pin, prefs.getString(PIN, "").orEmpty())
        }
        if (!valid) {
            // The failure is saved before the problem is reported; if this failure starts a block,
            // the problem is PIN_LOCKED_OUT instead of PIN_INVALID.
            val next = attempts.failed(now)
            prefs.edit()
                .putInt(PIN_FAILURES, next.failures)
                .putLong(PIN_BLOCKED_UNTIL, next.blockedUntilMs)
                .apply()
            problem(
                if (next.blocked(now)) DedicatedModeProblem.PIN_LOCKED_OUT
                else DedicatedModeProblem.PIN_INVALID
            )
            return false
        }
        // Activity, window and system service calls below run on the main dispatcher.
        withContext(Dispatchers.Main.immediate) {
            try {
                automaticEntry.consume()
                // Clears the restore flag before stopping, so an onResume during the stop does not
                // lock the task again.
                prefs.edit()
                    .putBoolean(RESTORE_MANAGED_LOCK, false)
                    .putInt(PIN_FAILURES, 0)
                    .remove(PIN_BLOCKED_UNTIL)
                    .apply()
                activity.stopLockTask()
                val manager = activity.getSystemService(ActivityManager::class.java)
                // Waits at most 2000 ms, polling every 25 ms, which is about 80 checks.
                val deadline = SystemClock.elapsedRealtime() + MAINTENANCE_STOP_TIMEOUT_MS
                // Poll until the system has left lock task mode or the timeout passes.
                while (
                    manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE &&
                    SystemClock.elapsedRealtime() < deadline
                ) {
                    delay(MAINTENANCE_STOP_POLL_MS)
                }
                // On timeout the home assignment is left in place and the call reports
                // SYSTEM_UNAVAILABLE.
                if (manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                    problem(DedicatedModeProblem.SYSTEM_UNAVAILABLE)
                    refresh()
                    return@withContext false
                }
                clearManagedHome()
                refresh()
                // Success is judged from the refreshed state, not just from the poll.
                val stopped = !state.value.isActive
                if (stopped) clearProblem() else problem(DedicatedModeProblem.SYSTEM_UNAVAILABLE)
                stopped
            } catch (error: CancellationException) {
                throw error
            } catch (_: RuntimeException) {
                problem(DedicatedModeProblem.SYSTEM_UNAVAILABLE)
                refresh()
                false
            }
        }
    }

    private fun screenLocked(): Boolean = activity.getSystemService(KeyguardManager::class.java).isKeyguardLocked

    private fun problem(problem: DedicatedModeProblem) {
        mutable.value = mutable.value.copy(problem = problem)
    }

    private fun needsHomeLaunch(): Boolean =
        prefs.getBoolean(HOME_ASSIGNED, false) &&
            !activity.intent.hasCategory(Intent.CATEGORY_HOME)

    private fun launchHome() {
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Any other value, including LOCK_TASK_MODE_NONE, maps to OFF.
     */
    private fun mode(lockState: Int): DedicatedMode = when (lockState) {
        ActivityManager.LOCK_TASK_MODE_LOCKED -> DedicatedMode.LOCKED
        ActivityManager.LOCK_TASK_MODE_PINNED -> DedicatedMode.PINNED
        else -> DedicatedMode.OFF
    }

    private fun clearManagedHome() {
        if (prefs.getBoolean(HOME_ASSIGNED, false) && dpm.isDeviceOwnerApp(activity.packageName)) {
            // Clears only the home bit and keeps the other features; for example, global actions
            // plus home becomes global actions alone.
            dpm.setLockTaskFeatures(admin, dpm.getLockTaskFeatures(admin) and DevicePolicyManager.LOCK_TASK_FEATURE_HOME.inv())
            // Removes the persistent home preference that enable added, then drops the flag so
            // needsHomeLaunch becomes false.
            dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)
            prefs.edit().putBoolean(HOME_ASSIGNED, false).apply()
        }
    }

    /**
     * The durations are in milliseconds, and the strings are SharedPreferences keys in the
     * dedicated_mode file.
     */
    private companion object {
        const val MAINTENANCE_STOP_TIMEOUT_MS = 2_000L
        const val MAINTENANCE_STOP_POLL_MS = 25L
        const val PIN = "maintenance_pin_hash"
        const val PIN_FAILURES = "pin_failures"
        const val PIN_BLOCKED_UNTIL = "pin_blocked_until_elapsed"
        const val HOME_ASSIGNED = "home_assigned"
        const val RESTORE_MANAGED_LOCK = "restore_managed_lock"
    }
}
