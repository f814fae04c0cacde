/*
 * Orders files by lastModified, oldest first; a missing file reports 0 and so sorts first.
 */
package br.com.fenrenex.drive.remote

import java.io.File

private class PlatformClientRecoverComparator<T> : java.util.Comparator<File> {
        override fun compare(o1: File, o2: File): Int = compareValues(o1.lastModified(), o2.lastModified())
    }
