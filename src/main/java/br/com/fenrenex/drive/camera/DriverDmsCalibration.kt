/*
 * Driver region and neutral head angles. valid needs a proper region at least 0.20 wide and 0.30
 * tall, and finite angles within 20 either way.
 */
package br.com.fenrenex.drive.camera

import kotlin.math.abs

data class DriverDmsCalibration(
    val driverRegion: FrameRect,
    val neutralYaw: Float = 0f,
    val neutralPitch: Float = 0f,
) {
    val valid: Boolean
        get() = driverRegion.valid &&
            driverRegion.width >= 0.20f &&
            driverRegion.height >= 0.30f &&
            neutralYaw.isFinite() &&
            neutralPitch.isFinite() &&
            abs(neutralYaw) <= 20f &&
            abs(neutralPitch) <= 20f
}
