package ai.vallavex.avatarkit.assets

import java.io.File

/**
 * Function that returns the length of a file.
 * Used in calculateDirSize.
 */
private object DirSizeFileLength : Function1<File, Long> {
    /**
     * A file that vanished since listing reports 0 and adds nothing.
     */
    override fun invoke(file: File): Long = file.length()
}
