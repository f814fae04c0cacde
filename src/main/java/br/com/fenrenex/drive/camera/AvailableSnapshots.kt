/*
 * Starts one lookup per mode concurrently in the caller's scope, waits for all of them, drops null
 * results and collects the rest into a map.
 */
package br.com.fenrenex.drive.camera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.availableSnapshots(
    controller: CameraController,
    modes: List<CameraMode>,
    captureEpoch: Long
): Map<String, ByteArray> = modes
    .map { mode -> async { SnapshotFrameLookup(controller, mode, captureEpoch).lookup() } }
    .awaitAll()
    .filterNotNull()
    .toMap()
