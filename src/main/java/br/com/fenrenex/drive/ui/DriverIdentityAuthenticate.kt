/*
 * Passes the current CPF and PIN to the authentication callback, then clears both states whether
 * the call returns, throws or is cancelled.
 */
package br.com.fenrenex.drive.ui

import androidx.compose.runtime.MutableState

internal class DriverIdentityAuthenticate(
    private val onAuthenticate: suspend (String, String) -> Unit,
    private val cpf: MutableState<String>,
    private val pin: MutableState<String>,
) {
    suspend operator fun invoke() {
        try {
            onAuthenticate(cpf.value, pin.value)
        } finally {
            pin.value = ""
            cpf.value = ""
        }
    }
}
