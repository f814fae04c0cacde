/*
 * Keeps running totals of bytes sent and received by this app for one binding at a time, plus
 * sensor payload bytes counted separately. The totals come from per-uid traffic counters and the
 * device boot count. Each sample call runs on the IO dispatcher under one mutex. It loads the JSON
 * journal once, drops the ledger when the binding is blank or its SHA-256 digest differs, and adds
 * the counter delta since the previous sample to the totals. It then saves through a temp file and
 * a rename. Every result is also published on the state flow. recordSensorPayloadWritten only adds
 * to a ledger that sample has already set up for the same binding.
 */
package br.com.fenrenex.drive.usage

import android.content.Context
import android.net.TrafficStats
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Tracks per-binding data usage counters, persisted as a JSON journal. */
class DataUsageStore internal constructor(
    private val filesRoot: File,
    private val counters: () -> UsageCounterSample,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val rename: (File, File) -> Boolean = { from, to -> from.renameTo(to) },
) {
    // Production wiring: the journal lives under the application's filesDir and counters come from
    // androidCounters.
    constructor(context: Context) : this(
        context.applicationContext.filesDir,
        androidCounters(context.applicationContext),
    )

    // bindingHash holds the digest of the binding id, never the id itself, and last is the raw
    // counter sample that the next delta is measured from. counterReset freezes the ledger after
    // counters fall within one boot, until the boot count changes.
    private data class Ledger(
        val bindingHash: String,
        val usage: DataUsageSnapshot,
        val last: UsageCounterSample,
        val counterReset: Boolean = false,
    )

    private val journal: File
        get() = File(filesRoot, "data-usage/current.json")
    // Every read and write of loaded, ledger, activeBinding and clearPending happens inside this
    // lock.
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(DataUsageState())
    val state: StateFlow<DataUsageState> = mutableState.asStateFlow()
    private var loaded = false
    private var ledger: Ledger? = null
    private var activeBinding: String? = null
    // Set when the journal must be cleared, and only reset after persist(null) succeeds, so a
    // failed clear is retried on the next sample.
    private var clearPending = false

    suspend fun sample(bindingId: String): DataUsageState = withContext(Dispatchers.IO) {
        mutex.withLock {
            val requestedBinding = bindingId.ifBlank { null }
            // A blank id counts as no binding, and the state drops to UNBOUND before any IO, so
            // observers stop showing the old binding's usage even if later steps fail.
            if (requestedBinding != activeBinding) {
                // Binding changed: report unbound until a sample succeeds.
                activeBinding = requestedBinding
                mutableState.value = DataUsageState(DataUsageStatus.UNBOUND)
            }
            // loaded stays false on failure, so a corrupt or invalid journal is reread and
            // reported as STORAGE_UNAVAILABLE on every call.
            try { load() } catch (_: Exception) { return@withLock unavailable(DataUsageStatus.STORAGE_UNAVAILABLE) }
            if (activeBinding == null) {
                clearPending = clearPending || ledger != null
                ledger = null
                if (clearPending) {
                    try { persist(null); clearPending = false } catch (_: Exception) {
                        return@withLock unavailable(DataUsageStatus.STORAGE_UNAVAILABLE)
                    }
                }
                return@withLock unavailable(DataUsageStatus.UNBOUND)
            }
            val binding = requireNotNull(activeBinding)
            val digest = digest(binding)
            // A ledger saved for another binding is discarded and the journal is cleared before
            // new counting starts.
            if (ledger != null && ledger?.bindingHash != digest) { clearPending = true; ledger = null }
            if (clearPending) {
                try { persist(null); clearPending = false } catch (_: Exception) {
                    return@withLock unavailable(DataUsageStatus.STORAGE_UNAVAILABLE)
                }
            }
            // Any exception from the counter source becomes COUNTER_UNAVAILABLE, as do negative
            // readings such as a missing boot count of -1.
            val sample = runCatching(counters).getOrNull()
            if (sample == null || !validCounters(sample)) {
                return@withLock unavailable(DataUsageStatus.COUNTER_UNAVAILABLE)
            }
            val timestamp = now()
            if (timestamp <= 0) return@withLock unavailable(DataUsageStatus.CLOCK_UNAVAILABLE)
            val active = ledger?.takeIf { it.bindingHash == digest }
            // A clock earlier than the last stored sample is refused rather than recorded.
            if (active != null && timestamp < active.usage.sampledAt) {
                return@withLock unavailable(DataUsageStatus.CLOCK_UNAVAILABLE)
            }
            try {
                val state = when {
                    // A fresh ledger starts with zero totals and a new id, using this sample as
                    // the baseline, so the first sample for a binding reports zero. A frozen
                    // ledger seen after a reboot also starts over here.
                    active == null || active.counterReset && sample.bootCount != active.last.bootCount -> Ledger(
                        digest,
                        DataUsageSnapshot(newId(), timestamp, timestamp, 0, 0, 0),
                        sample,
                    )
                    // Same boot after a reset: stays frozen and keeps reporting COUNTER_RESET.
                    active.counterReset -> return@withLock unavailable(DataUsageStatus.COUNTER_RESET)
                    // Counters fell without a reboot, for example last tx 5000 and now 3000 with
                    // the same boot count. The freeze is saved before reporting it.
                    sample.bootCount == active.last.bootCount &&
                        (sample.txBytes < active.last.txBytes || sample.rxBytes < active.last.rxBytes) ->
                        active.copy(counterReset = true).also {
                            persist(it); ledger = it; return@withLock unavailable(DataUsageStatus.COUNTER_RESET)
                        }
                    else -> {
                        // After a reboot the counters restart from zero, so the whole reading
                        // counts. Example: total tx 1000, last tx 400, sample tx 900 gives 1500 in
                        // the same boot, or 1900 after a reboot.
                        val continuous = sample.bootCount == active.last.bootCount
                        val baseTx = if (continuous) active.last.txBytes else 0
                        val baseRx = if (continuous) active.last.rxBytes else 0
                        val tx = add(active.usage.txBytes, sample.txBytes - baseTx)
                        val rx = add(active.usage.rxBytes, sample.rxBytes - baseRx)
                        // The result is discarded; the call only throws if tx plus rx would exceed
                        // MAX_SAFE_BYTES.
                        add(tx, rx)
                        active.copy(
                            usage = active.usage.copy(sampledAt = timestamp, txBytes = tx, rxBytes = rx),
                            last = sample,
                        )
                    }
                }
                // The comparison ignores the newer sampledAt, so a sample that changes only the
                // time skips the disk write while memory keeps the new time. A new ledger has no
                // active value and is always written.
                val persisted = state.copy(usage = state.usage.copy(sampledAt = active?.usage?.sampledAt ?: state.usage.sampledAt))
                if (persisted != active) persist(state)
                ledger = state
                return@withLock available(state)
            } catch (_: ArithmeticException) {
                return@withLock unavailable(DataUsageStatus.COUNTER_UNAVAILABLE)
            } catch (_: Exception) {
                return@withLock unavailable(DataUsageStatus.STORAGE_UNAVAILABLE)
            }
        }
    }

    /** Adds written sensor payload bytes to the active ledger; returns whether they were recorded. */
    suspend fun recordSensorPayloadWritten(bindingId: String, bytes: Int): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val active = ledger ?: return@withLock false
            // bindingId is compared raw with activeBinding, so a blank id never matches a live
            // binding.
            if (bytes <= 0 || bindingId != activeBinding || active.bindingHash != digest(bindingId) || active.counterReset) return@withLock false
            try {
                val next = active.copy(usage = active.usage.copy(sensorPayloadTxBytes = add(active.usage.sensorPayloadTxBytes, bytes.toLong())))
                persist(next); ledger = next
                // The flow is refreshed only while it already shows AVAILABLE, so an error status
                // is not replaced by totals.
                if (mutableState.value.status == DataUsageStatus.AVAILABLE) available(next)
                true
            } catch (_: Exception) { unavailable(DataUsageStatus.STORAGE_UNAVAILABLE); false }
        }
    }

    private fun available(value: Ledger) = DataUsageState(DataUsageStatus.AVAILABLE, value.usage).also { mutableState.value = it }
    private fun unavailable(status: DataUsageStatus) = DataUsageState(status).also { mutableState.value = it }
    private fun validCounters(value: UsageCounterSample) =
        value.bootCount >= 0 && value.txBytes in 0..MAX_SAFE_BYTES && value.rxBytes in 0..MAX_SAFE_BYTES
    // Throws ArithmeticException on Long overflow or on any sum outside 0..MAX_SAFE_BYTES.
    private fun add(a: Long, b: Long) = Math.addExact(a, b).takeIf { it in 0..MAX_SAFE_BYTES } ?: throw ArithmeticException()
    // Produces 64 lowercase hex characters, which is the form load requires.
    private fun digest(binding: String) = MessageDigest.getInstance("SHA-256").digest(binding.toByteArray()).joinToString("") { "%02x".format(it) }

    // A null bindingHash in the file is a cleared journal. Any check that fails throws before
    // loaded is set.
    private fun load() {
        if (loaded) return
        if (journal.exists()) {
            require(journal.isFile && journal.length() <= MAX_FILE_BYTES)
            val json = JSONObject(journal.readText())
            require(integer(json, "version") == 1L && json.has("bindingHash"))
            if (json.isNull("bindingHash")) {
                ledger = null
            } else {
                val bindingHash = json.getString("bindingHash")
                require(bindingHash.matches(Regex("[a-f0-9]{64}")))
                val usageJson = json.getJSONObject("usage")
                val usage = DataUsageSnapshot(usageJson.getString("measurementId"), integer(usageJson, "startedAt"), integer(usageJson, "sampledAt"), integer(usageJson, "txBytes"), integer(usageJson, "rxBytes"), integer(usageJson, "sensorPayloadTxBytes"))
                // The id must round-trip through UUID parsing unchanged, which accepts only the
                // canonical lowercase form.
                require(UUID.fromString(usage.measurementId).toString() == usage.measurementId)
                require(usage.startedAt > 0 && usage.sampledAt >= usage.startedAt)
                require(usage.txBytes in 0..MAX_SAFE_BYTES && usage.rxBytes in 0..MAX_SAFE_BYTES && usage.sensorPayloadTxBytes in 0..MAX_SAFE_BYTES)
                add(usage.txBytes, usage.rxBytes)
                val last = UsageCounterSample(integer(json, "bootCount"), integer(json, "lastTxBytes"), integer(json, "lastRxBytes"))
                require(validCounters(last) && json.get("counterReset") is Boolean)
                ledger = Ledger(bindingHash, usage, last, json.getBoolean("counterReset"))
            }
        }
        loaded = true
    }

    private fun integer(json: JSONObject, key: String): Long {
        // Accepts only integral JSON values, refusing strings or doubles that getLong would
        // otherwise coerce.
        require(json.get(key) is Long || json.get(key) is Int)
        return json.getLong(key)
    }

    // The temp file is synced before the rename replaces the journal. A failed rename throws from
    // check, and the finally block removes any leftover temp file. Passing null writes only the
    // version and a null hash.
    private fun persist(value: Ledger?) {
        val parent = journal.parentFile
        require(parent != null && (parent.isDirectory || parent.mkdirs()))
        val root = JSONObject().put("version", 1).put("bindingHash", value?.bindingHash ?: JSONObject.NULL)
        if (value != null) {
            root.put("usage", value.usage.toJson()).put("bootCount", value.last.bootCount)
                .put("lastTxBytes", value.last.txBytes).put("lastRxBytes", value.last.rxBytes)
                .put("counterReset", value.counterReset)
        }
        val source = File(journal.parentFile, "${journal.name}.tmp")
        try {
            source.outputStream().use { output -> output.write(root.toString().toByteArray()); output.fd.sync() }
            check(rename(source, journal))
        } finally {
            if (source.isFile) source.delete()
        }
    }

    private companion object {
        const val MAX_FILE_BYTES = 8 * 1024L
        const val MAX_SAFE_BYTES = 9_007_199_254_740_991 // JavaScript's safe integer ceiling.

        /**
         * BOOT_COUNT falls back to -1 when absent, which validCounters then rejects.
         */
        fun androidCounters(context: Context): () -> UsageCounterSample = {
            UsageCounterSample(
                Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).toLong(),
                TrafficStats.getUidTxBytes(android.os.Process.myUid()),
                TrafficStats.getUidRxBytes(android.os.Process.myUid()),
            )
        }
    }
}
