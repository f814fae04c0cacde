/*
 * Keeps a driver's identity session for whichever binding the platform client currently reports,
 * and exposes it as a state flow and as JSON snapshots. refresh, authenticate and submitPortrait
 * run on the IO dispatcher under one mutex, and each first calls restoreBinding, which resets
 * state and reloads the vault-encrypted cache entry for that binding whenever the binding id has
 * changed. authenticate obtains a challenge, submitPortrait answers it with a JPEG, and accept
 * stores any returned session and score. An operation counter and repeated binding checks drop
 * results that belong to a superseded binding or a cancelled challenge.
 */
package br.com.fenrenex.drive.remote

import android.content.Context
import android.os.SystemClock
import br.com.fenrenex.drive.R
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PlatformDriverClient(
    context: Context,
    private val platform: PlatformClient,
) {
    private val appContext = context.applicationContext
    /**
     * Cached responses are stored here under the binding id as key, so each binding keeps its own
     * entry.
     */
    private val preferences = appContext.getSharedPreferences("fenrenex_driver", Context.MODE_PRIVATE)
    private val vault = PlatformTokenVault("fenrenex-driver-session-v1")
    /**
     * Serializes refresh, authenticate and submitPortrait, so only one network round trip and its
     * state writes run at a time.
     */
    private val mutex = Mutex()

    /**
     * The binding the current state belongs to. It is volatile because snapshot and
     * portraitPending read it without taking the mutex.
     */
    @Volatile
    private var binding = ""
    /**
     * Bumped on binding change, new authentication and cancelChallenge. authenticate captures it
     * and discards its result if the value has moved on.
     */
    private val operationGeneration = AtomicLong()
    private val mutableState = MutableStateFlow(DriverIdentityState())
    val state: StateFlow<DriverIdentityState> = mutableState
    /**
     * True only while an unexpired challenge exists for the binding the platform reports right
     * now. A missing expiry counts as 0 and therefore as expired.
     */
    val portraitPending: Boolean
        get() {
            val current = mutableState.value
            return binding == platform.bindingId &&
                current.challengeId != null &&
                (current.challengeExpiresAt ?: 0L) > System.currentTimeMillis()
        }
    /**
     * Time of the last refresh attempt in elapsedRealtime milliseconds. Zero means none yet, and
     * it is reset on every binding change.
     */
    private var lastRefreshAttempt = 0L

    /**
     * Returns null unless the caller's binding is non-blank, matches both the client's binding and
     * the platform's, and the session is valid at the given time.
     */
    fun snapshot(expectedBinding: String, timestamp: Long = System.currentTimeMillis()): JSONObject? {
        val session = mutableState.value.session
            ?.takeIf {
                expectedBinding.isNotBlank() &&
                    binding == expectedBinding &&
                    platform.bindingId == expectedBinding &&
                    it.validAt(timestamp)
            }
            ?: return null
        return session.snapshot()
    }

    suspend fun refresh(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val scope = restoreBinding()
            // An expired challenge is dropped even on a throttled call. A null expiry maps to
            // Long.MAX_VALUE, so having no challenge cancels nothing.
            if ((mutableState.value.challengeExpiresAt ?: Long.MAX_VALUE) <= System.currentTimeMillis()) cancelChallenge()
            if (scope.isBlank()) return@withContext
            // While a challenge is pending, a refresh would let accept replace the whole state and
            // wipe the challenge, so it is skipped.
            if (mutableState.value.challengeId != null) return@withContext
            val now = SystemClock.elapsedRealtime()
            // Unforced refreshes are throttled to one per interval.
            if (!force && lastRefreshAttempt != 0L && now - lastRefreshAttempt in 0L until ACTIVE_REFRESH_MILLIS) return@withContext
            // Recorded before the request, so failed attempts count toward the throttle too.
            lastRefreshAttempt = now
            runCatching {
                accept(scope, platform.driverApi("GET", "/driver", expectedBinding = scope))
            }.onFailure { failure ->
                if (failure !is Exception) throw failure
                // runCatching also catches coroutine cancellation, so it is rethrown here to keep
                // cancellation working.
                if (failure is kotlinx.coroutines.CancellationException) throw failure
                // If the binding changed during the request, this failure belongs to old state and
                // is ignored.
                if (scope != platform.bindingId) return@onFailure
                mutableState.value = if (failure is DriverAccessRejected) {
                    // A rejected driver loses the cached entry. The message depends on whether
                    // removing it was committed.
                    val cleared = runCatching { preferences.edit().remove(scope).commit() }.getOrDefault(false)
                    DriverIdentityState(
                        error = appContext.getString(
                            if (cleared) R.string.driver_auth_failed else R.string.driver_storage_failed,
                        ),
                    )
                } else {
                    // Other failures keep the current session and score and only attach an offline
                    // message.
                    mutableState.value.copy(error = appContext.getString(R.string.driver_refresh_offline))
                }
            }
        }
    }

    suspend fun authenticate(cpf: String, pin: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val scope = restoreBinding()
            if (scope.isBlank()) return@withContext
            // Any cancelChallenge call during the request bumps this counter, and the stale
            // challenge is then dropped.
            val generation = operationGeneration.incrementAndGet()
            mutableState.value = mutableState.value.copy(challengeId = null, busy = true, error = null)
            runCatching {
                // Invalid input throws IllegalArgumentException, which is handled below as an
                // authentication failure without any network call.
                require(cpf.length == 11 && cpf.all { it.isDigit() })
                require(pin.length in 4..6 && pin.all { it.isDigit() })
                val body = JSONObject().put("cpf", cpf).put("pin", pin)
                val challenge = platform.driverApi(
                    "POST",
                    "/driver/auth",
                    body,
                    expectedBinding = scope,
                )
                val challengeId = challenge.getString("challengeId")
                require(PlatformPolicy.validId(challengeId))
                val expiresAt = challenge.getLong("expiresAt")
                require(expiresAt > System.currentTimeMillis())
                // The compare-and-set loop keeps a concurrent cancelChallenge from being
                // overwritten, and the generation check inside it discards a result made obsolete
                // by one.
                mutableState.updateAtomic { state ->
                    if (scope != platform.bindingId || generation != operationGeneration.get()) return@updateAtomic state
                    state.copy(
                        challengeId = challengeId,
                        driverName = challenge.getJSONObject("driver").getString("name"),
                        challengeExpiresAt = expiresAt,
                        busy = false,
                        error = null,
                    )
                }
            }.onFailure { failure ->
                if (failure !is Exception) throw failure
                if (failure is kotlinx.coroutines.CancellationException) {
                    // busy is reset before rethrowing, so the UI is not left in a busy state after
                    // cancellation.
                    clearBusy(scope)
                    throw failure
                }
                mutableState.updateAtomic { state ->
                    if (scope != platform.bindingId || generation != operationGeneration.get()) return@updateAtomic state
                    state.copy(
                        busy = false,
                        error = appContext.getString(R.string.driver_auth_failed),
                    )
                }
            }
        }
    }

    suspend fun submitPortrait(jpeg: ByteArray): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val scope = restoreBinding()
            val current = mutableState.value
            // Read after restoreBinding, so a binding change, which resets state, leaves no
            // challenge and returns here.
            val challengeId = current.challengeId ?: return@withContext
            if (scope.isBlank()) return@withContext
            mutableState.value = current.copy(busy = true, error = null)
            runCatching {
                // An expired challenge fails inside runCatching and is reported as a photo
                // failure.
                require((current.challengeExpiresAt ?: 0L) > System.currentTimeMillis())
                // Must start with the JPEG start-of-image marker.
                require(jpeg.size in 4..MAX_PORTRAIT_BYTES && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
                // A random boundary is used so the marker is very unlikely to appear inside the
                // JPEG bytes.
                val boundary = "FenreNex-" + UUID.randomUUID()
                val multipart = ByteArrayOutputStream().use { output ->
                    output.write(
                        ("--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; " +
                            "filename=\"portrait.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                            .toByteArray(),
                    )
                    output.write(jpeg)
                    output.write("\r\n--$boundary--\r\n".toByteArray())
                    output.toByteArray()
                }
                // On success accept replaces the whole state, which clears the challenge. On
                // failure the challenge is kept so the photo can be retried until it expires.
                accept(
                    scope,
                    platform.driverApi(
                        "POST",
                        "/driver/photo/$challengeId",
                        photo = multipart,
                        photoContentType = "multipart/form-data; boundary=$boundary",
                        expectedBinding = scope,
                    ),
                )
            }.onFailure { failure ->
                if (failure !is Exception) throw failure
                if (failure is kotlinx.coroutines.CancellationException) {
                    clearBusy(scope)
                    throw failure
                }
                if (scope != platform.bindingId) return@onFailure
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    error = appContext.getString(R.string.driver_photo_failed),
                )
            }
        }
    }

    /**
     * Not suspending and not locked, so it can run while a request holds the mutex. It keeps the
     * session, score and error.
     */
    fun cancelChallenge() {
        operationGeneration.incrementAndGet()
        mutableState.updateAtomic { state ->
            state.copy(challengeId = null, driverName = null, challengeExpiresAt = null, busy = false)
        }
    }

    private fun clearBusy(scope: String) {
        if (scope == platform.bindingId) mutableState.value = mutableState.value.copy(busy = false)
    }

    /**
     * Returns the platform's current binding. When the binding differs from the stored one, this
     * first resets all per-binding state and tries to restore the cached session.
     */
    private fun restoreBinding(): String {
        val scope = platform.bindingId
        if (binding == scope) return scope
        binding = scope
        operationGeneration.incrementAndGet()
        lastRefreshAttempt = 0L
        mutableState.value = DriverIdentityState()
        if (scope.isBlank()) return scope
        runCatching {
            // These returns leave restoreBinding itself, because runCatching is inline. A missing
            // entry, or a null or expired cached session, leaves the empty state.
            val stored = preferences.getString(scope, null) ?: return scope
            val payload = JSONObject(vault.decrypt(stored))
            val session = parseSession(payload)
            if (session == null || !session.validAt(System.currentTimeMillis())) return scope
            mutableState.value = DriverIdentityState(
                session = session,
                score = parseScore(payload),
                totalEvents = payload.optJSONObject("score")?.optInt("totalEvents") ?: 0,
                refreshedAt = payload.optLong("refreshedAt").takeIf { it > 0 },
            )
        }.onFailure {
            if (it !is Exception) throw it
            // Decryption or parse errors surface as a storage message instead of propagating.
            mutableState.value = DriverIdentityState(
                error = appContext.getString(R.string.driver_storage_failed),
            )
        }
        return scope
    }

    private fun accept(scope: String, response: JSONObject) {
        if (scope != platform.bindingId || scope != binding) return
        val session = parseSession(response)
        // A response without a session passes, because null is not false. An expired session
        // throws and reaches the caller's failure handling.
        require(session?.validAt(System.currentTimeMillis()) != false)
        // The score is checked before the write, so a rejected response is never cached.
        val score = parseScore(response)
        val refreshedAt = System.currentTimeMillis()
        // Round-tripping through a string copies the response, so adding refreshedAt leaves the
        // caller's object unchanged.
        val cached = JSONObject(response.toString()).put("refreshedAt", refreshedAt)
        // commit is synchronous. A failed write throws here, before state changes.
        check(preferences.edit().putString(scope, vault.encrypt(cached.toString())).commit())
        // The state is replaced wholesale, which clears challenge fields, busy and error.
        mutableState.value = DriverIdentityState(
            session = session,
            score = score,
            totalEvents = response.optJSONObject("score")?.optInt("totalEvents") ?: 0,
            refreshedAt = refreshedAt,
        )
    }

    /**
     * transform may run more than once when another writer wins the race, so it must stay free of
     * side effects.
     */
    private inline fun MutableStateFlow<DriverIdentityState>.updateAtomic(
        transform: (DriverIdentityState) -> DriverIdentityState,
    ) {
        do {
            val expected = value
        } while (!compareAndSet(expected, transform(expected)))
    }

    companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes, the largest portrait accepted.
         */
        private const val MAX_PORTRAIT_BYTES = 2 * 1024 * 1024
        private const val ACTIVE_REFRESH_MILLIS = 30_000L

        internal fun parseSession(response: JSONObject): DriverSession? {
            // org.json isNull is also true when the key is absent, so either case yields no
            // session.
            if (response.isNull("session")) return null
            val session = response.getJSONObject("session")
            val driver = response.getJSONObject("driver")
            // Driver and session must describe the same profile, and the driver must have a photo.
            // Otherwise IllegalArgumentException rejects the response.
            require(driver.getString("id") == session.getString("driverProfileId"))
            require(driver.optBoolean("hasPhoto", false))
            return DriverSession(
                sessionId = session.getString("sessionId"),
                driverProfileId = session.getString("driverProfileId"),
                name = driver.getString("name"),
                startedAt = session.getLong("startedAt"),
                expiresAt = session.getLong("expiresAt"),
            )
        }

        private fun parseScore(response: JSONObject): Int? {
            val score = response.optJSONObject("score") ?: return null
            val value = score.getInt("score")
            // The score must be within 0..100, and its window must be exactly 1440 minutes.
            require(value in 0..100 && score.getInt("windowMinutes") == 24 * 60)
            return value
        }
    }
}
