package br.com.fenrenex.drive.ui

/** Elapsed time as "mm:ss", or "hh:mm:ss" from one hour on; a negative span shows as zero. */
fun duration(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    val hours = seconds / 3600
    return if (hours > 0) "%02d:%02d:%02d".format(hours, seconds / 60 % 60, seconds % 60)
    else "%02d:%02d".format(seconds / 60, seconds % 60)
}
