/*
 * Waits eight seconds, then finishes the given event video with false passed as the flag.
 */
package br.com.fenrenex.drive.camera

import kotlinx.coroutines.delay

internal suspend fun finishEventVideoAfterDelay(controller: CameraController, active: CameraController.EventVideoSession) {
    delay(8_000L)
    controller.finishEventVideo(active, false)
}
