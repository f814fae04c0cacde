/*
 * Lists the errors that a dedicated mode request can report.
 */
package br.com.fenrenex.drive.dedicated

enum class DedicatedModeProblem {
    PIN_REQUIRED,
    PIN_INVALID,
    PIN_MISMATCH,
    PIN_LOCKED_OUT,
    SCREEN_LOCKED,
    SYSTEM_UNAVAILABLE,
}
