/*
 * Forwards each camera state's driver-monitoring observation downstream, once per upstream state,
 * with no filtering or deduplication.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.camera.DriverDmsObservation
import kotlinx.coroutines.flow.FlowCollector

class DriverDmsMapCollector(
    private val downstream: FlowCollector<DriverDmsObservation>,
) : FlowCollector<CameraState> {
    override suspend fun emit(value: CameraState) {
        downstream.emit(value.driverDms)
    }
}
