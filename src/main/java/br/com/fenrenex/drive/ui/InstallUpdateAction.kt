/*
 * Packages everything needed to install an update into a no-argument function object, so a caller
 * can hold it as a () -> Unit callback. Calling it passes all stored dependencies to
 * installUpdate, in constructor order.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.dedicated.DedicatedModeController
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.updates.AppUpdateClient
import br.com.fenrenex.drive.vehicle.VehicleRuntime

import kotlinx.coroutines.CoroutineScope

/**
 * Message, showDedicated and latestActiveTrip are passed on as state holders rather than plain
 * values, so installUpdate reads their current values when it runs.
 */
internal class InstallUpdateAction(
    private val dedicatedController: DedicatedModeController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val message: MutableState<String?>,
    private val showDedicated: MutableState<Boolean>,
    private val updates: AppUpdateClient,
    private val latestActiveTrip: State<Long>,
    private val vehicle: VehicleRuntime,
    private val platform: PlatformClient,
    private val camera: CameraController,
    private val updateInstaller: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    /**
     * The expression body must evaluate to Unit to override the function type's invoke.
     */
    override fun invoke() = installUpdate(
        dedicatedController,
        context,
        scope,
        message,
        showDedicated,
        updates,
        latestActiveTrip,
        vehicle,
        platform,
        camera,
        updateInstaller
    )
}
