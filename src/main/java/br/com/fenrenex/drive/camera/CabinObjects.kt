/*
 * Summarises one detect call: phone presence, person count and their boxes.
 */
package br.com.fenrenex.drive.camera

data class CabinObjects(
    val phoneVisible: Boolean,
    val visiblePersons: Int,
    val phones: List<CabinObjectBox> = emptyList(),
    val persons: List<CabinObjectBox> = emptyList(),
)
