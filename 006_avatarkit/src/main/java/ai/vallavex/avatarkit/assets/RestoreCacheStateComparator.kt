/*
 * Orders files by last-modified time, oldest first; a missing file reports zero, so it sorts
 * ahead.
 */
package ai.vallavex.avatarkit.assets

import java.io.File

private class RestoreCacheStateComparator : Comparator<File> {

    override fun compare(file1: File, file2: File): Int {
        return compareValues(file1.lastModified(), file2.lastModified())
    }
}
