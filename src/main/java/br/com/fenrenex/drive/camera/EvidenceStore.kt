/*
 * Keeps image and video evidence in two folders under one root, with count and byte quotas. Every
 * public method is synchronized, so quota checks and reservations see a consistent state. A video
 * is reserved before recording, which creates its file and records an estimated size. Concurrent
 * recordings then share the 512 MiB video quota, and finishVideo drops the estimate.
 */
package br.com.fenrenex.drive.camera

import br.com.fenrenex.drive.R
import java.io.File

class EvidenceStore(root: File) {
    data class VideoBudget(val file: File, val fileSizeLimit: Long)

    private val images = File(root, "images")
    private val videos = File(root, "videos")
    /**
     * Maps each in-progress video file to the bytes reserved for it, until finishVideo removes it.
     */
    private val videoReservations = mutableMapOf<File, Long>()

    @Synchronized
    fun recentImages(): List<File> {
        return files(images)
            .filter { it.extension == "jpg" && it.length() > 0L }
            .sortedByDescending { it.lastModified() }
            .take(20)
    }

    @Synchronized
    fun recentVideos(): List<File> {
        return files(videos)
            .filter { it.extension == "mp4" && it.length() > 0L && it !in videoReservations }
            .sortedByDescending { it.lastModified() }
            .take(20)
    }

    @Synchronized
    fun saveImages(frames: Map<String, ByteArray>, reason: String): List<File> {
        val existing = files(images)
        val incoming = frames.values.sumOf { it.size.toLong() }
        // Both limits include the incoming frames: 1,000 files and 128 MiB.
        if (existing.size + frames.size > MAX_IMAGES || existing.sumOf { it.length() } + incoming > IMAGE_BYTES) {
            throw EvidenceStoreException(R.string.runtime_images_limit)
        }
        if (!images.isDirectory && !images.mkdirs()) {
            throw EvidenceStoreException(R.string.runtime_images_folder_failed)
        }
        // Anything outside letters, digits, "_" and "-" becomes "_", e.g. "lane change!" turns
        // into "lane_change_"; an empty reason becomes "manual".
        val safeReason = reason.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(40).ifEmpty { "manual" }
        return frames.map { (channel, bytes) ->
            val temporary = File.createTempFile("${channel}_${safeReason}_", ".part", images)
            temporary.writeBytes(bytes)
            File(images, temporary.name.removeSuffix(".part") + ".jpg").also {
                if (!temporary.renameTo(it)) throw EvidenceStoreException(R.string.runtime_images_complete_failed)
            }
        }
    }

    @Synchronized
    fun reserveVideo(role: String): VideoBudget {
        return reserveVideo(role, MAX_SEGMENT_BYTES, ".mp4")
    }

    @Synchronized
    fun reserveEventVideo(role: String, eventId: String): VideoBudget {
        // Accepts exactly 36 hex digits or hyphens.
        require(eventId.matches(Regex("[a-fA-F0-9-]{36}")))
        return reserveVideo("${role}_event_$eventId", EVENT_SEGMENT_BYTES, ".part")
    }

    private fun reserveVideo(role: String, maximum: Long, suffix: String): VideoBudget {
        val finalized = files(videos).sumOf { it.length() }
        // Reserved files are already counted in finalized, so only their unwritten remainder
        // counts: 64 MiB reserved with 10 MiB written adds 54 MiB.
        val reserved = videoReservations.entries.sumOf { (file, estimate) -> (estimate - file.length()).coerceAtLeast(0L) }
        val available = VIDEO_BYTES - finalized - reserved
        if (available < MIN_VIDEO_PAYLOAD + VIDEO_MARGIN) {
            throw EvidenceStoreException(R.string.runtime_videos_limit)
        }
        if (!videos.isDirectory && !videos.mkdirs()) {
            throw EvidenceStoreException(R.string.runtime_videos_folder_failed)
        }
        // With 5 MiB available, an event reserves 5 MiB and may write 3 MiB after the margin.
        val reserve = minOf(maximum, available)
        val file = File.createTempFile("${role}_${System.currentTimeMillis()}_", suffix, videos)
        videoReservations[file] = reserve
        return VideoBudget(file, reserve - VIDEO_MARGIN)
    }

    @Synchronized
    fun finishVideo(file: File) {
        videoReservations.remove(file)
    }

    /**
     * A missing or unreadable folder yields an empty list.
     */
    private fun files(directory: File): List<File> = directory.listFiles()?.filter { it.isFile }.orEmpty()

    companion object {
        const val MAX_IMAGES = 1_000
        const val IMAGE_BYTES = 128L * 1024 * 1024
        const val VIDEO_BYTES = 512L * 1024 * 1024
        private const val MIN_VIDEO_PAYLOAD = 1L * 1024 * 1024
        private const val VIDEO_MARGIN = 2L * 1024 * 1024
        private const val MAX_SEGMENT_BYTES = 64L * 1024 * 1024
        private const val EVENT_SEGMENT_BYTES = 8L * 1024 * 1024
    }
}
