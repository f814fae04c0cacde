/*
 * Links the device to a remote platform and moves queued telemetry, events, command
 * acknowledgements and evidence media to it over HTTP. One volatile Configuration (url, imei,
 * token) is loaded from preferences at construction and replaced on configure or clear. It is
 * compared by identity throughout, so work begun under an older link throws StaleConfiguration and
 * stops quietly. Producers put JSON records into PlatformQueue under the configuration's scope.
 * Flush first recovers pending journals under evidence/events, then drains the control and media
 * lanes under separate mutexes and marks journals uploaded once media is acknowledged. Journal
 * access is serialized by recoveryMutex, and outcomes reach observers through the state flow.
 */
package br.com.fenrenex.drive.remote

import android.content.Context
import android.os.SystemClock
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.EventVideoFiles
import br.com.fenrenex.drive.camera.EventVideoReservation
import br.com.fenrenex.drive.camera.EventVideoResult
import br.com.fenrenex.drive.identity.VirtualImeiStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction does blocking work on the calling thread: it reads preferences, loads or creates
 * the virtual IMEI and decrypts the stored token. Only the application context is kept, so an
 * Activity passed in is not retained.
 */
class PlatformClient(context: Context) {
    /**
     * Time, on the elapsedRealtime clock, of the last complete recovery pass, paired with the
     * configuration it ran for; both are read and written only inside recoveryMutex.
     */
    private var recoveredAt: Long? = null
    private var recoveredConfiguration: Configuration? = null
    /**
     * Called inside transfer after a telemetry POST body has been written, with the binding scope
     * and the body size in bytes; the default does nothing.
     */
    internal var onSensorPayloadWritten: suspend (String, Int) -> Unit = { _, _ -> }
    internal val context: Context = context.applicationContext
    /**
     * Used by suggestedImei as the fallback when no IMEI has been configured.
     */
    val virtualImei: String = VirtualImeiStore(this.context).getOrCreate()
    private val preferences = this.context.getSharedPreferences("fenrenex_platform", Context.MODE_PRIVATE)
    /**
     * The token is stored only as vault ciphertext under "encrypted_token" and decrypted once in
     * init.
     */
    private val vault = PlatformTokenVault()
    internal val queue = PlatformQueue(this.context)
    /**
     * The control and media lanes each have their own mutex, so a long upload holds only
     * mediaMutex and telemetry can still be flushed meanwhile.
     */
    private val controlMutex = Mutex()
    private val mediaMutex = Mutex()
    /**
     * Guards the journal files under evidence/events and the recoveredAt/recoveredConfiguration
     * pair; captureEvent, recovery, listing and confirmLocalMediaJournal all take it.
     */
    internal val recoveryMutex = Mutex()
    /**
     * Keys have the form "eventId:requestedChannel"; recoverEventVideos does not mark a REQUESTED
     * or CAPTURING video as INTERRUPTED while its key is in this set.
     */
    internal val activeEventVideos = ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failed background recovery from cancelling the scope for later
     * launches from finalizedVideo.
     */
    private val journalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableState = MutableStateFlow(
        PlatformState(
            status = this.context.getString(R.string.remote_link_prompt)
        )
    )
    val state: StateFlow<PlatformState> = mutableState.asStateFlow()

    @Volatile
    private var configuration = Configuration("", "", "")

    /**
     * scope is computed once per instance and used as the queue partition and binding id.
     * configured needs a valid base URL and IMEI and a token of 16 to 256 characters with no
     * whitespace; a 15-character token, or one containing a space, gives false. Though a data
     * class, instances are compared with === elsewhere.
     */
    internal data class Configuration(val url: String, val imei: String, val token: String) {
        val scope = PlatformPolicy.bindingId(url, imei, token)
        val configured
            get() = PlatformPolicy.validBaseUrl(url, false) &&
                PlatformPolicy.validImei(imei) && token.length in 16..256 &&
                token.none(Char::isWhitespace)
    }

    /**
     * If decryption or reading throws, the state is reset with the vault error and configuration
     * stays the empty default. Stored values that fail validation set the invalid-configuration
     * error, while all-blank values just show the link prompt.
     */
    init {
        try {
            val url = preferences.getString("url", "").orEmpty()
            val imei = preferences.getString("imei", "").orEmpty()
            val encryptedToken = preferences.getString("encrypted_token", "").orEmpty()
            // Blank ciphertext skips the vault, so a fresh install never calls decrypt.
            val token = if (encryptedToken.isBlank()) "" else vault.decrypt(encryptedToken)
            configuration = Configuration(url, imei, token)
            // Counts are refreshed before the error is added, so the error copy sits on top of the
            // refreshed state.
            refreshCounts(configuration)
            if (!configuration.configured && (url.isNotBlank() || imei.isNotBlank() || encryptedToken.isNotBlank())) {
                mutableState.update {
                    it.copy(error = this.context.getString(R.string.remote_configuration_invalid))
                }
            }
        } catch (exception: Exception) {
            mutableState.value = PlatformState(
                status = this.context.getString(R.string.remote_link_prompt),
                error = this.context.getString(R.string.remote_vault_unavailable)
            )
        }
    }

    val configuredUrl: String get() = configuration.url
    val configuredImei: String get() = configuration.imei
    val suggestedImei: String get() = configuredImei.ifBlank { virtualImei }
    val configuredToken: String get() = configuration.token
    /**
     * Empty when unconfigured, so a caller that captured this value gets a binding mismatch after
     * the link is removed.
     */
    val bindingId: String get() = configuration.let { if (it.configured) it.scope else "" }

    @Synchronized
    fun configure(url: String, imei: String, token: String, vehicleLabel: String? = null): Boolean {
        val cleanUrl = url.trim().trimEnd('/')
        val cleanImei = imei.trim()
        val cleanToken = token.trim()
        val next = Configuration(cleanUrl, cleanImei, cleanToken)
        if (!next.configured) {
            mutableState.update {
                it.copy(error = context.getString(R.string.remote_configuration_invalid))
            }
            return false
        }
        return try {
            val encrypted = vault.encrypt(cleanToken)
            val committed = preferences.edit()
                .putString("url", cleanUrl)
                .putString("imei", cleanImei)
                .putString("encrypted_token", encrypted)
                .apply { vehicleLabel?.let { putString("vehicle_label_${next.scope}", it) } }
                .commit()
            // A false commit throws here, so the in-memory configuration never changes unless the
            // values were persisted; the catch turns it into the vault-save error.
            check(committed)
            // Always a new instance, so even re-saving identical credentials makes every in-flight
            // operation stale at its next ensureCurrent check.
            configuration = next
            mutableState.value = PlatformState(
                configured = true,
                status = context.getString(R.string.remote_configured_waiting)
            )
            refreshCounts(configuration)
            true
        } catch (exception: Exception) {
            mutableState.update {
                it.copy(error = context.getString(R.string.remote_vault_save_failed))
            }
            false
        }
    }

    /**
     * Both this method and configure lock the same monitor, which is reentrant, so checking and
     * setting happen as one step and a concurrent configure cannot slip between them.
     */
    @Synchronized
    internal fun configureIfUnconfigured(
        url: String,
        imei: String,
        token: String,
        vehicleLabel: String?
    ): Boolean = !configuration.configured && configure(url, imei, token, vehicleLabel)

    /**
     * Queued entries are not removed. After the reset refreshCounts reports them all as
     * otherPending and shows the other-binding status if any remain. The commit result is not
     * checked.
     */
    @Synchronized
    fun clearConfiguration() {
        preferences.edit()
            .remove("url")
            .remove("imei")
            .remove("encrypted_token")
            .commit()
        configuration = Configuration("", "", "")
        mutableState.value = PlatformState(
            status = context.getString(R.string.remote_link_prompt)
        )
        refreshCounts(configuration)
    }

    /**
     * The payload is copied through its string form, so adding the id and timestamp never changes
     * the caller's object.
     */
    suspend fun enqueueTelemetry(payload: JSONObject, expectedBindingId: String? = null): Boolean {
        val record = JSONObject(payload.toString())
        if (!record.has("id")) record.put("id", UUID.randomUUID().toString())
        if (!record.has("timestamp")) record.put("timestamp", System.currentTimeMillis())
        return enqueue("telemetry", record, expectedBindingId)
    }

    /**
     * No id is generated here: a payload without a valid "id" fails in enqueue and sets the
     * offline-save error.
     */
    suspend fun enqueueEvent(payload: JSONObject, expectedBindingId: String? = null): Boolean {
        return enqueue("event", payload, expectedBindingId)
    }

    /**
     * Returns false without an error when unconfigured or when the link changed before queuing.
     * Any failed check becomes the generic queue error, except that an oversized file reports the
     * too-large message. The record keeps the path, size and modification time so uploadMedia and
     * pruning can later check that the file is unchanged.
     */
    suspend fun queueMedia(
        file: File,
        channel: Int,
        capturedAt: Long,
        eventId: String? = null,
        expectedBindingId: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        val current = configuration
        if (!current.configured) return@withContext false
        try {
            if (expectedBindingId != null && expectedBindingId != current.scope) {
                throw IllegalStateException(context.getString(R.string.remote_capture_binding_changed))
            }
            // Canonical paths resolve ".." and symlinks, and appending the separator keeps a
            // sibling such as "evidence2/x" from passing the prefix test.
            val evidenceRoot = File(context.filesDir, "evidence").canonicalFile
            val canonicalPath = file.canonicalPath
            require(canonicalPath.startsWith(evidenceRoot.path + File.separator) && file.isFile)
            // MAX_MEDIA_BYTES is 50 MiB. Empty files are rejected as well.
            require(file.length() in 1..PlatformPolicy.MAX_MEDIA_BYTES)
            require(channel in 1..2 && capturedAt > 0)
            require(eventId == null || PlatformPolicy.validId(eventId))
            val contentType = when (file.extension.lowercase(Locale.ROOT)) {
                "mp4" -> "video/mp4"
                "jpg", "jpeg" -> "image/jpeg"
                else -> throw IllegalStateException(context.getString(R.string.remote_media_type_unsupported))
            }
            // The id comes from the file, scope, event and channel, and the queue key is
            // "media:<id>".
            val id = EventMediaIdentity.id(file, current.scope, eventId, channel)
            val record = JSONObject()
                .put("id", id)
                .put("filename", file.name)
                .put("channel", channel)
                .put("contentType", contentType)
                .put("sizeBytes", file.length())
                .put("capturedAt", capturedAt)
                .put("eventId", eventId ?: JSONObject.NULL)
                .put("localPath", file.canonicalPath)
                .put("localModifiedAt", file.lastModified())
            // Re-checked right before queuing, so a record validated under an older link is
            // dropped rather than written into that link's scope.
            ensureCurrent(current)
            queue.enqueue(current.scope, "media:$id", "media", record.toString())
            refreshCounts(current)
            true
        } catch (_: StaleConfiguration) {
            false
        } catch (failure: Exception) {
            // The length is checked again here, so a file over the limit reports the too-large
            // message whichever check failed first.
            update(current) {
                it.copy(error = if (file.length() > PlatformPolicy.MAX_MEDIA_BYTES) {
                    context.getString(R.string.remote_media_too_large)
                } else {
                    safeError(failure, context.getString(R.string.remote_media_queue_failed))
                })
            }
            false
        }
    }

    /**
     * Shared by events, telemetry and command acknowledgements; the key is "kind:id". The size
     * limit counts UTF-8 bytes, so 20,000 two-byte characters (40,000 bytes) exceed the 32 KiB
     * limit although the string is short.
     */
    private suspend fun enqueue(kind: String, payload: JSONObject, expectedBindingId: String? = null): Boolean {
        return withContext(Dispatchers.IO) {
        val current = configuration
        if (!current.configured) return@withContext false
        try {
            if (expectedBindingId != null && expectedBindingId != current.scope) {
                throw IllegalStateException(context.getString(R.string.remote_binding_changed))
            }
            val id = payload.getString("id")
            require(PlatformPolicy.validId(id))
            val text = payload.toString()
            require(text.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES)
            ensureCurrent(current)
            queue.enqueue(current.scope, "$kind:$id", kind, text)
            refreshCounts(current)
            true
        } catch (_: StaleConfiguration) {
            false
        } catch (failure: Exception) {
            update(current) {
                it.copy(error = safeError(failure, context.getString(R.string.remote_offline_save_failed)))
            }
            false
        }
        }
    }

    /**
     * Evidence left in journals is queued first (the periodic recovery). Control and media run side
     * by side, each under its own mutex. Once both have joined, media gets one more pass, which
     * again picks up at most 20 due entries.
     */
    suspend fun flush() {
        recoverCapturedEvidence(periodic = true)
        // coroutineScope returns only when both lanes finish; if one throws, the other is
        // cancelled and the failure propagates before the extra media pass.
        coroutineScope {
            val control = launch { flushControl() }
            val media = launch { flushMedia() }
            control.join()
            media.join()
        }
        flushMedia()
    }

    suspend fun flushControl() = flushQueue(mediaOnly = false, mutex = controlMutex)

    suspend fun flushMedia() = flushQueue(mediaOnly = true, mutex = mediaMutex)

    /**
     * Takes the lane's mutex for the whole pass, network calls included, so a second call for the
     * same lane waits instead of sending the same entries twice. Errors are collected in
     * flushError and published once after the lock is released.
     */
    private suspend fun flushQueue(mediaOnly: Boolean, mutex: Mutex) = withContext(Dispatchers.IO) {
        val current = configuration
        if (!current.configured) return@withContext
        var flushError: String? = null
        mutex.withLock {
            // At most 20 due entries are taken per pass and sent in chunks of BATCH_LIMIT.
            // Anything beyond that waits for the next flush.
            val entries = queue.dueForScope(current.scope, mediaOnly, 20)
            // i runs 0, BATCH_LIMIT, 2·BATCH_LIMIT and so on, and subList clamps the last batch to
            // entries.size.
            for (i in entries.indices step PlatformPolicy.BATCH_LIMIT) {
                // Identity check between batches ends the pass as soon as the link is replaced.
                if (configuration !== current) break
                val batch = entries.subList(i, minOf(entries.size, i + PlatformPolicy.BATCH_LIMIT))
                try {
                    ensureCurrent(current)
                    // The attempt is recorded before any network call. A non-null result carries
                    // the failure count shown in the preserved message; the control lane stops
                    // there, while the media lane moves on to its next batch.
                    val nextFailure = queue.markAttempt(
                        current.scope,
                        batch.map { it.key },
                        System.currentTimeMillis()
                    )
                    if (nextFailure != null) {
                        flushError = context.getString(R.string.remote_offline_preserved, nextFailure.failures)
                        if (!mediaOnly) break
                        continue
                    }
                    ensureCurrent(current)
                    try {
                        // An all-telemetry batch goes to /telemetry, and each entry's id must come
                        // back in "ids"; one missing id fails the check and leaves the whole batch
                        // queued.
                        val statuses = if (batch.all { it.kind == "telemetry" }) {
                            val envelope = JSONObject()
                                .put("deviceId", current.imei)
                                .put("bindingId", current.scope)
                                .put("items", JSONArray(batch.map { JSONObject(it.body) }))
                            val result = api(current, "POST", "/telemetry", envelope)
                            val ackedIds = result.getJSONArray("ids").let { array ->
                                (0 until array.length()).map { array.getString(it) }
                            }.toSet()
                            for (item in batch) check(item.id in ackedIds)
                            batch.associate { it.id to "ACKED" }
                        } else if (mediaOnly) {
                            // Each media entry is uploaded (upload-url, PUT, complete) and
                            // acknowledged on its own, so a later failure does not upload it again.
                            for (item in batch) {
                                val stored = JSONObject(item.body)
                                // uploadMedia throws if the local file changed or vanished, which
                                // lands in the ack-waiting catch below.
                                val objectUrl = uploadMedia(current, stored)
                                ensureCurrent(current)
                                // The acknowledgement stores path, size and modification time,
                                // which pruneAcknowledgedMedia later compares before deleting the
                                // file.
                                queue.acknowledge(current.scope, item.key, System.currentTimeMillis(), AcknowledgedPlatformMedia(
                                    item.key, stored.getString("localPath"), stored.getLong("sizeBytes"),
                                    stored.getLong("localModifiedAt"), stored.getString("contentType"), stored.getLong("capturedAt")
                                ))
                                // Journal update failures inside this call only set an error and
                                // do not undo the acknowledgement.
                                confirmLocalMediaJournal(current, stored, objectUrl)
                            }
                            batch.associate { it.id to "ACKED" }
                        } else {
                            // Any other control batch, mixed or not, goes to /batch wrapped as id,
                            // kind and payload items.
                            data class BatchItem(val id: String, val kind: String, val payload: JSONObject)
                            val items = batch.map { BatchItem(it.id, it.kind, JSONObject(it.body)) }
                            val supported = setOf("event", "telemetry", "command_ack")
                            // A media entry or an unknown kind in this lane fails the whole batch
                            // before anything is sent.
                            check(items.none { it.kind == "media" || it.kind !in supported })
                            val envelope = JSONObject()
                                .put("deviceId", current.imei)
                                .put("bindingId", current.scope)
                                .put("items", JSONArray(items.map {
                                    JSONObject()
                                        .put("id", it.id)
                                        .put("kind", it.kind)
                                        .put("payload", it.payload)
                                }))
                            val result = api(current, "POST", "/batch", envelope)
                            val ids = result.getJSONArray("ids")
                            val results = result.optJSONArray("results") ?: JSONArray()
                            val statusesById = mutableMapOf<String, String>()
                            // Ids listed in "ids" count as ACKED unless "results" overrides them:
                            // with ids ["a"] and results [{"id":"a","status":"REJECTED"}], a ends
                            // up REJECTED and the check below fails the batch.
                            for (index in 0 until ids.length()) statusesById[ids.getString(index)] = "ACKED"
                            for (index in 0 until results.length()) {
                                val item = results.getJSONObject(index)
                                statusesById[item.getString("id")] = item.optString("status", "ACKED")
                            }
                            for (item in items) {
                                // Only ACKED or NOOP passes; one other status fails the batch and
                                // nothing in it is acknowledged.
                                check(statusesById[item.id] in setOf("ACKED", "NOOP"))
                                if (item.kind == "command_ack") {
                                    // A delivered command acknowledgement updates the per-scope
                                    // last-ack time, as delivered telemetry does below.
                                    preferences.edit().putLong("last_ack_${current.scope}", System.currentTimeMillis()).apply()
                                }
                            }
                            statusesById
                        }
                        // Applied to the results of all three paths, so every entry in the batch
                        // must be ACKED or NOOP before any is acknowledged.
                        for (entry in batch) check(statuses[entry.id] in setOf("ACKED", "NOOP"))
                        ensureCurrent(current)
                        batch.forEach { queue.acknowledge(current.scope, it.key, System.currentTimeMillis()) }
                        // connected becomes true only after a batch is fully acknowledged, and a
                        // success clears the previous error.
                        update(current) { it.copy(connected = true, error = null) }
                        if (batch.any { it.kind == "telemetry" }) {
                            preferences.edit()
                                .putLong("last_ack_${current.scope}", System.currentTimeMillis())
                                .apply()
                        }
                        refreshCounts(current)
                    } catch (_: StaleConfiguration) {
                        break
                    } catch (failure: Exception) {
                        // The control lane stops at the first failed batch and leaves later
                        // batches for the next flush, while the media lane continues, so one bad
                        // file does not hold back the others.
                        flushError = context.getString(R.string.remote_ack_waiting)
                        if (!mediaOnly) break
                    }
                } catch (_: StaleConfiguration) {
                    break
                } catch (failure: Exception) {
                    flushError = context.getString(R.string.remote_preparation_failed)
                    if (!mediaOnly) break
                }
            }
            // Uploaded files past the newest kept go, each only while it is still the one received.
            if (mediaOnly) queue.pruneAcknowledgedMedia(current.scope) { media ->
                File(media.path).let { it.isFile && it.length() == media.bytes && it.lastModified() == media.modifiedAt && it.delete() }
            }
            refreshCounts(current)
        }
        // update drops this error if the link changed meanwhile, so a stale flush cannot overwrite
        // the new link's state.
        if (flushError != null) update(current) { it.copy(error = flushError) }
    }

    /**
     * Writes a standalone media journal for a finished video and starts recovery in the
     * background. The journal name is a name-based UUID of the canonical path, so the same file
     * always maps to the same journal, and confirmLocalMediaJournal recomputes that name to delete
     * it after upload. A blank binding writes nothing.
     */
    fun finalizedVideo(file: File, capturedBindingId: String) {
        if (capturedBindingId.isBlank()) return
        val current = configuration
        try {
            val root = File(context.filesDir, "evidence/events")
            check(root.isDirectory || root.mkdirs())
            val eventId = UUID.nameUUIDFromBytes(
                file.canonicalPath.toByteArray(Charsets.UTF_8)
            ).toString()
            writeJournal(File(root, "video_$eventId.json"), JSONObject()
                .put("kind", "media")
                .put("bindingId", capturedBindingId)
                .put("uploadPending", true)
                .put("filePath", file.canonicalPath)
                .put(
                    "channel",
                    if (file.name.startsWith("cabin_")) 2 else 1
                )
                .put("capturedAt", file.lastModified()))
            // Fire and forget: recovery takes recoveryMutex itself, and its failures show up only
            // as state errors.
            journalScope.launch { recoverCapturedEvidence() }
        } catch (_: Exception) {
            update(current) {
                it.copy(error = context.getString(R.string.remote_video_queue_failed))
            }
        }
    }

    /**
     * Writes the event journal as CAPTURING with no images, runs photograph for the event id, then
     * has the store finish it as CAPTURED or NO_FRESH_FRAME with image paths relative to filesDir.
     * The whole capture runs under recoveryMutex, so recovery and listing wait until the
     * photographs are done.
     */
    suspend fun captureEvent(
        metadata: JSONObject,
        photograph: suspend (String) -> List<File>
    ): List<File> = withContext(Dispatchers.IO) {
        recoveryMutex.withLock {
        val eventId = metadata.getString("id")
        require(PlatformPolicy.validId(eventId))
        val activeBinding = configuration.let { if (it.configured) it.scope else null }
        val expectedBinding = activeBinding.orEmpty()
        // When unconfigured the expected binding is "", so metadata must carry an empty bindingId;
        // any mismatch throws IllegalStateException with "EVENT_BINDING_CHANGED".
        check(metadata.getString("bindingId") == expectedBinding) { "EVENT_BINDING_CHANGED" }
        val capturingMetadata = JSONObject(metadata.toString())
            .put("captureStatus", "CAPTURING")
            .put("images", JSONArray())
        return@withLock EventJournalStore(context.filesDir).capture(
            File(context.filesDir, "evidence/events/$eventId.json"),
            capturingMetadata.toString(),
            { photograph(eventId) }
        ) { images ->
            capturingMetadata
                .put("captureStatus", if (images.isEmpty()) "NO_FRESH_FRAME" else "CAPTURED")
                .put("images", JSONArray().apply {
                    images.forEach { image ->
                        put(JSONObject()
                            .put("path", image.relativeTo(context.filesDir).path)
                            .put("capturedAt", image.lastModified()))
                    }
                }).toString()
        }
        }
    }

    /**
     * Lists finished, non-media events of the current binding from the last 24 hours, newest files
     * first. Only files of 32 KiB or less are read, and at most 1,000 are looked at. With now =
     * 100,000,000 ms the window is 13,600,000..100,000,000, so future timestamps are excluded too.
     * Output holds only the whitelisted fields present in each journal.
     */
    suspend fun capturedEventsForCurrentBinding(): List<JSONObject> = withContext(Dispatchers.IO) {
        recoveryMutex.withLock {
        val current = configuration
        if (!current.configured) return@withLock emptyList()
        val now = System.currentTimeMillis()
        val minimumTimestamp = now - 24L * 60L * 60L * 1000L
        File(context.filesDir, "evidence/events").listFiles().orEmpty()
            .asSequence()
            .filter { it.isFile && it.extension == "json" && it.length() <= 32 * 1024 }
            .sortedByDescending(File::lastModified)
            .take(1_000)
            .mapNotNull { file ->
                val event = runCatching { JSONObject(file.readText()) }.getOrNull()
                    ?: return@mapNotNull null
                // The identity check per file makes a re-link during the scan drop the remaining
                // events rather than mix bindings.
                if (
                    configuration !== current ||
                    event.optString("bindingId") != current.scope ||
                    event.optString("kind") == "media" ||
                    event.optString("captureStatus") !in setOf("CAPTURED", "NO_FRESH_FRAME")
                ) return@mapNotNull null
                val id = event.optString("id")
                val timestamp = event.optLong("timestamp")
                if (!PlatformPolicy.validId(id) || timestamp !in minimumTimestamp..now) {
                    return@mapNotNull null
                }
                JSONObject().apply {
                    listOf(
                        "id", "type", "timestamp", "lat", "lng", "lon",
                        "speedKmh", "peakG", "closedForMs", "limitKmh",
                        "durationMs", "driver"
                    ).forEach { field ->
                        if (event.has(field)) put(field, event.get(field))
                    }
                }
            }
            .toList()
        }
    }

    /**
     * Delegates the whole video capture to CaptureEventVideoCoroutine, passing this client and the
     * caller's capture callback.
     */
    suspend fun captureEventVideo(
        eventId: String,
        expectedBindingId: String,
        requestedChannel: Int,
        capture: suspend (suspend (EventVideoReservation) -> Unit) -> EventVideoResult
    ): EventVideoResult = CaptureEventVideoCoroutine(
        eventId, requestedChannel, this, expectedBindingId, capture
    ).run()

    /**
     * single throws when no entry, or more than one entry, has the requested channel.
     */
    internal fun eventVideoEntry(metadata: JSONObject, requestedChannel: Int): JSONObject {
        val videos = metadata.getJSONArray("videos")
        return (0 until videos.length())
            .map { videos.getJSONObject(it) }
            .single { it.getInt("requestedChannel") == requestedChannel }
    }

    /**
     * Reference key released through queue.releaseMediaReference once a video is queued or reaches
     * a final status.
     */
    internal fun eventVideoReference(eventId: String, requestedChannel: Int): String {
        return "video-reservation:$eventId:$requestedChannel"
    }

    /**
     * Updates the journal in place; the caller writes it back. A non-uploaded video whose path
     * lies under evidence/videos and has timing becomes CAPTURED with its start and end. One still
     * REQUESTED or CAPTURING with no active capture becomes INTERRUPTED. Any status other than
     * REQUESTED, CAPTURING or CAPTURED releases the reservation reference.
     */
    private fun recoverEventVideos(metadata: JSONObject) {
        val videos = metadata.optJSONArray("videos") ?: return
        for (index in 0 until videos.length()) {
            val video = videos.getJSONObject(index)
            if (video.optBoolean("uploaded")) continue
            val path = video.optString("path")
            val file = File(context.filesDir, path)
            // The root ends with a separator so only files strictly inside evidence/videos are
            // timed; a blank or escaping path gets no timing.
            val root = File(context.filesDir, "evidence/videos").canonicalPath + File.separator
            val timing = if (
                path.isNotBlank() &&
                file.canonicalPath.startsWith(root)
            ) EventVideoFiles.timing(file) else null
            if (timing != null) {
                video
                    .put("status", "CAPTURED")
                    .put("capturedAt", timing.first)
                    .put("endedAt", timing.second)
            } else if (
                video.optString("status") in setOf("REQUESTED", "CAPTURING") &&
                metadata.getString("id") +
                ":" + video.getInt("requestedChannel") !in activeEventVideos
            ) {
                video.put("status", "INTERRUPTED")
            }
            if (
                video.optString("status") !in setOf("REQUESTED", "CAPTURING", "CAPTURED")
            ) {
                queue.releaseMediaReference(
                    metadata.getString("bindingId"),
                    eventVideoReference(metadata.getString("id"), video.getInt("requestedChannel"))
                )
            }
        }
    }

    /**
     * Adds images found on disk for the event that the journal does not list yet, deduplicating by
     * path relative to filesDir. Listed [a.jpg] with disk [a.jpg, b.jpg] adds only b.jpg. Any
     * listed image sets CAPTURED; an empty list turns CAPTURING into NO_FRESH_FRAME. Media
     * journals are left unchanged.
     */
    private fun recoverEventImages(metadata: JSONObject) {
        if (metadata.optString("kind") == "media") return
        val listedImages = metadata.optJSONArray("images")
            ?: JSONArray().also { metadata.put("images", it) }
        val known = buildSet {
            for (index in 0 until listedImages.length()) {
                add(listedImages.getJSONObject(index).getString("path"))
            }
        }.toMutableSet()
        EventJournalStore(context.filesDir).imagesForEvent(
            metadata.optString("id")
        ).forEach { image ->
            val relative = image.relativeTo(context.filesDir).path
            if (known.add(relative)) {
                listedImages.put(JSONObject().put("path", relative).put("capturedAt", image.lastModified()))
            }
        }
        if (listedImages.length() > 0) {
            metadata.put("captureStatus", "CAPTURED")
        } else if (metadata.optString("captureStatus") == "CAPTURING") {
            metadata.put("captureStatus", "NO_FRESH_FRAME")
        }
    }

    suspend fun recoverCapturedEvidence() = recoverCapturedEvidence(periodic = false)

    /**
     * Walks journals oldest first, queues the pending evidence of the current binding, and clears
     * uploadPending for each journal whose items all queued. At most 100 pending journals are
     * handled per pass. A pass is recorded as complete only if none failed and the cap was not
     * reached, so with 150 pending journals the next periodic call runs again instead of waiting a
     * minute.
     */
    private suspend fun recoverCapturedEvidence(periodic: Boolean): Unit = withContext(Dispatchers.IO) {
        recoveryMutex.withLock {
        val current = configuration
        if (!current.configured) return@withContext
        // A periodic pass is skipped for a minute after a complete pass for the same configuration.
        if (
            periodic &&
            recoveredConfiguration === current &&
            recoveredAt?.let { SystemClock.elapsedRealtime() - it < 60_000L } == true
        ) return@withContext
        // Cleared up front, so a pass that fails or is cancelled leaves no record of an earlier
        // success.
        recoveredConfiguration = null
        recoveredAt = null
        var failed = false
        var checked = 0
        File(context.filesDir, "evidence/events").listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" }
            .sortedBy(File::lastModified)
            .forEach { file ->
                if (checked >= 100 || configuration !== current) {
                    failed = true
                    return@forEach
                }
                // An unreadable journal marks the pass incomplete but does not stop the loop.
                val metadata = runCatching { JSONObject(file.readText()) }.getOrElse {
                    failed = true
                    return@forEach
                }
                // Journals of other bindings or with nothing pending are skipped without counting
                // toward the cap.
                if (
                    !metadata.optBoolean("uploadPending") ||
                    metadata.optString("bindingId") != current.scope
                ) return@forEach
                checked += 1
                val ready = try {
                    recoverEventImages(metadata)
                    recoverEventVideos(metadata)
                    if (metadata.optString("kind") == "media") {
                        // A standalone video journal queues its file with no event id.
                        queueMedia(
                            File(metadata.getString("filePath")),
                            metadata.getInt("channel"),
                            metadata.getLong("capturedAt"),
                            expectedBindingId = current.scope
                        )
                    } else {
                        // Missing fields are sent as explicit JSON null, and lng falls back to lon
                        // when only that key exists.
                        val event = JSONObject()
                        listOf(
                            "id", "type", "timestamp", "lat", "speedKmh", "peakG",
                            "closedForMs", "limitKmh", "durationMs", "driver"
                        ).forEach { event.put(it, metadata.opt(it) ?: JSONObject.NULL) }
                        event.put("lng", metadata.opt("lng") ?: metadata.opt("lon") ?: JSONObject.NULL)
                        // Images are queued only after the event is queued, and videos only after
                        // every image is, so a partial result keeps uploadPending true for the
                        // next pass.
                        val eventReady = enqueueEvent(event, current.scope)
                        var allReady = eventReady
                        if (eventReady) {
                            val images = metadata.optJSONArray("images")
                            if (images != null) {
                                for (index in 0 until images.length()) {
                                    val image = images.getJSONObject(index)
                                    if (!image.optBoolean("uploaded")) {
                                        val photo = File(context.filesDir, image.getString("path"))
                                        val queued = queueMedia(
                                            photo,
                                            if (photo.name.startsWith("cabin_")) 2 else 1,
                                            image.getLong("capturedAt"),
                                            metadata.getString("id"),
                                            current.scope
                                        )
                                        allReady = queued && allReady
                                    }
                                }
                            }
                        }
                        val videos = metadata.optJSONArray("videos")
                        if (allReady && videos != null) {
                            for (index in 0 until videos.length()) {
                                val video = videos.getJSONObject(index)
                                if (
                                    !video.optBoolean("uploaded") &&
                                    video.optString("status") == "CAPTURED"
                                ) {
                                    val queued = queueMedia(
                                        File(context.filesDir, video.getString("path")),
                                        video.getInt("channel"),
                                        video.getLong("capturedAt"),
                                        metadata.getString("id"),
                                        current.scope
                                    )
                                    // The reservation reference is released only once the video is
                                    // in the queue.
                                    if (queued) {
                                        queue.releaseMediaReference(
                                            current.scope,
                                            eventVideoReference(
                                                metadata.getString("id"),
                                                video.getInt("requestedChannel")
                                            )
                                        )
                                    } else allReady = false
                                }
                            }
                        }
                        allReady
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so it ends the pass instead of being reported as a
                    // journal error.
                    throw exception
                } catch (_: Exception) {
                    update(current) {
                        it.copy(error = context.getString(R.string.remote_journal_recovery_failed))
                    }
                    false
                }
                // Ready means queued, not uploaded; uploadPending stays true while any video is
                // still REQUESTED or CAPTURING, so a journal with one CAPTURING video is visited
                // again.
                if (ready && configuration === current) {
                    val videos = metadata.optJSONArray("videos")
                    val videoPending = videos != null && (0 until videos.length()).any {
                        videos.getJSONObject(it).optString("status") in setOf(
                            "REQUESTED",
                            "CAPTURING"
                        )
                    }
                    metadata.put("uploadPending", videoPending)
                    try {
                        writeJournal(file, metadata)
                    } catch (_: Exception) {
                        update(current) {
                            it.copy(error = context.getString(R.string.remote_journal_update_pending))
                        }
                        failed = true
                    }
                } else {
                    failed = true
                }
            }
        if (checked < 100 && !failed) {
            recoveredConfiguration = current
            recoveredAt = SystemClock.elapsedRealtime()
        }
        }
    }

    /**
     * Runs after a media entry is acknowledged. A standalone video's journal is found by the same
     * path-based UUID as in finalizedVideo and deleted if it belongs to this binding. An event
     * journal gets "uploaded" and objectUrl on every image or video whose canonical path equals
     * the uploaded file. Failures only set an error, because the queue entry is already
     * acknowledged.
     */
    private suspend fun confirmLocalMediaJournal(
        current: Configuration,
        body: JSONObject,
        objectUrl: String
    ) {
        recoveryMutex.withLock {
        if (configuration !== current) return@withLock
        val localPath = File(body.getString("localPath"))
        val journalDir = File(context.filesDir, "evidence/events")
        try {
            if (body.isNull("eventId")) {
                val videoEventId = UUID.nameUUIDFromBytes(
                    localPath.canonicalPath.toByteArray(Charsets.UTF_8)
                ).toString()
                val journal = File(journalDir, "video_$videoEventId.json")
                if (
                    journal.isFile &&
                        JSONObject(journal.readText()).optString("bindingId") ==
                            current.scope
                ) journal.delete()
                return@withLock
            }
            val journal = File(journalDir, "${body.getString("eventId")}.json")
            if (!journal.isFile) return@withLock
            val metadata = JSONObject(journal.readText())
            if (metadata.optString("bindingId") != current.scope) return@withLock
            recoverEventImages(metadata)
            for (collectionName in listOf("images", "videos")) {
                val collection = metadata.optJSONArray(collectionName) ?: continue
                for (index in 0 until collection.length()) {
                    val item = collection.getJSONObject(index)
                    if (
                        item.has("path") &&
                            File(context.filesDir, item.getString("path")).canonicalPath ==
                                localPath.canonicalPath
                    ) {
                        item.put("uploaded", true).put("objectUrl", objectUrl)
                    }
                }
            }
            writeJournal(journal, metadata)
        } catch (_: Exception) {
            update(current) {
                it.copy(error = context.getString(R.string.remote_media_reference_update_pending))
            }
        }
        }
    }

    /**
     * Journal writes all go through EventJournalStore; captureEvent and the image listing use the
     * same store.
     */
    internal fun writeJournal(file: File, metadata: JSONObject) {
        EventJournalStore(context.filesDir).write(file, metadata.toString())
    }

    /**
     * Fails if the file's size or modification time differs from the queued record; a record
     * without localModifiedAt falls back to the file's own time and passes that part. Local-only
     * fields are stripped before asking for a signed target, and after the PUT the same request
     * plus objectUrl and path is sent to /media/complete, which must echo the media id.
     */
    private suspend fun uploadMedia(current: Configuration, stored: JSONObject): String {
        val file = File(stored.getString("localPath"))
        if (
            !file.isFile ||
            file.length() != stored.getLong("sizeBytes") ||
            file.lastModified() != stored.optLong("localModifiedAt", file.lastModified())
        ) {
            throw PlatformFailure(context.getString(R.string.remote_local_evidence_missing))
        }
        val request = JSONObject(stored.toString())
        request.remove("localPath")
        request.remove("localModifiedAt")
        val target = api(current, "POST", "/media/upload-url", request)
        val uploadUrl = target.getString("uploadUrl")
        val objectUrl = target.getString("objectUrl")
        val mediaPath = target.getString("path")
        require(PlatformPolicy.validSignedUpload(uploadUrl, false)) {
            context.getString(R.string.remote_r2_destination_invalid)
        }
        val uploadUri = URL(uploadUrl)
        val objectUri = URL(objectUrl)
        val extension = if (stored.getString("contentType") == "video/mp4") "mp4" else "jpg"
        // Matches the whole media path: for channel 2 video of id "abc" the path must be
        // "alarm-media/<imei>/android/" plus 24 lowercase hex characters plus "/abc/CH2.mp4".
        val expectedSuffix = "/${current.imei}/android/[a-f0-9]{24}/" +
            "${stored.getString("id")}/CH${stored.getInt("channel")}\\.$extension"
        // The public object must live on the signed upload host and end with the expected device path.
        require(
            objectUri.protocol == uploadUri.protocol &&
                objectUri.host == uploadUri.host &&
                objectUri.port == uploadUri.port &&
                objectUri.userInfo == null && objectUri.query == null && objectUri.ref == null &&
            Regex("alarm-media$expectedSuffix").matches(mediaPath) &&
                objectUri.path.endsWith("/" + mediaPath)
        ) { context.getString(R.string.remote_media_device_mismatch) }
        // The PUT goes out unauthenticated, so the bearer token is never sent to the signed upload
        // host.
        transfer(
            current,
            uploadUrl,
            "PUT",
            stored.getString("contentType"),
            null,
            file,
            authenticated = false,
            responseLimit = MAX_JSON_BYTES
        )
        val complete = request
            .put("objectUrl", objectUrl)
            .put("path", mediaPath)
        val result = api(current, "POST", "/media/complete", complete)
        requireAcknowledgment(result, stored.getString("id"))
        return objectUrl
    }

    /**
     * Drops the success flag and binding of the poll result.
     */
    suspend fun commands(): List<PlatformCommand> = pollCommands().commands

    /**
     * Unconfigured or stale polls return (false, "") without an error; other failures return false
     * with the scope, set connected to false and publish the error. More than 20 commands, an
     * invalid id, or a VIDEO_START/VIDEO_STOP without a valid publisherSessionId fails the whole
     * poll. Commands the queue reports as executed for this scope are skipped.
     */
    suspend fun pollCommands(): CommandPollResult = withContext(Dispatchers.IO) {
        val current = configuration
        if (!current.configured) return@withContext CommandPollResult(false, "")
        try {
            // This ensureActive is the CoroutineScope form from withContext's scope, and throws
            // CancellationException once the caller is cancelled.
            ensureActive()
            val result = api(current, "GET", "/commands")
            val array = result.getJSONArray("commands")
            require(array.length() <= 20)
            val commands = mutableListOf<PlatformCommand>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = item.getString("id")
                require(PlatformPolicy.validId(id))
                val type = item.getString("type")
                val publisherSessionId = item.optString("publisherSessionId")
                    .ifEmpty { null }
                require(
                    type !in setOf("VIDEO_START", "VIDEO_STOP") ||
                        publisherSessionId?.let(PlatformPolicy::validId) == true
                )
                if (queue.commandExecuted(current.scope, id)) continue
                commands += PlatformCommand(
                    id = id,
                    type = type,
                    channel = item.getInt("channel"),
                    durationSeconds = item.optInt("durationSeconds", 0),
                    expiresAt = item.getLong("expiresAt"),
                    bindingId = current.scope,
                    publisherSessionId = publisherSessionId
                )
            }
            ensureActive()
            ensureCurrent(current)
            CommandPollResult(true, current.scope, commands.toList())
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: StaleConfiguration) {
            CommandPollResult(false, "")
        } catch (failure: Exception) {
            update(current) {
                it.copy(
                    connected = false,
                    error = safeError(failure, context.getString(R.string.remote_commands_unavailable))
                )
            }
            CommandPollResult(false, current.scope)
        }
    }

    /**
     * Sent as a command_ack record through the control lane's /batch call; a null message becomes
     * "" and longer messages are cut to 200 characters.
     */
    suspend fun acknowledgeCommand(
        id: String,
        completed: Boolean,
        message: String? = null,
        expectedBindingId: String? = null
    ): Boolean {
        val payload = JSONObject()
            .put("id", id)
            .put("status", if (completed) "completed" else "failed")
            .put("message", message?.take(200).orEmpty())
        return enqueue("command_ack", payload, expectedBindingId)
    }

    /**
     * These live and video session methods only change the published state; nothing is sent.
     */
    fun liveStarted(channel: Int, until: Long) {
        mutableState.update { it.copy(liveChannel = channel, liveUntil = until) }
    }

    fun liveStopped() {
        mutableState.update { it.copy(liveChannel = null, liveUntil = null) }
    }

    internal fun videoStarted(channel: Int, sessionId: String) {
        mutableState.update { it.copy(videoSessions = it.videoSessions + (channel to sessionId)) }
    }

    /**
     * Only removes the channel when the session still matches: after start(1,"a") then
     * start(1,"b"), a late stop(1,"a") leaves "b" in place.
     */
    internal fun videoStopped(channel: Int, sessionId: String) {
        mutableState.update {
            if (it.videoSessions[channel] == sessionId) {
                it.copy(videoSessions = it.videoSessions - channel)
            } else it
        }
    }

    /**
     * Builds, but does not send, an OkHttp request with the bearer token; the check throws
     * IllegalStateException when unconfigured, for another binding or for an invalid session id.
     */
    internal fun videoIngestRequest(sessionId: String, expectedBindingId: String): Request {
        val current = configuration
        check(
            current.configured &&
                current.scope == expectedBindingId &&
                PlatformPolicy.validId(sessionId)
        )
        return Request.Builder()
            .url(endpoint(current, "/video/sessions/$sessionId/ingest"))
            .header("Authorization", "Bearer ${current.token}")
            .build()
    }

    /**
     * Sends one JPEG of 4 bytes up to MAX_LIVE_BYTES for channel 1 or 2, and requires a response
     * with ok true; a rejected frame sets an error and returns false.
     */
    suspend fun sendLiveFrame(
        channel: Int,
        jpeg: ByteArray,
        expectedBindingId: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        val current = configuration
        if (!current.configured) return@withContext false
        try {
            if (expectedBindingId != null && expectedBindingId != current.scope) {
                throw IllegalStateException(context.getString(R.string.remote_live_binding_changed))
            }
            require(channel in 1..2)
            require(jpeg.size in 4..PlatformPolicy.MAX_LIVE_BYTES)
            val response = transfer(
                current,
                endpoint(current, "/live/$channel"),
                "POST",
                "image/jpeg",
                jpeg,
                null,
                authenticated = true,
                responseLimit = MAX_RESPONSE_BYTES
            )
            requireAcknowledgment(JSONObject(String(response, Charsets.UTF_8)), null)
            true
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: StaleConfiguration) {
            false
        } catch (failure: Exception) {
            update(current) {
                it.copy(error = safeError(failure, context.getString(R.string.remote_live_frame_unconfirmed)))
            }
            false
        }
    }

    private fun endpoint(current: Configuration, suffix: String): String {
        return "${current.url}/android-tracker/${current.imei}$suffix"
    }

    /**
     * Only the listed driver suffixes, or /driver/photo/ followed by a valid id, are allowed.
     * Photo bytes take precedence over the JSON payload, and a 401 or 403 becomes
     * DriverAccessRejected. The binding check throws IllegalStateException rather than the stale
     * signal, so the caller sees it.
     */
    internal suspend fun driverApi(
        method: String,
        suffix: String,
        payload: JSONObject? = null,
        photo: ByteArray? = null,
        photoContentType: String? = null,
        expectedBinding: String
    ): JSONObject = withContext(Dispatchers.IO) {
        val current = configuration
        check(current.configured && current.scope == expectedBinding)
        require(
            suffix in setOf("/driver", "/driver/auth", "/driver/end") ||
                (
                    suffix.startsWith("/driver/photo/") &&
                        PlatformPolicy.validId(suffix.removePrefix("/driver/photo/"))
                )
        )
        val data = try {
            transfer(
                current,
                endpoint(current, suffix),
                method,
                photoContentType ?: "application/json",
                photo ?: payload?.toString()?.toByteArray(Charsets.UTF_8),
                null,
                authenticated = true,
                responseLimit = MAX_RESPONSE_BYTES
            )
        } catch (failure: PlatformFailure) {
            if (
                failure.httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    failure.httpStatus == HttpURLConnection.HTTP_FORBIDDEN
            ) throw DriverAccessRejected()
            throw failure
        }
        ensureActive()
        ensureCurrent(current)
        JSONObject(String(data, Charsets.UTF_8))
    }

    /**
     * Authenticated JSON call with a 256 KiB response cap; a body that is not a JSON object throws
     * JSONException from the constructor.
     */
    private suspend fun api(
        current: Configuration,
        method: String,
        suffix: String,
        payload: JSONObject? = null
    ): JSONObject {
        val data = transfer(
            current,
            endpoint(current, suffix),
            method,
            "application/json",
            payload?.toString()?.toByteArray(Charsets.UTF_8),
            null,
            authenticated = true,
            responseLimit = MAX_RESPONSE_BYTES
        )
        return JSONObject(String(data, Charsets.UTF_8))
    }

    /**
     * Requires "ok": true and, when an id is given, the same id echoed back.
     */
    private fun requireAcknowledgment(response: JSONObject, id: String?) {
        if (!response.optBoolean("ok", false)) {
            throw PlatformFailure(context.getString(R.string.remote_data_unconfirmed))
        }
        if (id != null && response.optString("id") != id) {
            throw PlatformFailure(context.getString(R.string.remote_ack_mismatch))
        }
    }

    /**
     * Rejects stale or unconfigured links, then opens an HttpURLConnection without redirects.
     * Authenticated calls must target the device prefix, so the token goes only there. Bodies come
     * from bytes or a file streamed in 32 KiB chunks. Between chunks the coroutine, the link and
     * the overall time budget are checked. Non-2xx statuses become PlatformFailure with a user
     * message and the status, and the response is read up to responseLimit.
     */
    private suspend fun transfer(
        current: Configuration,
        url: String,
        method: String,
        contentType: String,
        bytes: ByteArray?,
        file: File?,
        authenticated: Boolean,
        responseLimit: Int
    ): ByteArray {
        ensureCurrent(current)
        if (!current.configured) {
            throw PlatformFailure(context.getString(R.string.remote_configuration_invalid))
        }
        check(
            !authenticated ||
                url.startsWith(
                    "${current.url}/android-tracker/${current.imei}/"
                )
        )
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        // Read timeout is per read; the total limit is enforced separately by transferCheckTime.
        connection.readTimeout = if (file == null) 8_000 else 60_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer ${current.token}")
        val startedAt = System.nanoTime()
        try {
            if (bytes != null || file != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // When file is null, bytes is non-null here because of the enclosing condition; a
                // file sets its current length as the fixed body length.
                connection.setFixedLengthStreamingMode(file?.length() ?: bytes!!.size.toLong())
                connection.outputStream.use { output ->
                    if (file == null) {
                        output.write(bytes!!)
                        if (
                            authenticated &&
                            method == "POST" &&
                            url == endpoint(current, "/telemetry")
                        ) onSensorPayloadWritten(current.scope, bytes.size)
                    } else {
                        file.inputStream().use { input ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                ensureCurrent(current)
                                transferCheckTime(startedAt, file)
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                            }
                        }
                    }
                }
            }
            val status = connection.responseCode
            ensureCurrent(current)
            if (status !in 200..299) {
                val message = when (status) {
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN -> context.getString(R.string.remote_credential_rejected)
                    HttpURLConnection.HTTP_CONFLICT -> context.getString(R.string.remote_conflict_rejected)
                    429 -> context.getString(R.string.remote_rate_limit_pause)
                    HttpURLConnection.HTTP_NOT_FOUND ->
                        context.getString(R.string.remote_device_route_missing)
                    else -> context.getString(R.string.remote_request_unconfirmed, status)
                }
                throw PlatformFailure(message, status)
            }
            // contentLengthLong is -1 when the header is absent, which passes here and leaves the
            // streaming check below to enforce the limit.
            if (connection.contentLengthLong > responseLimit) {
                throw IllegalStateException(context.getString(R.string.remote_response_too_large))
            }
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    ensureCurrent(current)
                    transferCheckTime(startedAt, file)
                    val count = input.read(buffer)
                    if (count < 0) break
                    check(output.size() + count <= responseLimit) {
                        context.getString(R.string.remote_response_too_large)
                    }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Total budget from the start of the request: 20 s without a file, 120 s with one. A JSON call
     * started at t=0 and checked at 21 s throws the transfer-timeout failure.
     */
    private fun transferCheckTime(startedAt: Long, file: File?) {
        val limit = if (file == null) 20_000_000_000L else 120_000_000_000L
        if (System.nanoTime() - startedAt > limit) {
            throw PlatformFailure(context.getString(R.string.remote_transfer_timeout))
        }
    }

    // Configurations are compared by identity, so any re-link makes in-flight work stale.
    private fun ensureCurrent(current: Configuration) {
        if (configuration !== current) throw StaleConfiguration()
    }

    /**
     * Private signal: callers catch it and return quietly without publishing an error.
     */
    private class StaleConfiguration : Exception()

    /**
     * The message is user-facing text; httpStatus lets driverApi map 401 and 403.
     */
    private class PlatformFailure(message: String, val httpStatus: Int? = null) : Exception(message)

    /**
     * Only PlatformFailure messages and the queue-full text are shown; any other exception gets
     * the fallback, so raw exception text never reaches the state.
     */
    private fun safeError(failure: Exception, fallback: String): String = when (failure) {
        is PlatformFailure -> failure.message ?: fallback
        is PlatformQueueFull -> context.getString(R.string.remote_queue_full)
        else -> fallback
    }

    /**
     * The check runs inside the atomic update, so a result from an old link is dropped even if the
     * link changes while the update runs.
     */
    private fun update(current: Configuration, transform: (PlatformState) -> PlatformState) {
        mutableState.update { if (configuration === current) transform(it) else it }
    }

    private fun refreshCounts(current: Configuration) {
        val scoped = if (current.configured) queue.count(current.scope) else 0
        // otherPending counts entries of other bindings. For example, 5 queued in total with 0 in
        // this scope gives otherPending 5 and the other-binding status.
        val otherPending = queue.count() - scoped
        // The last-ack time is kept per scope, so a re-link shows the new binding's own history; 0
        // means none and becomes null.
        val lastAck = preferences.getLong("last_ack_${current.scope}", 0L).takeIf { it > 0L }
        val vehicleLabel = if (current.configured) {
            preferences.getString("vehicle_label_${current.scope}", null)
        } else null
        update(current) {
            it.copy(
                configured = current.configured,
                pendingCount = scoped,
                otherPendingCount = otherPending,
                lastAckAt = lastAck,
                vehicleLabel = vehicleLabel,
                status = if (otherPending > 0 && scoped == 0) {
                    context.getString(R.string.remote_other_binding_pending)
                } else it.status
            )
        }
    }

    companion object {
        /**
         * MAX_JSON_BYTES caps queued records and the upload PUT response; MAX_RESPONSE_BYTES caps
         * API, live and driver responses.
         */
        private const val MAX_JSON_BYTES = 32 * 1024
        private const val MAX_RESPONSE_BYTES = 256 * 1024
    }
}
