package br.com.fenrenex.drive.remote

/**
 * Thrown by PlatformClient.driverApi when the platform answers 401 or 403.
 */
internal class DriverAccessRejected : Exception()
