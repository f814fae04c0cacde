/*
 * Orders files newest first by comparing b's timestamp before a's.
 */
package br.com.fenrenex.drive.camera

import java.io.File

internal class LastModifiedDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
