/*
 * Finishes the writer with true; finally reports the budget's file to evidence.finishVideo, even
 * if finish throws.
 */
package br.com.fenrenex.drive.camera

internal suspend fun finishEventVideoRecording(
    controller: CameraController,
    active: CameraController.EventVideoSession
): EventVideoResult =
    try {
        active.writer.finish(true)
    } finally {
        controller.evidence.finishVideo(active.budget.file)
    }
