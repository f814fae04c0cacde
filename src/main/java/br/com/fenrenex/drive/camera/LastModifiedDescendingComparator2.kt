package br.com.fenrenex.drive.camera

import java.io.File

internal class LastModifiedDescendingComparator2 : Comparator<File> {
    /**
     * Gives the same newest-first order as LastModifiedDescendingComparator.
     */
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
