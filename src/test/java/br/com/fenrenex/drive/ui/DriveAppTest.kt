/*
 * Drives MainActivity through Compose UI tests under Robolectric the way a user would, then reads
 * back what the app stored or published. The AppHost rule is ordered outside the activity rule, so
 * its setup, given the four permissions, runs before the activity launches. The helpers find nodes
 * by test tag in the unmerged tree, scroll them into view, wait for text or tags to appear and
 * advance the Compose clock past on-screen messages. Results are checked in shared preferences,
 * DriveStore, DriveSession's runtime, camera and platform state, and PlatformStandIn, which holds
 * the devices and drivers the tests add.
 */
package br.com.fenrenex.drive.ui

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import br.com.fenrenex.drive.MainActivity
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraMode
import br.com.fenrenex.drive.data.DriveStore
import br.com.fenrenex.drive.session.DriveService
import br.com.fenrenex.drive.session.DriveSession
import br.com.fenrenex.drive.updates.UpdatePolicy
import br.com.fenrenex.drive.updates.UpdateRelease
import elm327.Elm327Adapter
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import standin.camera.DeviceCameras
import standin.platform.PlatformStandIn

// Each test runs as a new user would: MainActivity on screen, the stand-ins behind it.
@RunWith(RobolectricTestRunner::class)
class DriveAppTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the activity rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val host = AppHost(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the current activity each time, since one test recreates the activity.
     */
    private val app get() = compose.activity.application
    /**
     * The same preferences file the app writes the speed limit and camera mode into.
     */
    private val prefs get() = app.getSharedPreferences("drive_settings", Context.MODE_PRIVATE)
    /**
     * Resolves and formats string resources through the activity, so the text matches what the
     * screen shows.
     */
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * useUnmergedTree finds tags set on children that a parent merges into its own semantics node.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)
    private fun scrolled(tag: String) = tag(tag).performScrollTo()
    /**
     * Page tabs are tagged with the lowercased enum name, for example Page.HOME gives "page-home".
     */
    private fun page(page: Page) = compose.onNodeWithTag("page-${page.name.lowercase()}").performClick()
    /**
     * Replaces the whole content of the field, so a second call drops the earlier text.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)
    // A message covers the bottom of the screen for four seconds; the next tap waits for it to go.
    private fun afterMessage() = compose.mainClock.advanceTimeBy(5_000)
    /**
     * Waits up to timeout ms for any node whose text contains the given text; waitUntil throws if
     * it never appears.
     */
    private fun shows(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun showsTag(tag: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pagesDemoModeAndTheHomeCards() {
        // HOME comes last so the home cards checked next are on screen.
        listOf(Page.CAMERA to R.string.ui_video_monitoring, Page.TASKS to R.string.ui_rotogram, Page.ALERTS to R.string.ui_alerts_subtitle,
            Page.VEHICLE to R.string.ui_my_vehicle, Page.HOME to R.string.ui_greeting).forEach { (page, heading) ->
            page(page)
            compose.onNodeWithTag("page-${page.name.lowercase()}").assertIsSelected()
            shows(s(heading))
        }
        // Real mode shows all three home cards.
        showsTag("driving-score-card"); showsTag("data-usage-card"); showsTag("driver-identity-card")
        // Demo mode on from the header: sample stops, no identity or data cards; off again.
        tag("mode-switch").performClick()
        shows(s(R.string.ui_demo_note))
        // The merged tree has no data usage card while demo mode is on.
        assertEquals(0, compose.onAllNodes(hasTestTag("data-usage-card")).fetchSemanticsNodes().size)
        page(Page.TASKS)
        shows(s(R.string.ui_demo_route_heading)); shows(s(R.string.runtime_demo_market))
        tag("mode-switch").performClick()
        // Back in real mode the route is empty, since no real stops were added.
        shows(s(R.string.ui_my_route)); shows(s(R.string.ui_route_empty))
    }

    @Test
    fun journeyStartsAfterThePermissionAndEndsSaved() {
        // With the permission denied, the journey tap must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scrolled("journey-toggle").performClick()
        // Robolectric records the activity's permission request without answering it.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Delivers the answer by hand on the UI thread, with every permission granted (0 is
        // PERMISSION_GRANTED).
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions.map { 0 }.toIntArray()) }
        shows(s(R.string.ui_end_journey))
        afterMessage()
        // The mode does not switch during a journey.
        tag("mode-switch").performClick()
        compose.onNodeWithTag("mode-switch").assertTextContains(s(R.string.ui_real))
        afterMessage()
        scrolled("journey-toggle").performClick()
        shows(s(R.string.ui_start_journey))
        val trips = app.getSharedPreferences("drive_operations", Context.MODE_PRIVATE).getString("trips", null)
        // The ended journey is stored in the "trips" JSON of "drive_operations" as a non-demo
        // trip.
        assertTrue(trips!!.contains("\"demo\":false"))
    }

    @Test
    fun calibrationAndASpeedLimitKeptAfterARestart() {
        // Calibration is tried while a journey is running.
        scrolled("journey-toggle").performClick()
        shows(s(R.string.ui_end_journey))
        afterMessage()
        page(Page.VEHICLE)
        compose.onNodeWithText(s(R.string.ui_calibrate_mount)).performScrollTo().performClick()
        // No sensor samples yet: the runtime asks to wait.
        compose.waitUntil(5_000) { DriveSession.runtime(app).state.value.error == s(R.string.runtime_calibration_wait) }
        afterMessage()
        val field = hasText(s(R.string.ui_speed_limit_label))
        // A limit of 9 is typed first.
        compose.onNode(field).performScrollTo().performTextReplacement("9")
        compose.onNodeWithText(s(R.string.ui_save_limit)).performScrollTo().performClick()
        // 9 is not saved: the key stays absent and the default -1 comes back.
        assertEquals(-1, prefs.getInt("speed_limit", -1))
        afterMessage()
        compose.onNode(field).performTextReplacement("80")
        compose.onNodeWithText(s(R.string.ui_save_limit)).performScrollTo().performClick()
        assertEquals(80, prefs.getInt("speed_limit", -1))
        // Recreating the activity checks that 80 is read back after a restart.
        compose.activityRule.scenario.recreate()
        page(Page.ALERTS)
        shows(s(R.string.ui_speed_value, "80"))
    }

    @Test
    fun obdDialogConnectsTheStandInAdapter() {
        val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
        // Bluetooth is on, with one bonded device named OBDII for the dialog to list.
        shadowOf(bluetooth).setEnabled(true)
        val device = bluetooth.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(device).setName("OBDII")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(bluetooth).setBondedDevices(setOf(device))
        // The shadow of an RFCOMM socket on that device; Elm327Adapter is served on its streams
        // and answers with 42 km/h, 1726 rpm, 90 °C coolant and 50% fuel.
        val socket = Shadow.extract<ShadowBluetoothSocket>(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        Elm327Adapter(speedKmh = 42, rpm = 1726.0, coolantC = 90, fuelPercent = 50.0).serve(socket.outputStreamSink, socket.inputStreamFeeder)
        scrolled("obd-setup-open").performClick()
        // Adapters are tagged by device address.
        compose.onNodeWithTag("obd-adapter-00:1D:A5:68:98:8B", useUnmergedTree = true).performClick()
        compose.waitUntil(15_000) { DriveSession.runtime(app).state.value.obdConnected }
        compose.onNodeWithText(s(R.string.obd_close)).performClick()
        // The rpm reading is on screen once the dialog is closed.
        shows("1726")
    }

    @Test
    fun dedicatedFirstSetupRefusesAWrongConfirmation() {
        // The first-setup screen is up at launch.
        shows(s(R.string.dedicated_first_setup_title))
        type("dedicated-new-pin", "123456")
        type("dedicated-confirm-pin", "654321")
        compose.onNodeWithTag("dedicated-mode-activate").performClick()
        // Different PINs are refused with the mismatch message.
        shows(s(R.string.dedicated_error_pin_mismatch))
        type("dedicated-new-pin", "123456")
        type("dedicated-confirm-pin", "123456")
        compose.onNodeWithTag("dedicated-mode-activate").performClick()
        // The first-setup screen goes away once matching PINs are accepted.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(s(R.string.dedicated_first_setup_title))).fetchSemanticsNodes().isEmpty() }
        page(Page.VEHICLE)
        // Robolectric's lock task reports the managed (LOCKED) mode for startLockTask.
        shows(s(R.string.dedicated_status_locked))
    }

    @Test
    fun remoteManagerPairsWithTheStandInPlatform() {
        tag("remote-open").performClick()
        compose.onNodeWithTag("generate-pairing-code").performClick()
        showsTag("pairing-code")
        // The code is read from the node's Text semantics with every non-digit dropped, so "1234
        // 5678" gives "12345678".
        val code = compose.onNodeWithTag("pairing-code", useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("").filter(Char::isDigit)
        assertEquals(8, code.length)
        // PlatformStandIn approves the code for a vehicle, and the app then becomes configured.
        PlatformStandIn.approvePairing(code, "vehicle-9", "Truck 9")
        compose.waitUntil(20_000) { DriveSession.platform(app).state.value.configured }
        // The linked state shows on screen.
        showsTag("platform-linked")
    }

    /** Location and GPS on, the platform linked against the stand-in: the screen asks for the service. */
    private fun linkedWithGps() {
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val platform = DriveSession.platform(app)
        val token = UUID.randomUUID().toString().replace("-", "")
        PlatformStandIn.addDevice(platform.virtualImei, token)
        assertTrue(platform.configure("https://api.vendor.example", platform.virtualImei, token))
        // Once linked with GPS on, the card shows the starting message.
        shows(s(R.string.monitor_starting))
    }

    @Test
    fun onceLinkedWithGpsOnTheMonitoringServiceStartsAndTheCardFollowsIt() {
        linkedWithGps()
        // The system runs the service the screen asked for.
        val started = shadowOf(app).nextStartedService
        assertEquals(DriveService::class.java.name, started.component?.className)
        // Runs the service from that same intent.
        val service = Robolectric.buildService(DriveService::class.java, started).create().startCommand(0, 1)
        shows(s(R.string.monitor_waiting_gps))
        // Destroying the service sends the card back to the starting message.
        service.destroy()
        shows(s(R.string.monitor_starting))
    }

    @Test
    fun driverIdentityAgainstTheStandInPlatform() {
        val platform = DriveSession.platform(app)
        val token = UUID.randomUUID().toString().replace("-", "")
        PlatformStandIn.addDevice(platform.virtualImei, token)
        assertTrue(platform.configure("https://api.vendor.example", platform.virtualImei, token))
        // A driver known to PlatformStandIn with this PIN, so authentication shows the driver's
        // name.
        PlatformStandIn.addDriver("52998224725", "4821", "Ana Souza")
        scrolled("driver-identify").performClick()
        type("driver-cpf", "52998224725")
        type("driver-pin", "4821")
        compose.onNodeWithTag("driver-authenticate").performClick()
        shows("Ana Souza")
        // No face in front of the (absent) camera: the portrait is refused.
        compose.onNodeWithTag("driver-photo-capture").performClick()
        shows(s(R.string.driver_capture_failed))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun theServicesCameraComesBackWhenTheDriverPortraitCloses() {
        // Installs DeviceCameras for this test; the finally block removes it and destroys the
        // service even when an assertion fails.
        DeviceCameras.install()
        // Built before the try so the finally block can destroy it.
        val service = Robolectric.buildService(DriveService::class.java)
        try {
            PlatformStandIn.addDriver("52998224725", "4821", "Ana Souza")
            linkedWithGps()
            // The service starts from the intent the screen asked for.
            service.withIntent(shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val camera = DriveSession.camera(app).state
            DeviceCameras.until { camera.value.ready }
            // The service asked for DUAL; this phone has its back lens only.
            assertEquals(CameraMode.ROAD, camera.value.activeMode)
            scrolled("driver-identify").performClick()
            type("driver-cpf", "52998224725")
            type("driver-pin", "4821")
            compose.onNodeWithTag("driver-authenticate").performClick()
            // The portrait step takes the camera for the cabin lens, which this phone lacks.
            shows(s(R.string.runtime_camera_unavailable))
            // The portrait step holds the camera, so the camera is not ready.
            assertFalse(camera.value.ready)
            compose.onNodeWithText(s(R.string.driver_close)).performScrollTo().performClick()
            compose.waitForIdle()
            // Once the dialog closes, the service's camera is set up again in road mode.
            DeviceCameras.until { camera.value.ready }
            assertEquals(CameraMode.ROAD, camera.value.activeMode)
            assertTrue(camera.value.ready)
        } finally {
            service.destroy()
            DeviceCameras.remove()
        }
    }

    @Test
    fun aStopAddedOpenedAndDelivered() {
        page(Page.TASKS)
        scrolled("add-task").performClick()
        // Saving an empty form shows the error.
        compose.onNodeWithTag("new-stop-save").performClick()
        showsTag("new-stop-error")
        type("new-stop-title", "Mercado Central"); type("new-stop-address", "Rua A, 10")
        type("new-stop-product", "Caixas"); type("new-stop-quantity", "5")
        compose.onNodeWithTag("new-stop-save").performClick()
        // The new stop is the first task.
        scrolled("task-1").performClick()
        // Confirming without a recipient shows the delivery error.
        compose.onNodeWithTag("delivery-confirm").performClick()
        showsTag("delivery-error")
        type("delivery-recipient", "Maria")
        compose.onNodeWithTag("delivery-confirm").performClick()
        shows(s(R.string.ui_delivery_saved))
        // single() fails unless exactly one real stop is stored.
        val saved = DriveStore(app).tasks(demo = false).single()
        // The delivered quantity equals the 5 entered.
        assertEquals(listOf("Mercado Central", "Maria", "5"), listOf(saved.title, saved.recipient, saved.delivered.toString()))
        assertTrue(saved.done)
    }

    @Test
    fun cameraPageModesAndButtons() {
        page(Page.CAMERA)
        compose.onNodeWithText("ROAD").performClick()
        // Waits, with the default timeout, until the session picks up ROAD.
        compose.waitUntil { DriveSession.cameraMode == CameraMode.ROAD }
        // The chosen mode is persisted under camera_mode.
        assertEquals("ROAD", app.getSharedPreferences("drive_settings", Context.MODE_PRIVATE).getString("camera_mode", null))
        // No camera frames under the host: capture and record wait for a ready camera.
        compose.onNodeWithText(s(R.string.ui_capture_image)).assertIsNotEnabled()
        // The camera's own status message is shown on the page.
        shows(DriveSession.camera(app).state.value.message)
    }

    @Test
    fun updateCheckRefusesAReleaseNotSignedLikeTheApp() {
        // A release naming UpdatePolicy.RELEASE_CERT, published on PlatformStandIn at
        // /updates/latest.json.
        val release = UpdateRelease(UpdatePolicy.PACKAGE_NAME, 12, "0.1.12", 26, "https://updates.example/downloads/app-0.1.12-release.apk", 1_000, "0".repeat(64), UpdatePolicy.RELEASE_CERT)
        PlatformStandIn.publish("/updates/latest.json", UpdatePolicy.encode(release))
        page(Page.VEHICLE)
        scrolled("ota-settings").performClick()
        scrolled("ota-check").performClick()
        // The check ends with the invalid-release message.
        shows(s(R.string.update_error_invalid_release))
    }
}
