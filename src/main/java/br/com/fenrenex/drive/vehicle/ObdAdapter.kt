/*
 * Bluetooth device offered for OBD use: address, optional name, bonded flag.
 */
package br.com.fenrenex.drive.vehicle

data class ObdAdapter(val address: String, val name: String?, val paired: Boolean)
