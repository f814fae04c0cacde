/*
 * Phases of an OBD connection; ObdConnectionState starts at DISCONNECTED.
 */
package br.com.fenrenex.drive.vehicle

enum class ObdConnectionPhase { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
