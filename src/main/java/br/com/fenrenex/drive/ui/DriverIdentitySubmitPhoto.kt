/*
 * Binds one captured photo to the portrait submission callback so it can be invoked later.
 */
package br.com.fenrenex.drive.ui

internal class DriverIdentitySubmitPhoto(
    private val submitPortrait: suspend (ByteArray) -> Unit,
    private val photo: ByteArray,
) {
    suspend operator fun invoke() = submitPortrait(photo)
}
