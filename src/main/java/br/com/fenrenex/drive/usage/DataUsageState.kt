/*
 * Pairs a usage status with its latest snapshot; it starts UNBOUND with none.
 */
package br.com.fenrenex.drive.usage

data class DataUsageState(
    val status: DataUsageStatus = DataUsageStatus.UNBOUND,
    val snapshot: DataUsageSnapshot? = null
)
