/*
 * Keeps a durable outbox of platform items in SQLite, keyed by scope and item key, so each item is
 * queued once and removed only when it is acknowledged. Callers enqueue items, read due batches
 * through pending or dueForScope, push retry_at forward with markAttempt or retry, and then call
 * acknowledge, which moves the key into receipts so the same key cannot be queued again. Media
 * items and reservations record file paths in media_refs, and acknowledged media go to
 * media_receipts, which pruneAcknowledgedMedia reads to choose files that may be deleted. Public
 * methods are synchronized on the instance, and multi-step writes share one transaction.
 */
package br.com.fenrenex.drive.remote

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Schema version 2: onUpgrade acts only for databases older than that, so a version bump needs its
 * own branch there.
 */
internal class PlatformQueue(
    context: Context,
    databaseName: String = "platform-outbox.db"
) : SQLiteOpenHelper(context, databaseName, null, 2) {
    companion object {
        /**
         * Checked only in enqueue: at 20,000 queued rows, or when the summed UTF-8 body sizes
         * would pass 32 MiB, a new item throws PlatformQueueFull.
         */
        private const val MAX_PENDING = 20_000
        /**
         * Once the most-tried key in a markAttempt batch reaches this count, the whole batch is
         * held back and its counters restart at zero.
         */
        private const val MAX_ATTEMPTS = 6
        private const val MAX_BODY_BYTES = 32L * 1024 * 1024
    }

    /**
     * Builds the full version-2 schema directly, so fresh installs never pass through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE outbox (scope TEXT NOT NULL, item_key TEXT NOT NULL, kind " +
                "TEXT NOT NULL, body TEXT NOT NULL, bytes INTEGER NOT NULL, attempts " +
                "INTEGER NOT NULL DEFAULT 0, retry_at INTEGER NOT NULL DEFAULT 0, created_at " +
                "INTEGER NOT NULL, PRIMARY KEY(scope,item_key))"
        )
        // Matches the filter pending uses on scope and retry_at, and its created_at ordering.
        db.execSQL("CREATE INDEX outbox_pending ON outbox(scope,retry_at,created_at)")
        // Holds acknowledged keys so that enqueue can refuse items already delivered; acknowledge
        // trims it to the newest 10,000 rows.
        db.execSQL(
            "CREATE TABLE receipts (scope TEXT NOT NULL,item_key TEXT NOT NULL,acked_at " +
                "INTEGER NOT NULL, PRIMARY KEY(scope,item_key))"
        )
        createMediaTables(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 databases lack the media tables, so they are created here and refs are rebuilt
        // from media items that are still queued.
        if (oldVersion < 2) {
            createMediaTables(db)
            db.rawQuery("SELECT scope,item_key,body FROM outbox WHERE kind='media'", null).use { rows ->
                while (rows.moveToNext()) {
                    // A body that is not JSON falls back to an empty path, which the blank check
                    // skips, so one bad row does not abort the upgrade.
                    val path = runCatching { JSONObject(rows.getString(2)).optString("localPath") }
                        .getOrDefault("")
                    if (path.isNotBlank()) insertMediaRef(db, rows.getString(0), rows.getString(1), path)
                }
            }
        }
    }

    private fun createMediaTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE media_refs (scope TEXT NOT NULL,item_key TEXT NOT NULL,path TEXT NOT NULL,PRIMARY KEY(scope,item_key))")
        // Both media tables index path because pruneAcknowledgedMedia looks rows up by path across
        // scopes.
        db.execSQL("CREATE INDEX media_refs_path ON media_refs(path)")
        db.execSQL("CREATE TABLE media_receipts (scope TEXT NOT NULL,item_key TEXT NOT NULL,path TEXT NOT NULL,bytes INTEGER NOT NULL,modified_at INTEGER NOT NULL,content_type TEXT NOT NULL,captured_at INTEGER NOT NULL,acked_at INTEGER NOT NULL,PRIMARY KEY(scope,item_key))")
        db.execSQL("CREATE INDEX media_receipts_path ON media_receipts(path)")
    }

    private fun insertMediaRef(
        db: SQLiteDatabase,
        scope: String,
        key: String,
        path: String
    ) {
        val values = ContentValues().apply {
            put("scope", scope)
            put("item_key", key)
            put("path", path)
        }
        // insertOrThrow raises on an existing (scope,item_key) ref; inside a caller's transaction,
        // that exception aborts the whole write.
        db.insertOrThrow("media_refs", null, values)
    }

    /**
     * Reserves a file path for a key so that pruning keeps the file. Repeating the call with the
     * same path does nothing, while a different path fails the check with IllegalStateException
     * and leaves the stored ref as it was.
     */
    @Synchronized
    fun reserveMediaReference(scope: String, key: String, path: String) {
        val db = writableDatabase
        db.rawQuery("SELECT path FROM media_refs WHERE scope=? AND item_key=?", arrayOf(scope, key)).use { rows ->
            if (rows.moveToFirst()) {
                check(rows.getString(0) == path)
                return
            }
        }
        insertMediaRef(db, scope, key, path)
    }

    @Synchronized
    fun releaseMediaReference(scope: String, key: String) {
        // Deleting a ref that does not exist affects no rows and raises nothing.
        writableDatabase.delete("media_refs", "scope=? AND item_key=?", arrayOf(scope, key))
    }

    /**
     * Returns false without writing when the key is already acknowledged or queued, so repeated
     * enqueues are idempotent. Any exception, including PlatformQueueFull or a JSONException from
     * a media body, skips setTransactionSuccessful, so the outbox row and its media ref roll back
     * together.
     */
    @Synchronized
    @Throws(PlatformQueueFull::class, JSONException::class)
    fun enqueue(scope: String, key: String, kind: String, body: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (contains(db, "receipts", scope, key) || contains(db, "outbox", scope, key)) return false
            val bytes = body.toByteArray().size
            // Totals cover every scope, so one scope's backlog also blocks the others. Example:
            // with 100 bytes left under the cap, a 200-byte body throws.
            db.rawQuery("SELECT COUNT(*),COALESCE(SUM(bytes),0) FROM outbox", null).use {
                it.moveToFirst()
                if (it.getInt(0) >= MAX_PENDING || it.getLong(1) + bytes > MAX_BODY_BYTES) {
                    throw PlatformQueueFull()
                }
            }
            val values = ContentValues().apply {
                put("scope", scope)
                put("item_key", key)
                put("kind", kind)
                put("body", body)
                put("bytes", bytes)
                put("created_at", System.currentTimeMillis())
            }
            db.insertOrThrow("outbox", null, values)
            if (kind == "media") {
                // Media bodies must parse as JSON objects; a blank localPath still queues the
                // item, but without a file reference.
                val path = JSONObject(body).optString("localPath")
                if (path.isNotBlank()) insertMediaRef(db, scope, key, path)
            }
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns at most 20 due items for a scope: events first, then telemetry, then command acks,
     * then all other kinds, each group oldest first. mediaOnly true keeps only media, false
     * excludes media, and null keeps every kind.
     */
    @Synchronized
    fun pending(scope: String, now: Long, mediaOnly: Boolean? = null): List<PendingPlatformItem> {
        val mediaFilter = when (mediaOnly) {
            true -> " AND kind='media'"
            false -> " AND kind!='media'"
            null -> ""
        }
        return readableDatabase.rawQuery(
            "SELECT item_key,kind,body,attempts FROM outbox " +
                "WHERE scope=? AND retry_at<=?$mediaFilter ORDER BY CASE kind WHEN 'event' THEN 0 " +
                "WHEN 'telemetry' THEN 1 WHEN 'command_ack' THEN 2 ELSE 3 END,created_at LIMIT 20",
            arrayOf(scope, now.toString())
        ).use { rows ->
            buildList {
                while (rows.moveToNext()) {
                    add(
                        PendingPlatformItem(
                            key = rows.getString(0),
                            kind = rows.getString(1),
                            body = rows.getString(2),
                            attempts = rows.getInt(3)
                        )
                    )
                }
            }
        }
    }

    /**
     * pending already stops at 20 rows, so the result holds at most min(limit, 20) items; a
     * negative limit makes take throw.
     */
    @Synchronized
    fun dueForScope(scope: String, mediaOnly: Boolean, limit: Int): List<PendingPlatformItem> =
        pending(scope, System.currentTimeMillis(), mediaOnly).take(limit)

    /**
     * Raises the attempts of each key and arms its backoff before a send. A batch in which a key
     * has already failed MAX_ATTEMPTS times is not sent: its count starts again after the longest
     * backoff, and the number of failed attempts is returned.
     */
    @Synchronized
    fun markAttempt(scope: String, keys: List<String>, now: Long): PlatformAttemptFailure? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A key missing from the outbox reads as 0 attempts, and its update then touches no
            // row.
            val attempts = keys.map { key ->
                db.rawQuery("SELECT attempts FROM outbox WHERE scope=? AND item_key=?", arrayOf(scope, key))
                    .use { if (it.moveToFirst()) it.getInt(0) else 0 }
            }
            // An empty key list gives 0 failures, writes nothing and returns null.
            val failures = attempts.maxOrNull() ?: 0
            val limited = failures >= MAX_ATTEMPTS
            keys.zip(attempts).forEach { (key, count) ->
                val delay = if (limited) 300_000L else (5_000L shl count.coerceAtMost(6)).coerceAtMost(300_000L)
                db.update(
                    "outbox",
                    ContentValues().apply {
                        put("attempts", if (limited) 0 else count + 1)
                        put("retry_at", now + delay)
                    },
                    "scope=? AND item_key=?",
                    arrayOf(scope, key)
                )
            }
            db.setTransactionSuccessful()
            return if (limited) PlatformAttemptFailure(failures) else null
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun acknowledge(scope: String, key: String, now: Long, media: AcknowledgedPlatformMedia? = null) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val receipt = ContentValues().apply {
                put("scope", scope)
                put("item_key", key)
                put("acked_at", now)
            }
            // Replacing an existing receipt refreshes acked_at, so the key ranks as newest when
            // receipts are trimmed.
            db.insertWithOnConflict("receipts", null, receipt, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
            if (media != null) {
                val values = ContentValues().apply {
                    put("scope", scope)
                    put("item_key", key)
                    put("path", media.path)
                    put("bytes", media.bytes)
                    put("modified_at", media.modifiedAt)
                    put("content_type", media.contentType)
                    put("captured_at", media.capturedAt)
                    put("acked_at", now)
                }
                db.insertWithOnConflict("media_receipts", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Removing the outbox row and its ref in the same transaction takes the item out of
            // pending, and its ref no longer shields the file from pruning.
            db.delete("outbox", "scope=? AND item_key=?", arrayOf(scope, key))
            db.delete("media_refs", "scope=? AND item_key=?", arrayOf(scope, key))
            // LIMIT -1 OFFSET 10000 selects every receipt after the newest 10,000 by acked_at,
            // across all scopes; keys trimmed this way are accepted by enqueue again.
            db.execSQL("DELETE FROM receipts WHERE rowid IN (SELECT rowid FROM receipts ORDER BY acked_at DESC LIMIT -1 OFFSET 10000)")
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // Keeps the newest receipts per content type; older files are deleted unless still referenced elsewhere.
    @Synchronized
    fun pruneAcknowledgedMedia(scope: String, deleteFile: (AcknowledgedPlatformMedia) -> Boolean) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Only these two types are pruned. Receipts older than the newest 2 videos or the
            // newest 100 images by captured_at become candidates, and other content types are left
            // alone.
            listOf("video/mp4" to 2, "image/jpeg" to 100).forEach { (type, limit) ->
                val candidates = db.rawQuery(
                    "SELECT item_key,path,bytes,modified_at,content_type,captured_at FROM media_receipts WHERE scope=? AND content_type=? ORDER BY captured_at DESC LIMIT -1 OFFSET ?",
                    arrayOf(scope, type, limit.toString())
                ).use { rows -> buildList { while (rows.moveToNext()) add(AcknowledgedPlatformMedia(rows.getString(0), rows.getString(1), rows.getLong(2), rows.getLong(3), rows.getString(4), rows.getLong(5))) } }
                candidates.forEach { media ->
                    val referenced = db.rawQuery(
                        "SELECT 1 FROM media_refs WHERE path=? UNION ALL SELECT 1 FROM media_receipts WHERE path=? AND scope!=? LIMIT 1",
                        arrayOf(media.path, media.path, scope)
                    ).use { it.moveToFirst() }
                    // When deleteFile returns false the receipt stays, so the same file is offered
                    // again on the next prune.
                    if (!referenced && deleteFile(media)) {
                        db.delete("media_receipts", "scope=? AND item_key=?", arrayOf(scope, media.key))
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun retry(scope: String, item: PendingPlatformItem, now: Long) {
        // Exponential backoff from 5 s, capped at 5 minutes.
        val delay = (5_000L shl item.attempts.coerceAtMost(6)).coerceAtMost(300_000L)
        writableDatabase.update(
            "outbox",
            ContentValues().apply {
                // The new count comes from the item passed in and is not re-read from the
                // database; for example, attempts 2 sets attempts to 3 and retry_at to now + 20 s.
                put("attempts", item.attempts + 1)
                put("retry_at", now + delay)
            },
            "scope=? AND item_key=?",
            arrayOf(scope, item.key)
        )
    }

    /**
     * Command acks are keyed as command_ack:<id>. The result is true while the ack is queued or
     * its receipt is kept, and false again once that receipt is trimmed.
     */
    @Synchronized
    fun commandExecuted(scope: String, id: String): Boolean =
        contains(readableDatabase, "receipts", scope, "command_ack:$id") ||
            contains(readableDatabase, "outbox", scope, "command_ack:$id")

    /**
     * Checks only the outbox, so an event that was already acknowledged reads as not pending.
     */
    @Synchronized
    fun eventPending(scope: String, id: String): Boolean =
        contains(readableDatabase, "outbox", scope, "event:$id")

    /**
     * A null scope counts queued rows across every scope and passes no selection arguments.
     */
    @Synchronized
    fun count(scope: String? = null): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM outbox${scope?.let { " WHERE scope=?" }.orEmpty()}",
            scope?.let { arrayOf(it) }
        ).use { rows -> rows.moveToFirst(); rows.getInt(0) }

    /**
     * Called only with the literal table names receipts and outbox, which are spliced into the SQL
     * text; scope and key are bound as arguments.
     */
    private fun contains(
        db: android.database.sqlite.SQLiteDatabase,
        table: String,
        scope: String,
        key: String
    ) =
        db.rawQuery("SELECT 1 FROM $table WHERE scope=? AND item_key=? LIMIT 1", arrayOf(scope, key)).use {
            it.moveToFirst()
        }
}
