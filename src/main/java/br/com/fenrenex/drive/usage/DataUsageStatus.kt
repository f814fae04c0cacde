/*
 * Outcomes a data-usage reading can report, from unbound through counter, clock or storage
 * failures.
 */
package br.com.fenrenex.drive.usage

enum class DataUsageStatus {
    UNBOUND,
    AVAILABLE,
    COUNTER_UNAVAILABLE,
    COUNTER_RESET,
    CLOCK_UNAVAILABLE,
    STORAGE_UNAVAILABLE
}
