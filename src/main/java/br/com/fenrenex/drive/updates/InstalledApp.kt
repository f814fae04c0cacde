/*
 * Captures the running app's version code and signing-certificate hash, using the same helper that
 * hashes archives.
 */
package br.com.fenrenex.drive.updates

import android.content.Context
import android.content.pm.PackageManager

data class InstalledApp(val versionCode: Long, val signingCertSha256: String) {
    companion object {
        fun read(context: Context): InstalledApp {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // Throws if the app has other than one signer.
            return InstalledApp(info.longVersionCode, certificate(info))
        }
    }
}
