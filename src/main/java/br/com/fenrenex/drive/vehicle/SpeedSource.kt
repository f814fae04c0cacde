/*
 * Which input a speed value came from; NONE when there is none.
 */
package br.com.fenrenex.drive.vehicle

enum class SpeedSource { NONE, GPS, OBD }
