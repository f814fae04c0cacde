/*
 * A suspending JSON request call whose token and payload may be null.
 */
package br.com.fenrenex.drive.remote

import org.json.JSONObject

interface PairingTransport {
    suspend fun request(method: String, path: String, token: String?, payload: JSONObject?): JSONObject
}
