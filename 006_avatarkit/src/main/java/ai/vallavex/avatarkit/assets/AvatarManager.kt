package ai.vallavex.avatarkit.assets

import android.content.res.AssetManager

import java.io.InputStream

private fun AssetManager.tryOpen(path: String): InputStream? {
    // Any failure to open, such as a missing asset, returns null instead of throwing.
    return try {
        open(path)
    } catch (e: Exception) {
        null
    }
}
