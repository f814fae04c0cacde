package br.com.fenrenex.drive.vehicle

import br.com.fenrenex.drive.vehicle.DrivingEventType.HARD_ACCELERATION
import br.com.fenrenex.drive.vehicle.DrivingEventType.HARD_BRAKING
import br.com.fenrenex.drive.vehicle.DrivingEventType.HARD_CORNERING
import org.junit.Assert.assertEquals
import org.junit.Test

class DrivingEventDetectorTest {
    private val detector = DrivingEventDetector()

    /** Samples every 50 ms from [fromMs] to [toMs]. */
    private fun hold(fromMs: Long, toMs: Long, longitudinal: Double, lateral: Double = 0.0, speed: Double? = 50.0) =
        (fromMs..toMs step 50).flatMap { detector.sample(it, longitudinal, lateral, speed) }

    @Test
    fun forceHeld350msFiresOnceAndRepeatsNoSoonerThan3s() {
        assertEquals(emptyList<Any>(), hold(0, 300, -0.6))
        hold(350, 450, 0.0)
        assertEquals(listOf(HARD_BRAKING to 0.6), hold(500, 1_000, -0.6))
        hold(1_050, 1_400, 0.0)
        // Released, but within 3 s of the last event.
        assertEquals(emptyList<Any>(), hold(1_450, 3_800, -0.6))
        assertEquals(listOf(HARD_BRAKING to 0.6), hold(3_850, 3_850, -0.6))
    }

    @Test
    fun thresholdsSpeedAndGaps() {
        // Braking needs 0.35 g, acceleration and cornering (either side) 0.3 g.
        assertEquals(emptyList<Any>(), hold(0, 500, -0.32))
        assertEquals(listOf(HARD_ACCELERATION to 0.32, HARD_CORNERING to 0.4), hold(550, 1_000, 0.32, lateral = -0.4))
        // Under 5 km/h or with samples over 250 ms apart, the hold starts over.
        assertEquals(emptyList<Any>(), hold(5_000, 5_300, -0.6) + hold(5_350, 6_000, -0.6, speed = 4.0))
        assertEquals(emptyList<Any>(), hold(7_000, 7_300, -0.6) + hold(7_600, 7_900, -0.6))
    }
}
