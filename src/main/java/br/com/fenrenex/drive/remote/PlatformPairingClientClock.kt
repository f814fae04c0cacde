/*
 * Provides the current wall-clock time in epoch milliseconds as a single shared function object.
 */
package br.com.fenrenex.drive.remote

internal object PlatformPairingClientClock : () -> Long {
        override fun invoke() = System.currentTimeMillis()
    }
