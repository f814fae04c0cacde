/*
 * Maps each platform state to the service binding id when configured, or an empty string
 * otherwise.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.remote.PlatformState

import kotlinx.coroutines.flow.FlowCollector

internal class MappedStateCollector(
    private val collector: FlowCollector<String>,
    private val service: DriveService
) : FlowCollector<PlatformState> {
    override suspend fun emit(value: PlatformState) {
        // The binding id is read at emission time, not when the collector is built.
        collector.emit(if (value.configured) service.platform.bindingId else "")
    }
}
