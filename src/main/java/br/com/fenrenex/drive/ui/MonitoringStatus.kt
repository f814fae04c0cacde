package br.com.fenrenex.drive.ui

/**
 * Holds an optional message code plus flags for missing permission and GPS.
 */
data class MonitoringStatus(val message: Int?, val needsPermission: Boolean, val needsGps: Boolean)
