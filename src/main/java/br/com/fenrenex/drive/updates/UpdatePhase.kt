/*
 * Lists the stages of an update, from IDLE to READY, plus ERROR.
 */
package br.com.fenrenex.drive.updates

enum class UpdatePhase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, ERROR }
