/*
 * Turns a list of events into a score from 0 to 100 by subtracting a fixed penalty for each event
 * from 100. penalty first maps alternative names through eventNames, then looks up the base value
 * and scales it by 1.5 for critical events. score adds up these penalties for every event, rounds
 * the result and clamps it.
 */
package br.com.fenrenex.drive.scoring

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object DrivingScorePolicy {

    private const val CRITICAL_MULTIPLIER = 1.5

    internal val penalties: Map<String, Int> = mapOf(
        // Driver monitoring (DSM)
        "dsm_fatigue" to 15,
        "dsm_phone_call" to 12,
        "dsm_distracted" to 10,
        "dsm_smoking" to 6,
        "dsm_no_seatbelt" to 8,
        "dsm_yawn" to 5,
        "dsm_driver_abnormal" to 8,
        "dsm_driver_absent" to 12,
        // ADAS
        "adas_forward_collision" to 20,
        "adas_pedestrian_collision" to 18,
        "adas_lane_departure" to 6,
        "adas_headway_warning" to 5,
        // Motion
        "harsh_acceleration" to 6,
        "harsh_braking" to 8,
        "harsh_cornering" to 6,
    )

    // Maps alternative event names onto the keys used in penalties
    private val eventNames: Map<String, String> = mapOf(
        "HARD_ACCELERATION" to "harsh_acceleration",
        "HARD_BRAKING" to "harsh_braking",
        "HARD_CORNERING" to "harsh_cornering",
        "EYES_CLOSED" to "dsm_fatigue",
        "Eyes-Closed" to "dsm_fatigue",
        "PHONE_IN_HAND" to "dsm_phone_call",
        "DRIVER_DISTRACTION" to "dsm_distracted",
    )

    fun penalty(type: String, critical: Boolean = false): Double {
        val scoreEventName = eventNames[type] ?: type
        // Unknown types cost nothing, so they never lower the score.
        val baseValue = penalties[scoreEventName] ?: 0
        val multiplier = if (critical) CRITICAL_MULTIPLIER else 1.0
        // Example: a critical harsh_braking gives 8 × 1.5 = 12.0.
        return baseValue.toDouble() * multiplier
    }

    internal fun score(events: List<DrivingScoreEvent>): Int {
        var penalty = 0.0
        events.forEach { event ->
            penalty += this.penalty(event.type, event.critical)
        }
        // One critical dsm_yawn costs 7.5, so 92.5 rounds to 93; totals above 100 clamp to 0.
        return (100.0 - penalty).roundToInt().coerceIn(0, 100)
    }

    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    const val WINDOW_MS = 24 * 60 * 60 * 1000L
    const val MAX_EVENTS = 1_000
}
