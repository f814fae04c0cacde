package br.com.fenrenex.drive.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Advances the wall clock once per second while the scope is active. */
internal suspend fun CoroutineScope.runClockTick(now: MutableLongState) {
    while (isActive) {
        // Set first, so the value is current right away and not a second late.
        now.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
