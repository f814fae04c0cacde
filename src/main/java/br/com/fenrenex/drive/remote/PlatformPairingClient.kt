package br.com.fenrenex.drive.remote

import android.content.Context
import br.com.fenrenex.drive.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Links the device to the platform through a code that a person confirms on the portal. The device
 * makes its own bearer token and sends only its hash; once the portal confirms the code, the token
 * becomes the PlatformClient's credential. A waiting session is kept in preferences (the token
 * through the vault) and comes back after a restart. journeyActive is asked before a link is
 * applied, and a link is never applied while it returns true.
 */
class PlatformPairingClient(
    context: Context,
    private val platform: PlatformClient,
    private val journeyActive: () -> Boolean,
    private val apiUrl: String = "https://api.vendor.example",
    private val transport: PairingTransport = PairingHttpTransport(apiUrl),
    private val clock: () -> Long = PlatformPairingClientClock,
    private val newToken: () -> String = PlatformPairingClientTokenFunction(PairingPolicy),
) {
    private class Session(val id: String, val code: String, val expiresAt: Long, val imei: String, val token: String)

    private val context: Context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("fenrenex_pairing", Context.MODE_PRIVATE)
    private val vault = PlatformTokenVault()
    @Volatile
    private var session: Session? = null
    private val mutableState = MutableStateFlow(PairingState())
    val state: StateFlow<PairingState> = mutableState.asStateFlow()

    init {
        // A restored session is checked with the platform again (RECOVERING) on the next poll.
        preferences.getString("id", null)?.let { id ->
            try {
                val restored = Session(
                    id,
                    preferences.getString("code", "").orEmpty(),
                    preferences.getLong("expires_at", 0),
                    preferences.getString("imei", "").orEmpty(),
                    vault.decrypt(preferences.getString("encrypted_token", "").orEmpty())
                )
                check(PairingPolicy.validCode(restored.code) && PairingPolicy.validToken(restored.token))
                if (restored.expiresAt <= clock()) {
                    clear()
                    mutableState.value = PairingState(PairingPhase.EXPIRED, restored.code, restored.expiresAt)
                } else {
                    session = restored
                    mutableState.value = PairingState(PairingPhase.RECOVERING, restored.code, restored.expiresAt)
                }
            } catch (exception: Exception) {
                clear()
                mutableState.value = PairingState(PairingPhase.ERROR, error = this.context.getString(R.string.pairing_restore_failed))
            }
        }
    }

    suspend fun generateCode() {
        val token = newToken()
        val imei = platform.suggestedImei
        mutableState.value = PairingState(PairingPhase.CREATING)
        try {
            val response = transport.request(
                "POST",
                "/android-tracker/pairing",
                null,
                JSONObject().put("imei", imei).put("tokenHash", PairingPolicy.tokenHash(token))
            )
            val created = Session(
                response.getString("pairingId"),
                response.getString("code"),
                PairingPolicy.expiration(response.getString("expiresAt")),
                imei,
                token
            )
            check(PlatformPolicy.validId(created.id) && PairingPolicy.validCode(created.code))
            check(PairingPolicy.validExpiration(created.expiresAt, clock()))
            start(created)
        } catch (exception: Exception) {
            if (exception is CancellationException) {
                mutableState.compareAndSet(PairingState(PairingPhase.CREATING), PairingState())
                throw exception
            }
            mutableState.compareAndSet(
                PairingState(PairingPhase.CREATING),
                PairingState(PairingPhase.ERROR, error = context.getString(R.string.pairing_create_failed))
            )
        }
    }

    /**
     * Asks the platform about the session every few seconds while it is WAITING or RECOVERING, and
     * returns once it is linked, expired, failed or cancelled.
     */
    suspend fun pollUntilDone() {
        while (true) {
            val current = session ?: return
            val phase = state.value.phase
            if (phase != PairingPhase.WAITING && phase != PairingPhase.RECOVERING) return
            if (current.expiresAt <= clock()) return finish(current, PairingState(PairingPhase.EXPIRED, current.code, current.expiresAt))
            try {
                val response = transport.request("GET", "/android-tracker/pairing/${current.id}", current.token, null)
                val vehicleId = if (response.isNull("vehicleId")) null else response.getString("vehicleId")
                if (vehicleId != null) {
                    check(PairingPolicy.validVehicleId(vehicleId))
                    // Not applied (journey running, other IMEI, already linked) means waiting on.
                    if (PairingPolicy.mayApply(
                            session === current, current.imei, response.getString("imei"),
                            platform.state.value.configured, journeyActive(), current.expiresAt, clock()
                        )
                    ) {
                        // The new credential must already open the device's own routes.
                        transport.request("GET", "/android-tracker/${current.imei}/commands", current.token, null)
                        val label = if (response.isNull("vehicleLabel")) null else response.getString("vehicleLabel")
                        check(platform.configureIfUnconfigured(apiUrl, current.imei, current.token, label))
                        return finish(current, PairingState(PairingPhase.LINKED, current.code, current.expiresAt, vehicleId = vehicleId))
                    }
                }
                update(current, PairingState(PairingPhase.WAITING, current.code, current.expiresAt))
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                val error = if (phase == PairingPhase.RECOVERING) context.getString(R.string.pairing_recovery_failed) else null
                return update(current, PairingState(PairingPhase.ERROR, current.code, current.expiresAt, error))
            }
            delay(POLL_MILLIS)
        }
    }

    /** After an error, checks a kept session again, or goes back to READY when there is none. */
    @Synchronized
    fun retry() {
        mutableState.value = session?.let { PairingState(PairingPhase.RECOVERING, it.code, it.expiresAt) } ?: PairingState()
    }

    @Synchronized
    fun cancel() {
        clear()
        mutableState.value = PairingState()
    }

    // A cancel while the create request was out has already left CREATING; the new code is dropped.
    @Synchronized
    private fun start(created: Session) {
        if (state.value.phase != PairingPhase.CREATING) return
        val committed = preferences.edit()
            .putString("id", created.id)
            .putString("code", created.code)
            .putLong("expires_at", created.expiresAt)
            .putString("imei", created.imei)
            .putString("encrypted_token", vault.encrypt(created.token))
            .commit()
        check(committed)
        session = created
        mutableState.value = PairingState(PairingPhase.WAITING, created.code, created.expiresAt)
    }

    @Synchronized
    private fun update(current: Session, next: PairingState) {
        if (session === current) mutableState.value = next
    }

    @Synchronized
    private fun finish(current: Session, next: PairingState) {
        if (session !== current) return
        clear()
        mutableState.value = next
    }

    private fun clear() {
        session = null
        preferences.edit().clear().commit()
    }

    private companion object {
        const val POLL_MILLIS = 3_000L
    }
}
