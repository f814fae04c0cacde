/*
 * Lists the error kinds that ObdDiscoveryState can carry in its error field.
 */
package br.com.fenrenex.drive.vehicle

enum class ObdDiscoveryError {
    PERMISSION, SEARCH_BUSY, SEARCH_FAILED, PAIRING_FAILED, PAIRING_TIMEOUT
}
