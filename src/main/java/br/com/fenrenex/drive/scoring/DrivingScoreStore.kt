/*
 * Keeps driving-score events for one binding in a JSON file under filesRoot/driving-score and
 * exposes a derived DrivingScoreState through a StateFlow. bind must run first: it loads the file,
 * merges recovered events, rewrites the file if the kept set differs, and publishes. record and
 * refresh then change the in-memory list, writing it out before swapping it in. All three run on
 * Dispatchers.IO under one mutex, so binding, events, readable and writable only change under the
 * lock.
 */
package br.com.fenrenex.drive.scoring

import br.com.fenrenex.drive.remote.PlatformPolicy
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * now drives every window and future-timestamp check. rename does the final temp-to-target move
 * and reports failure by returning false.
 */
class DrivingScoreStore(
    private val filesRoot: File,
    private val now: () -> Long = System::currentTimeMillis,
    private val rename: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(DrivingScoreState())
    val state: StateFlow<DrivingScoreState> = mutableState
    private var binding: String? = null
    private var events: List<DrivingScoreEvent> = emptyList()
    // False after a failed load; record and refresh do nothing until the next bind resets it.
    private var readable = true
    // False after a failed write, which clears storageAvailable until a later write succeeds.
    private var writable = true

    suspend fun bind(binding: String?, recoveredEvents: List<DrivingScoreEvent> = emptyList()) = withContext(Dispatchers.IO) { mutex.withLock {
        // A blank binding is treated as unbound, so the state is published with a null score and
        // nothing is read.
        this@DrivingScoreStore.binding = binding?.takeIf { it.isNotBlank() }
        events = emptyList(); readable = true; writable = true
        if (this@DrivingScoreStore.binding == null) publish() else {
            try {
                val file = file()
                val persisted = if (file.exists()) read(file) else emptyList()
                // retained keeps the first copy of each lowercased id, so a persisted event wins
                // over a recovered duplicate. The file is rewritten only when this changes the
                // list.
                val merged = retained(persisted + recoveredEvents)
                if (merged != persisted) write(merged)
                events = merged
            } catch (exception: Exception) { readable = false }
            // A failed read leaves events empty and readable false, which publishes a null score
            // and storageAvailable false.
            publish()
        }
    } }

    suspend fun record(binding: String, event: DrivingScoreEvent): Boolean = withContext(Dispatchers.IO) { mutex.withLock {
        // Rejects a binding mismatch, an unreadable store, a future timestamp, one outside the
        // window, a bad id, or a type with no penalty.
        if (binding != this@DrivingScoreStore.binding || !readable || !validNewEvent(event)) return@withContext false
        val normalized = event.copy(id = event.id.lowercase())
        val current = retained(events)
        // Ids compare lowercased, so "AB" and "ab" count as the same event.
        if (current.any { it.id == normalized.id }) return@withContext false
        val updated = retained(current + normalized)
        // On failure events keeps its old list and the exception propagates after storageAvailable
        // is cleared.
        try { write(updated) } catch (exception: Exception) { writable = false; mutableState.value = mutableState.value.copy(storageAvailable = false); throw exception }
        events = updated
        publish()
        true
    } }

    suspend fun refresh() = withContext(Dispatchers.IO) { mutex.withLock {
        if (binding == null || !readable) return@withContext
        // Drops events that aged out of the window since they were stored. The file is written
        // only if something was dropped.
        val updated = retained(events)
        if (updated != events) {
            try { write(updated) } catch (exception: Exception) { writable = false; mutableState.value = mutableState.value.copy(storageAvailable = false); throw exception }
            events = updated
        }
        publish()
    } }

    private fun publish() {
        // An event stamped after the current time means the clock cannot be trusted.
        val authenticClock = events.all { it.timestamp <= now() }
        // The score stays null while unbound, unreadable, or when the clock is untrusted.
        mutableState.value = DrivingScoreState(
            score = binding?.takeIf { readable && authenticClock }?.let { DrivingScorePolicy.score(events) },
            totalEvents = events.size,
            storageAvailable = readable && writable && authenticClock,
        )
    }

    // Checks id, a positive timestamp and a penalised type but no time window, so loading and
    // pruning can share it.
    private fun validIdentity(event: DrivingScoreEvent): Boolean =
        PlatformPolicy.validId(event.id) && event.timestamp > 0L && DrivingScorePolicy.penalty(event.type) > 0.0

    // Events older than 24 hours are out of the scoring window.
    private fun validNewEvent(event: DrivingScoreEvent): Boolean =
        validIdentity(event) && event.timestamp <= now() && event.timestamp >= now() - DrivingScorePolicy.WINDOW_MS

    // Keeps valid events from the last 24 hours, newest first, at most 1000.
    private fun retained(input: List<DrivingScoreEvent>): List<DrivingScoreEvent> = input
        .filter { validIdentity(it) && it.timestamp >= now() - DrivingScorePolicy.WINDOW_MS }
        .map { it.copy(id = it.id.lowercase()) }
        .distinctBy { it.id }
        .sortedByDescending { it.timestamp }
        .take(DrivingScorePolicy.MAX_EVENTS)

    private fun file(): File {
        // Throws when unbound. Callers only reach it after bind set a binding.
        val digest = MessageDigest.getInstance("SHA-256").digest(requireNotNull(binding).toByteArray())
        // The 32-byte digest becomes a 64-character lowercase hex file name.
        val hash = digest.joinToString("") { "%02x".format(it) }
        return File(filesRoot, "driving-score/$hash.json")
    }

    private fun read(file: File): List<DrivingScoreEvent> {
        require(file.isFile) { "DRIVING_SCORE_NOT_A_FILE" }
        require(file.length() <= MAX_FILE_BYTES) { "DRIVING_SCORE_TOO_LARGE" }
        val root = JSONObject(file.readText())
        // Any version other than the integer 1 aborts the load.
        require(root.get("version") == 1) { "DRIVING_SCORE_VERSION_UNSUPPORTED" }
        val array = root.getJSONArray("events")
        require(array.length() <= DrivingScorePolicy.MAX_EVENTS) { "DRIVING_SCORE_TOO_MANY_EVENTS" }
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Timestamps may come back as Int or Long, depending on the number's size.
            require(item.get("id") is String && item.get("type") is String && item.get("critical") is Boolean && (item.get("timestamp") is Long || item.get("timestamp") is Int)) { "DRIVING_SCORE_INVALID_FIELDS" }
            // One invalid event fails the whole read, which leaves bind with readable false.
            DrivingScoreEvent(item.getString("id"), item.getString("type"), item.getLong("timestamp"), item.getBoolean("critical")).also { require(validIdentity(it)) { "DRIVING_SCORE_INVALID_EVENT" } }
        }
    }

    private fun write(updated: List<DrivingScoreEvent>) {
        val target = file()
        // Fails if the parent directory neither exists nor can be created.
        check(target.parentFile?.let { it.isDirectory || it.mkdirs() } == true) { "DRIVING_SCORE_DIRECTORY_UNAVAILABLE" }
        val temporary = File(target.parentFile, "${target.name}.tmp")
        val events = JSONArray().apply {
            updated.forEach { event -> put(JSONObject().put("id", event.id).put("type", event.type).put("timestamp", event.timestamp).put("critical", event.critical)) }
        }
        try {
            FileOutputStream(temporary).use { output ->
                output.write(JSONObject().put("version", 1).put("events", events).toString().toByteArray())
                // Syncing before the rename keeps a partly written file from replacing the target.
                output.fd.sync()
            }
            // A false result throws, so record and refresh treat it like an I/O error.
            check(rename(temporary, target)) { "DRIVING_SCORE_RENAME_FAILED" }
            writable = true
        } finally { if (temporary.isFile) temporary.delete() }
    }

    // A 512 KiB limit, checked before the file is read into memory.
    private companion object { const val MAX_FILE_BYTES = 512L * 1024L }
}
