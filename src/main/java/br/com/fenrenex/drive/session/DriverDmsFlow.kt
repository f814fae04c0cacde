/*
 * Exposes the driver-monitoring part of a camera state flow as its own cold flow; each collect
 * subscribes upstream through a mapping collector.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.camera.DriverDmsObservation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverDmsFlow(
    private val upstream: Flow<CameraState>,
) : Flow<DriverDmsObservation> {
    override suspend fun collect(collector: FlowCollector<DriverDmsObservation>) {
        upstream.collect(DriverDmsMapCollector(collector))
    }
}
