/*
 * Finalizes a recorded event video by writing a JSON timing receipt next to the final file, and
 * later reads that receipt back to recover the start and end times. complete syncs the part file,
 * writes and syncs the receipt, and only then renames the part file to its final name. timing
 * accepts a file only when its receipt parses and its recorded size equals the file's current
 * length.
 */
package br.com.fenrenex.drive.camera

import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

internal object EventVideoFiles {
    fun receipt(file: File): File =
        File(file.parentFile, "${file.name}.capture.json")

    fun complete(
        part: File,
        final: File,
        startedAt: Long,
        endedAt: Long
    ) {
        require(startedAt > 0 && endedAt >= startedAt && part.length() > 0)
        val receipt = receipt(final)
        val tempReceipt = File(receipt.parentFile, "${receipt.name}.tmp")
        check(!final.exists() && !receipt.exists()) { "EVENT_VIDEO_ALREADY_FINALIZED" }
        try {
            // Sync the recorded part to disk before finalizing it.
            FileOutputStream(part, true).use { it.fd.sync() }
            // The receipt is written under a .tmp name and then renamed, so a half-written receipt
            // never appears under the real name; the finally block deletes any leftover temp file.
            FileOutputStream(tempReceipt).use { output ->
                val json = JSONObject()
                    .put("capturedAt", startedAt)
                    .put("endedAt", endedAt)
                    .put("sizeBytes", part.length())
                output.write(json.toString().toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            check(tempReceipt.renameTo(receipt)) { "EVENT_VIDEO_RECEIPT_RENAME_FAILED" }
            check(part.renameTo(final)) { "EVENT_VIDEO_RENAME_FAILED" }
        } finally {
            tempReceipt.delete()
        }
    }

    fun timing(file: File): Pair<Long, Long>? {
        val receipt = receipt(file)
        // Receipts larger than 1024 bytes are rejected before parsing, and any parse or check
        // failure becomes null through runCatching.
        if (!file.isFile || file.length() == 0L || !receipt.isFile || receipt.length() > 1024) {
            return null
        }
        return runCatching {
            val json = JSONObject(receipt.readText())
            val startedAt = json.getLong("capturedAt")
            val endedAt = json.getLong("endedAt")
            require(startedAt > 0 && endedAt >= startedAt && json.getLong("sizeBytes") == file.length())
            startedAt to endedAt
        }.getOrNull()
    }
}
