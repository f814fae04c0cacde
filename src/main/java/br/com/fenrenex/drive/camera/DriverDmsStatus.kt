package br.com.fenrenex.drive.camera

/**
 * Estado de calibração e aptidão do monitoramento do motorista.
 */
enum class DriverDmsStatus {
    /**
     * Default for DriverDmsObservation.status, so an empty observation reports uncalibrated.
     */
    UNCALIBRATED,
    DRIVER_UNCERTAIN,
    PARKED,
    OBSERVING
}
