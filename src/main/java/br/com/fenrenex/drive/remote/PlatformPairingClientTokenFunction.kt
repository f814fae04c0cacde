/*
 * Adapts a PairingPolicy into a no-argument function that calls policy.newToken() on every
 * invocation.
 */
package br.com.fenrenex.drive.remote

internal class PlatformPairingClientTokenFunction(private val policy: PairingPolicy) : () -> String {
        override fun invoke() = policy.newToken()
    }
