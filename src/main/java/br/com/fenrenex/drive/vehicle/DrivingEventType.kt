/*
 * The three event kinds, each with its own detector gate.
 */
package br.com.fenrenex.drive.vehicle

enum class DrivingEventType { HARD_BRAKING, HARD_ACCELERATION, HARD_CORNERING }
