/*
 * Presents platform states as binding-id strings by wrapping the downstream collector, so each
 * collect call collects upstream anew.
 */
package br.com.fenrenex.drive.session

import br.com.fenrenex.drive.remote.PlatformState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedStateFlow(
    private val upstream: Flow<PlatformState>,
    private val service: DriveService
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(MappedStateCollector(collector, service))
    }
}
