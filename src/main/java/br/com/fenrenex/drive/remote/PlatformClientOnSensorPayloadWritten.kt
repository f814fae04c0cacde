/*
 * Declares a private suspending hook that ignores its payload and count and does nothing.
 */
package br.com.fenrenex.drive.remote

private suspend fun onSensorPayloadWrittenStep(payload: String, count: Int) { /* no-op */ }
