package ai.vallavex.avatarkit.assets

import java.io.File

/**
 * Filter that accepts only files (not directories).
 * Used in calculateDirSize.
 */
private object DirSizeFileFilter : Function1<File, Boolean> {
    /**
     * Directory lengths are unspecified, so only regular files count toward the size.
     */
    override fun invoke(file: File): Boolean = file.isFile
}
