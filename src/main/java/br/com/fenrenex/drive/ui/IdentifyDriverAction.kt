/*
 * Packages a call to identifyDriver as a no-argument function object, so it can be handed to
 * anything that expects a () -> Unit callback. The constructor captures the context and the state
 * holders. Each invoke forwards them in the same order.
 */
package br.com.fenrenex.drive.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.vehicle.VehicleState

internal class IdentifyDriverAction(
    private val context: Context,
    private val activeTrip: MutableState<Long?>,
    private val vehicleState: State<VehicleState>,
    private val remoteCameraChannel: State<Int?>,
    private val platformState: State<PlatformState>,
    private val cameraState: State<CameraState>,
    private val message: MutableState<String?>,
    private val driverState: State<DriverIdentityState>,
    private val driverSessionAtOpen: MutableState<String?>,
    private val showDriver: MutableState<Boolean>
) : () -> Unit {
    /**
     * The State objects are passed, not their values, so identifyDriver reads their contents as
     * they are at call time. Any writes it makes to the MutableState arguments land in the
     * caller's own holders.
     */
    override fun invoke() {
        identifyDriver(
            context,
            activeTrip,
            vehicleState,
            remoteCameraChannel,
            platformState,
            cameraState,
            message,
            driverState,
            driverSessionAtOpen,
            showDriver
        )
    }

}
