/*
 * Update metadata that parseFeed returns only after every field passes its checks.
 */
package br.com.fenrenex.drive.updates

data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val signingCertSha256: String
)
