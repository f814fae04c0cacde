package br.com.fenrenex.drive.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class WorkerRefreshCollector(
    private val scope: CoroutineScope,
    private val service: DriveService
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A failed score refresh must not prevent the driver refresh.
        runCatching {
            DriveSession.refreshScore(service)
        }
        // Runs whatever happened to the score refresh; the emitted value is unused.
        DriveSession.driver(service).refresh()
    }
}
