/*
 * Reads bundled app assets through the Context's AssetManager, returning raw bytes, an existence
 * flag, a size or a directory listing. The fixed loaders for the unified model, the character
 * files and animations all go through loadAssetToByteArray. That method logs each success and
 * rethrows an IOException as a RuntimeException that names the path. Only the Context is held, so
 * calls need no particular order.
 */
package ai.vallavex.avatarkit.utils

import ai.vallavex.avatarkit.SPLogger
import android.content.Context
import java.io.IOException

/**
 * Utility class for loading assets from Android assets folder
 */
class AssetLoader(private val context: Context) {

    companion object {
        private const val TAG = "AssetLoader"
    }

    /**
     * Load asset file as byte array
     */
    fun loadAssetToByteArray(assetPath: String): ByteArray {
        return try {
            // use closes the stream even if readBytes throws, and the whole asset is held in
            // memory at once.
            context.assets.open(assetPath).use { inputStream ->
                val buffer = inputStream.readBytes()
                SPLogger.i(TAG, "✅ Loaded asset: $assetPath (${buffer.size} bytes)")
                buffer
            }
        } catch (e: IOException) {
            SPLogger.e(TAG, "❌ Failed to load asset: $assetPath", e)
            // Callers get an unchecked exception, so a missing asset stops the load instead of
            // returning an empty array.
            throw RuntimeException("Failed to load asset: $assetPath", e)
        }
    }

    /**
     * Check if asset exists
     */
    fun assetExists(assetPath: String): Boolean {
        return try {
            // A successful open is the only test here, and the empty use block just closes the
            // stream again.
            context.assets.open(assetPath).use { }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Get asset file size
     */
    fun getAssetSize(assetPath: String): Long {
        return try {
            // Any IOException from openFd maps to -1, not only a missing file, so -1 does not
            // prove the asset is absent.
            context.assets.openFd(assetPath).use { fileDescriptor ->
                fileDescriptor.length
            }
        } catch (e: IOException) {
            -1L // File doesn't exist or error occurred
        }
    }

    /**
     * List all assets in a directory
     */
    fun listAssets(assetDir: String = ""): Array<String>? {
        return try {
            context.assets.list(assetDir)
        } catch (e: IOException) {
            SPLogger.e(TAG, "❌ Failed to list assets in directory: $assetDir", e)
            null
        }
    }

    /**
     * Load unified model
     */
    fun loadUnifiedModel(): ByteArray {
        SPLogger.i(TAG, "🔄 Loading unified model...")

        return try {
            val modelData = loadAssetToByteArray("unified_teeth_model.pb")
            SPLogger.i(TAG, "✅ Unified model loaded: ${modelData.size} bytes")
            modelData
        } catch (e: Exception) {
            SPLogger.e(TAG, "❌ Failed to load unified model", e)
            // The cause chain is two RuntimeExceptions deep here, because loadAssetToByteArray
            // already wraps the IOException.
            throw RuntimeException("Failed to load unified_teeth_model.pb", e)
        }
    }

    /**
     * Load character files
     */
    fun loadCharacterFiles(): Map<String, ByteArray> {
        SPLogger.i(TAG, "🔄 Loading character files...")

        val files = mapOf(
            "shape" to "3dgs/shape.pb",
            "point_cloud" to "3dgs/point_cloud.ply"
        )

        // The keys keep their names, and the first file that fails aborts the whole map, so
        // callers get both files or an exception.
        return files.mapValues { (_, filename) ->
            try {
                loadAssetToByteArray(filename)
            } catch (e: Exception) {
                SPLogger.e(TAG, "❌ Failed to load character file: $filename", e)
                throw RuntimeException("Failed to load required character file: $filename", e)
            }
        }.also {
            SPLogger.i(TAG, "✅ All character files loaded successfully")
        }
    }

    /**
     * Load animation file
     */
    fun loadAnimationFile(animationName: String = "idle"): ByteArray {
        SPLogger.i(TAG, "🔄 Loading animation file: $animationName")

        // With the default name, this resolves to 3dgs/idle.pb.
        val filename = "3dgs/$animationName.pb"
        return try {
            loadAssetToByteArray(filename)
        } catch (e: Exception) {
            SPLogger.e(TAG, "❌ Failed to load animation file: $filename", e)
            throw RuntimeException("Failed to load animation file: $filename", e)
        }
    }
}
