/*
 * Orders files by last-modified timestamp ascending, so the oldest file sorts first.
 */
package ai.vallavex.avatarkit.assets

import java.io.File

import kotlin.comparisons.compareValues

internal class LastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
