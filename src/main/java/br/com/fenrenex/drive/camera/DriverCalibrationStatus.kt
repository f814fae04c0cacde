/*
 * Calibration progress, from none saved, through waiting and holding still, to ready.
 */
package br.com.fenrenex.drive.camera

enum class DriverCalibrationStatus {
    REQUIRED,
    WAITING_FOR_STOP,
    WAITING_FOR_DRIVER,
    HOLD_STILL,
    READY,
}
