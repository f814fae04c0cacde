/*
 * Fetches recent images, then recent videos, from evidence and returns them as a pair, images
 * first.
 */
package br.com.fenrenex.drive.camera

import java.io.File

suspend fun loadExistingMedia(controller: CameraController): Pair<List<File>, List<File>> {
    val images = controller.evidence.recentImages()
    val videos = controller.evidence.recentVideos()
    return images to videos
}
