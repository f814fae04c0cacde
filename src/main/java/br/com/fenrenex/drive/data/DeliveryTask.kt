/*
 * Immutable delivery stop; coordinates and completion fields default to null, false, empty or
 * zero.
 */
package br.com.fenrenex.drive.data

data class DeliveryTask(
    val id: String, val title: String, val address: String, val product: String,
    val quantity: Int,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val done: Boolean = false,
    val recipient: String = "",
    val delivered: Int = 0,
    val notes: String = "",
    val completedAt: Long? = null,
)
