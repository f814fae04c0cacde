/*
 * Checks that a downloaded APK matches both its release descriptor and the running app before it
 * is offered for install. The archive's package info is read with signing certificates, then three
 * groups of checks (package identity, version, signature) are combined, and any failure throws
 * UpdateValidationException. The certificate helper is shared with InstalledApp, so archive and
 * installed hashes are always compared in the same hex form.
 */
package br.com.fenrenex.drive.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object ApkVerifier {
    @Throws(UpdateValidationException::class, IOException::class, NoSuchAlgorithmException::class)
    fun verify(context: Context, file: File, release: UpdateRelease, installed: InstalledApp = InstalledApp.read(context)) {
        val archiveInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw UpdateValidationException()
        val applicationInfo = archiveInfo.applicationInfo ?: throw UpdateValidationException()
        val installedPackage = context.packageName == UpdatePolicy.PACKAGE_NAME &&
            archiveInfo.packageName == UpdatePolicy.PACKAGE_NAME &&
            release.packageName == archiveInfo.packageName
        // The version must strictly increase: with installed code 41, a release of 42 passes,
        // while 41 or lower fails, which rejects reinstalls and downgrades.
        val version = archiveInfo.longVersionCode == release.versionCode && archiveInfo.versionName == release.versionName &&
            release.versionCode > installed.versionCode
        // minSdk must equal the release value exactly and not exceed the device SDK, and the
        // release, installed and archive certificate hashes must all be equal.
        val signature = applicationInfo.minSdkVersion == release.minSdk && applicationInfo.minSdkVersion <= Build.VERSION.SDK_INT &&
            release.signingCertSha256 == installed.signingCertSha256 && certificate(archiveInfo) == installed.signingCertSha256
        if (!installedPackage || !version || !signature) throw UpdateValidationException()
    }
}

// SHA-256 of the single APK signing certificate, as hex.
@Throws(UpdateValidationException::class, IOException::class, NoSuchAlgorithmException::class)
internal fun certificate(info: PackageInfo): String {
    val signers = info.signingInfo?.apkContentsSigners ?: throw UpdateValidationException()
    // Zero or several signers are rejected here, so single() below cannot throw.
    if (signers.size != 1) throw UpdateValidationException()
    return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray()))
}
