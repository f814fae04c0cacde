/*
 * Turns driver-monitoring observations into event captures: each observation with the phone or
 * distraction flag set starts its own capture on the service scope, tagged with how long that
 * condition has lasted.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.camera.DriverDmsObservation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DriverDmsAlertCollector(
    private val service: DriveService,
) : FlowCollector<DriverDmsObservation> {
    override suspend fun emit(observation: DriverDmsObservation) {
        if (observation.phoneAlert) {
            // Launching instead of calling capture directly keeps emit from waiting on it; both
            // flags set gives two independent captures.
            service.scope.launch {
                service.capture(
                    "PHONE_IN_HAND",
                    dmsDurationMs = observation.phoneHeldForMs,
                )
            }
        }
        if (observation.distractionAlert) {
            service.scope.launch {
                service.capture(
                    "DRIVER_DISTRACTION",
                    dmsDurationMs = observation.distractedForMs,
                )
            }
        }
    }
}
