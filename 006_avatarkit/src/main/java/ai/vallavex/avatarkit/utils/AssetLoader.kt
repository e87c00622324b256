/*
 * Reads files packaged in the app's assets through the Context's AssetManager.
 * loadAssetToByteArray is the shared reader: the model, character and animation loaders pass it a
 * fixed or built path and turn any failure into an unchecked RuntimeException. The existence, size
 * and listing helpers instead report failure as false, -1 or null. Nothing is cached, so every
 * call opens and reads the asset again.
 */
package ai.vallavex.avatarkit.utils

import ai.vallavex.avatarkit.SPLogger
import android.content.Context
import java.io.IOException

/**
 * Utility class for loading assets from assets folder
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
            // use closes the stream whether reading succeeds or throws; the whole asset is held in
            // memory at once.
            context.assets.open(assetPath).use { inputStream ->
                val bytes = inputStream.readBytes()
                SPLogger.i(TAG, "✅ Loaded asset: $assetPath (${bytes.size} bytes)")
                bytes
            }
        } catch (e: IOException) {
            SPLogger.e(TAG, "❌ Failed to load asset: $assetPath", e)
            throw RuntimeException("Failed to load asset: $assetPath", e)
        }
    }

    /**
     * Check if asset file exists
     */
    fun assetExists(assetPath: String): Boolean {
        return try {
            // Existence is tested by opening the asset and closing it at once; a missing path
            // makes open throw, giving false.
            context.assets.open(assetPath).use { true }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Get asset file size
     */
    fun getAssetSize(assetPath: String): Long {
        return try {
            // openFd works only for assets stored uncompressed in the package, so a compressed
            // asset and a missing one both end up as -1.
            context.assets.openFd(assetPath).use { fd ->
                fd.length
            }
        } catch (e: IOException) {
            -1L
        }
    }

    /**
     * List assets in a directory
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
     * Load unified model file
     */
    fun loadUnifiedModel(): ByteArray {
        SPLogger.i(TAG, "🔄 Loading unified model...")
        return try {
            val data = loadAssetToByteArray("unified_model.pb")
            SPLogger.i(TAG, "✅ Unified model loaded: ${data.size} bytes")
            data
        } catch (e: Exception) {
            SPLogger.e(TAG, "❌ Failed to load unified model", e)
            // The caught exception is usually the RuntimeException from loadAssetToByteArray, so
            // the IOException ends up two causes deep.
            throw RuntimeException("Failed to load unified_model.pb", e)
        }
    }

    /**
     * Load character files
     */
    fun loadCharacterFiles(): Map<String, ByteArray> {
        SPLogger.i(TAG, "🔄 Loading character files...")
        
        val characterFiles = mapOf(
            "shape" to "3dgs/shape.pb",
            "point_cloud" to "3dgs/point_cloud.ply"
        )
        
        // mapValues builds the map eagerly in the order of characterFiles, so the first file that
        // fails aborts the call and no partial map is returned.
        return characterFiles.mapValues { (_, filename) ->
            try {
                val data = loadAssetToByteArray(filename)
                data
            } catch (e: Exception) {
                SPLogger.e(TAG, "❌ Failed to load character file: $filename", e)
                throw RuntimeException("Failed to load required character file: $filename", e)
            }
        }.also {
            SPLogger.i(TAG, "✅ All character files loaded successfully")
        }
    }

    /**
     * Load animation files
     */
    fun loadAnimationFile(animationName: String = "idle"): ByteArray {
        SPLogger.i(TAG, "🔄 Loading animation file: $animationName")
        
        // The name becomes part of the path, so the default "idle" reads "3dgs/idle.pb".
        val filename = "3dgs/$animationName.pb"
        return try {
            loadAssetToByteArray(filename)
        } catch (e: Exception) {
            SPLogger.e(TAG, "❌ Failed to load animation file: $filename", e)
            throw RuntimeException("Failed to load animation file: $filename", e)
        }
    }
}
