/*
 * Turns a stream of longitudinal and lateral g samples into hard braking, hard acceleration and
 * hard cornering events, returned from sample as pairs of type and peak. Each type has its own
 * Gate: the value must stay at or above its threshold for 350 ms to fire. The gate then latches
 * until the value stays under 0.15 for 250 ms, and a repeat within 3 s is held back. Samples must
 * come in rising time order, at most 250 ms apart, with a known speed of at least 5 km/h;
 * otherwise all gates are reset.
 */
package br.com.fenrenex.drive.vehicle

import kotlin.math.abs
import kotlin.math.max

class DrivingEventDetector {
    /**
     * One Gate for every enum entry, so getValue below cannot fail.
     */
    private val gates = DrivingEventType.entries.associateWith { Gate() }
    private var lastSampleMs: Long? = null

    /**
     * Also clears lastEventMs, so the 3 s debounce restarts after any reset.
     */
    fun reset() {
        gates.values.forEach {
            it.startedMs = null
            it.peak = 0.0
            it.latched = false
            it.releasedMs = null
            it.lastEventMs = null
        }
        lastSampleMs = null
    }

    fun sample(timeMs: Long, longitudinalG: Double, lateralG: Double, speedKmh: Double?): List<Pair<DrivingEventType, Double>> {
        // Non-finite readings, unknown speed or low speed clear all state.
        if (!longitudinalG.isFinite() || !lateralG.isFinite() || speedKmh == null || !speedKmh.isFinite() || speedKmh < 5.0) {
            reset()
            return emptyList()
        }
        val previous = lastSampleMs
        // Example: previous 1000, now 1300 gives a 300 ms gap, so state is reset and this sample
        // starts a fresh run.
        if (previous != null && (timeMs <= previous || timeMs - previous > 250)) reset()
        lastSampleMs = timeMs

        // Braking shows as negative longitudinal g, so it is negated; cornering uses the magnitude
        // so either direction counts.
        val signed = mapOf(
            DrivingEventType.HARD_BRAKING to -longitudinalG,
            DrivingEventType.HARD_ACCELERATION to longitudinalG,
            DrivingEventType.HARD_CORNERING to abs(lateralG),
        )
        return buildList {
            signed.forEach { (type, value) ->
                val gate = gates.getValue(type)
                val threshold = if (type == DrivingEventType.HARD_BRAKING) 0.35 else 0.3
                if (gate.latched) {
                    // The value must stay under 0.15 for a continuous 250 ms; any higher sample
                    // restarts the release timer.
                    if (value < 0.15) {
                        if (gate.releasedMs == null) gate.releasedMs = timeMs
                        if (timeMs - gate.releasedMs!! >= 250) {
                            gate.latched = false
                            gate.releasedMs = null
                        }
                    } else gate.releasedMs = null
                }
                if (value >= threshold && !gate.latched) {
                    if (gate.startedMs == null) gate.startedMs = timeMs
                    gate.peak = max(gate.peak, value)
                    // Example with 100 ms samples above threshold from 1000: the sample at 1350
                    // gives 350 and fires with the highest value seen.
                    val persistent = timeMs - gate.startedMs!! >= 350
                    // While the debounce holds, startedMs and peak keep accumulating, so the first
                    // sample after 3 s fires with the peak of the whole stretch.
                    val debounced = gate.lastEventMs == null || timeMs - gate.lastEventMs!! >= 3_000
                    if (persistent && debounced) {
                        add(type to gate.peak)
                        gate.latched = true
                        gate.lastEventMs = timeMs
                        gate.startedMs = null
                        gate.peak = 0.0
                    }
                } else {
                    // A dip below threshold, or a latched gate, restarts the persistence timer and
                    // peak.
                    gate.startedMs = null
                    gate.peak = 0.0
                }
            }
        }
    }

    private data class Gate(
        var startedMs: Long? = null,
        var peak: Double = 0.0,
        var latched: Boolean = false,
        var releasedMs: Long? = null,
        var lastEventMs: Long? = null,
    )
}
