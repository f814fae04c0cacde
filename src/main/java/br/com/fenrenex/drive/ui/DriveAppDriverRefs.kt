/*
 * Wraps a PlatformDriverClient in two suspend function objects that forward their arguments to
 * authenticate and submitPortrait. Callers can then take plain function types.
 */
package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.remote.PlatformDriverClient

/** Bound references to `driver::authenticate` and `driver::submitPortrait`. */
internal class DriverAuthenticate(private val receiver: PlatformDriverClient) : suspend (String, String) -> Unit {
    override suspend fun invoke(cpf: String, pin: String) = receiver.authenticate(cpf, pin)
}
internal class DriverSubmitPortrait(private val receiver: PlatformDriverClient) : suspend (ByteArray) -> Unit {
    override suspend fun invoke(portrait: ByteArray) = receiver.submitPortrait(portrait)
}
