/*
 * One raw read of tx and rx byte counters, tagged with a boot count.
 */
package br.com.fenrenex.drive.usage

internal data class UsageCounterSample(
    val bootCount: Long,
    val txBytes: Long,
    val rxBytes: Long
)
