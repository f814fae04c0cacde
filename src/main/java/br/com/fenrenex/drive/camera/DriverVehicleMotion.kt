/*
 * Vehicle speed in km/h with its update time, both optional.
 */
package br.com.fenrenex.drive.camera

data class DriverVehicleMotion(
    val speedKmh: Float? = null,
    val updatedMs: Long? = null
)
