/*
 * Restricts a FileProvider to a single file. Every read entry point first requires the URI to
 * equal the one built for filesDir/updates/ota.apk under the "<package>.updates" authority, and
 * throws SecurityException otherwise. openFile accepts only mode "r", getType always reports the
 * APK MIME type, and delete is always refused.
 */
package br.com.fenrenex.drive.updates

import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

class UpdateApkProvider : FileProvider() {
    // Only the downloaded update APK may be served.
    private fun requireApk(uri: Uri) {
        val ctx = context ?: throw SecurityException("UPDATE_PROVIDER_UNAVAILABLE")
        val expected = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", File(ctx.filesDir, "updates/ota.apk").canonicalFile)
        // Equality is exact, so any other URI, even one naming the same file differently, is
        // rejected.
        if (uri != expected) throw SecurityException("UPDATE_PROVIDER_PATH_REJECTED")
    }
    /**
     * The URI check runs before the mode check, and a null result from the parent becomes
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor { requireApk(uri); if (mode != "r") throw SecurityException("UPDATE_PROVIDER_READ_ONLY"); return super.openFile(uri, mode) ?: throw FileNotFoundException("UPDATE_APK_UNAVAILABLE") }
    override fun getType(uri: Uri): String { requireApk(uri); return "application/vnd.android.package-archive" }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor { requireApk(uri); return super.query(uri, projection, selection, selectionArgs, sortOrder) }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw SecurityException("UPDATE_PROVIDER_READ_ONLY")
}
