package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.vehicle.DrivingEvent
import br.com.fenrenex.drive.vehicle.VehicleState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each vehicle state to its list of driving events.
class DrivingEventsFlow(private val upstream: Flow<VehicleState>) : Flow<List<DrivingEvent>> {
    override suspend fun collect(collector: FlowCollector<List<DrivingEvent>>) {
        // Each collect starts a fresh upstream collection; upstream errors and cancellation pass
        // through uncaught.
        upstream.collect(DrivingEventsMapCollector(collector))
    }
}
