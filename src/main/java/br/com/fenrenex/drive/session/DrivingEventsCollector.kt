/*
 * Captures driving events missing from the previous emission, launching each capture on the
 * service scope so emit returns without waiting for them.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.vehicle.DrivingEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DrivingEventsCollector(
    private val seenIds: MutableSet<String>,
    private val service: DriveService
) : FlowCollector<List<DrivingEvent>> {
    override suspend fun emit(value: List<DrivingEvent>) {
        // Only events absent from the previous emission are captured, oldest first.
        val new = value
            .filter { it.id !in seenIds }
            .sortedBy { it.timestamp }
        // Only the latest ids are kept: after [a,b] then [b,c], only c is captured, and a returns
        // as new.
        seenIds.clear()
        seenIds.addAll(value.map { it.id })
        new.forEach { event ->
            service.scope.launch {
                service.capture(event.type.name, event.id, event.timestamp, event)
            }
        }
    }
}
