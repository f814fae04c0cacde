/*
 * Forwards each vehicle state's event list downstream unchanged, so an empty list is still emitted
 * rather than skipped.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.vehicle.DrivingEvent
import br.com.fenrenex.drive.vehicle.VehicleState
import kotlinx.coroutines.flow.FlowCollector

class DrivingEventsMapCollector(
    private val downstream: FlowCollector<List<DrivingEvent>>,
) : FlowCollector<VehicleState> {
    override suspend fun emit(value: VehicleState) {
        downstream.emit(value.events)
    }
}
