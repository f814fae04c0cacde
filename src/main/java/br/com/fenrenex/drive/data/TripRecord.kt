/*
 * Holds one trip's start time, an end time that may be null, and a demo flag.
 */
package br.com.fenrenex.drive.data

data class TripRecord(val startedAt: Long, val endedAt: Long?, val demo: Boolean)
