/*
 * Exercises DedicatedModeController on a Robolectric activity: PIN setup rules, enabling and the
 * PIN-gated maintenance exit, a lockout after repeated wrong PINs, and lock-task packages when the
 * app is device owner. Each test builds its own controller and reads results from the boolean
 * returns and from state.value, whose problem field carries the reason for each refusal. The
 * lockout test builds a second controller on the same activity to show the lockout is not held
 * only in the first object.
 */
package br.com.fenrenex.drive.dedicated

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DedicatedModeControllerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun firstSetupEnableAndExitWithThePin() = runBlocking {
        val controller = DedicatedModeController(activity)
        // Before any PIN exists, enable refuses and reports PIN_REQUIRED.
        assertFalse(controller.enable())
        assertEquals(DedicatedModeProblem.PIN_REQUIRED, controller.state.value.problem)
        // A five-digit PIN is rejected as PIN_INVALID. The later calls show that six digits are
        // accepted and that a confirmation which differs gives PIN_MISMATCH.
        assertFalse(controller.configurePin("12345", "12345"))
        assertEquals(DedicatedModeProblem.PIN_INVALID, controller.state.value.problem)
        assertFalse(controller.configurePin("123456", "654321"))
        assertEquals(DedicatedModeProblem.PIN_MISMATCH, controller.state.value.problem)
        assertTrue(controller.configurePin("123456", "123456"))
        assertTrue(controller.state.value.pinConfigured)
        // Once a PIN is configured, configurePin returns false for a different one, so this call
        // cannot replace the PIN.
        assertFalse(controller.configurePin("111111", "111111"))

        assertTrue(controller.enable())
        assertTrue(controller.state.value.isActive)
        assertTrue(controller.stopForMaintenance("123456"))
        assertFalse(controller.state.value.isActive)
        // A successful exit both deactivates the controller and clears problem back to null.
        assertEquals(null, controller.state.value.problem)
    }

    @Test
    fun fiveWrongPinsLockTheExitForAMinuteEvenAcrossRestarts() = runBlocking {
        val controller = DedicatedModeController(activity)
        controller.configurePin("123456", "123456")
        controller.enable()
        // The first four wrong PINs each report PIN_INVALID. The fifth one switches the problem to
        // PIN_LOCKED_OUT.
        repeat(4) {
            assertFalse(controller.stopForMaintenance("000000"))
            assertEquals(DedicatedModeProblem.PIN_INVALID, controller.state.value.problem)
        }
        assertFalse(controller.stopForMaintenance("000000"))
        assertEquals(DedicatedModeProblem.PIN_LOCKED_OUT, controller.state.value.problem)

        // A fresh controller on the same activity still refuses even the correct PIN and stays
        // active, so the lockout is read back from outside the first controller.
        val restarted = DedicatedModeController(activity)
        assertFalse(restarted.stopForMaintenance("123456"))
        assertEquals(DedicatedModeProblem.PIN_LOCKED_OUT, restarted.state.value.problem)
        assertTrue(restarted.state.value.isActive)

        // Sixty-one seconds is just past the one-minute lockout named by the test. Advancing the
        // shadow system clock is enough to let the correct PIN through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertTrue(restarted.stopForMaintenance("123456"))
        assertFalse(restarted.state.value.isActive)
    }

    @Test
    fun asDeviceOwnerItAllowsItsOwnPackageInLockTask() = runBlocking {
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(activity, DedicatedDeviceAdminReceiver::class.java)
        // Registering the receiver as device owner in the shadow DevicePolicyManager, before the
        // controller is built, is what makes state.deviceOwner true.
        shadowOf(dpm).setDeviceOwner(admin)
        val controller = DedicatedModeController(activity)
        assertTrue(controller.state.value.deviceOwner)
        controller.configurePin("123456", "123456")

        assertTrue(controller.enable())
        // As device owner, enable adds the app's own package to the admin's lock task packages,
        // and mode becomes LOCKED.
        assertTrue(activity.packageName in dpm.getLockTaskPackages(admin))
        assertEquals(DedicatedMode.LOCKED, controller.state.value.mode)
    }
}
