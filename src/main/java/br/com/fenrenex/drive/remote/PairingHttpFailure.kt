/*
 * Exception carrying an HTTP status; the transport throws it for non-2xx responses.
 */
package br.com.fenrenex.drive.remote

class PairingHttpFailure(val status: Int) : Exception()
