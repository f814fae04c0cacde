/*
 * Possible outcomes reported when enqueuing a spoken alert.
 */
package br.com.fenrenex.drive.session

enum class SpokenAlertEnqueueResult {
    QUEUED,
    DUPLICATE,
    INVALID,
    DROPPED_FULL,
    REPLACED_DRIVING,
}
