/*
 * Exposes the update engine's state and runs check, download and install on one process-wide
 * coroutine scope. The public constructor shares a single lazily created Runtime across every
 * client, and each new client overwrites the engine's journeyActive callback, so the most recent
 * one wins. Work is started with async in the runtime's SupervisorJob scope and then awaited, so
 * cancelling a caller does not cancel the running engine call.
 */
package br.com.fenrenex.drive.updates

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow

class AppUpdateClient private constructor(
    private val runtime: Runtime,
) {
    constructor(context: Context, journeyActive: () -> Boolean) : this(
        shared(context.applicationContext).also { it.engine.journeyActive = journeyActive },
    )

    /**
     * Uses the given engine and scope directly and never touches the shared instance.
     */
    internal constructor(engine: UpdateEngine, scope: CoroutineScope) : this(Runtime(engine, scope))

    val state: StateFlow<UpdateState> = runtime.engine.state

    suspend fun check(force: Boolean = false) = runtime.scope.async { runtime.engine.check(force) }.await()
    suspend fun download() = runtime.scope.async { runtime.engine.download() }.await()
    suspend fun install(): Intent? = runtime.scope.async { runtime.engine.install() }.await()

    companion object {
        @Volatile private var instance: Runtime? = null

        private fun shared(context: Context): Runtime = instance ?: synchronized(this) {
            // The engine starts with journeyActive always true until a public constructor replaces
            // it.
            instance ?: Runtime(UpdateEngine(context, { true })).also { instance = it }
        }
    }

    private class Runtime(val engine: UpdateEngine, val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
}
