/*
 * Enumerates seven pairing states, from READY through LINKED.
 */
package br.com.fenrenex.drive.remote

enum class PairingPhase { READY, CREATING, WAITING, RECOVERING, ERROR, EXPIRED, LINKED }
