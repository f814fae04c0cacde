/*
 * A snapshot of one measurement's transmitted and received byte counts at a sample time,
 * serialisable to JSON.
 */
package br.com.fenrenex.drive.usage

import org.json.JSONObject

data class DataUsageSnapshot(
    val measurementId: String,
    val startedAt: Long,
    val sampledAt: Long,
    val txBytes: Long,
    val rxBytes: Long,
    val sensorPayloadTxBytes: Long
) {
    /**
     * Adds only tx and rx, leaving sensorPayloadTxBytes out, and toJson does not include it.
     */
    val totalBytes: Long get() = txBytes + rxBytes

    fun toJson(): JSONObject = JSONObject()
        .put("measurementId", measurementId)
        .put("startedAt", startedAt)
        .put("sampledAt", sampledAt)
        .put("txBytes", txBytes)
        .put("rxBytes", rxBytes)
        .put("sensorPayloadTxBytes", sensorPayloadTxBytes)
}
