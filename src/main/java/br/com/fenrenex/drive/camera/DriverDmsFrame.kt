package br.com.fenrenex.drive.camera

/**
 * Frame temporal com os dados de entrada do DMS.
 */
data class DriverDmsFrame(
    val timestampMs: Long,
    val speedKmh: Float?,
    val speedTimestampMs: Long?,
    val face: DriverFaceObservation?,
    val calibration: DriverDmsCalibration?,
    val phones: List<CabinObjectBox> = emptyList(),
    val hands: List<DriverHandObservation> = emptyList()
)
