/*
 * Published calibration snapshot: status, hold-still progress, and calibration when ready.
 */
package br.com.fenrenex.drive.camera

data class DriverCalibrationState(
    val status: DriverCalibrationStatus = DriverCalibrationStatus.REQUIRED,
    val stableForMs: Long = 0L,
    val calibration: DriverDmsCalibration? = null,
)
