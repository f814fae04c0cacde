/*
 * States of an adapter search; only STARTING and SCANNING count as searching.
 */
package br.com.fenrenex.drive.vehicle

enum class ObdSearchPhase {
    IDLE,
    STARTING,
    SCANNING,
    DRAINING,
    RECOVERY_REQUIRED,
    CLOSED;
}
