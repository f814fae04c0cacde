/*
 * Writes journal files by temp-file replacement and lists an event's evidence images. capture
 * writes the intent, photographs, then writes the completed text; if photograph throws, the file
 * keeps the intent.
 */
package br.com.fenrenex.drive.remote

import java.io.File
import java.io.FileOutputStream

class EventJournalStore(
    private val filesRoot: File,
    private val rename: (File, File) -> Boolean = { source, target -> source.renameTo(target) }
) {
    // Writes to a synced temporary file first, then renames it over the target.
    fun write(file: File, contents: String) {
        val parent = file.parentFile
        // The temporary file is created beside the target, so the parent must exist.
        check(parent != null && (parent.isDirectory || parent.mkdirs())) { "EVENT_JOURNAL_DIRECTORY_UNAVAILABLE" }
        val temporary = File(file.parentFile, file.name + ".tmp")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(contents.toByteArray())
                // Forces bytes to disk before the rename exposes them under the target name.
                output.fd.sync()
            }
            check(rename(temporary, file)) { "EVENT_JOURNAL_RENAME_FAILED" }
        } finally {
            // Deletes a leftover temporary file after a failed write or rename.
            if (temporary.isFile) temporary.delete()
        }
    }

    suspend fun capture(
        file: File,
        intent: String,
        photograph: suspend () -> List<File>,
        completed: (List<File>) -> String
    ): List<File> {
        // A second capture on an existing journal throws before photographing.
        check(!file.exists()) { "EVENT_JOURNAL_ALREADY_EXISTS" }
        write(file, intent)
        val result = photograph()
        write(file, completed(result))
        return result
    }

    fun imagesForEvent(id: String): List<File> {
        if (!PlatformPolicy.validId(id)) return emptyList()
        val directory = File(filesRoot, "evidence/images")
        // Trailing separator keeps sibling directories like images2 from passing the prefix check.
        val root = directory.canonicalPath + File.separator
        val namePattern = Regex("^(road|cabin)_" + Regex.escape(id) + "_.+\\.jpg$")
        return directory.listFiles().orEmpty()
            .asSequence()
            .filter {
                it.isFile && it.length() > 0 && namePattern.matches(it.name) &&
                    it.canonicalPath.startsWith(root)
            }
            .sortedBy { it.name }
            .toList()
    }

}
