/*
 * Calls the injected photograph function with the stored id, which must be non-null, or capture
 * throws.
 */
package br.com.fenrenex.drive.remote

import java.io.File

internal class CaptureEventPhotograph(
    private val photograph: suspend (String) -> List<File>,
    private val id: String?
) {
    suspend fun capture(): List<File> = photograph(id!!)
}
