/*
 * Orders files newest first by last-modified time, with equal times tied.
 */
package br.com.fenrenex.drive.remote

import java.io.File
import kotlin.comparisons.compareValues

internal val LastModifiedDescending = Comparator<File> { left, right ->
    compareValues(right.lastModified(), left.lastModified())
}
