package ai.vallavex.avatarkit.assets

import android.content.res.AssetManager
import java.io.InputStream

/**
 * Attempts to open an asset and returns null instead of throwing
 * when the asset cannot be opened.
 */
private fun AssetManager.tryOpen(path: String): InputStream? =
    try {
        // Any failure, not only a missing file, yields null. Callers must close the returned
        // stream.
        open(path)
    } catch (e: Exception) {
        null
    }
