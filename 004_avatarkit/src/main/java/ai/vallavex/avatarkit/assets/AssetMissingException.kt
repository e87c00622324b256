/*
 * Thrown when a required avatar file is absent; its message joins the description and the path.
 */
package ai.vallavex.avatarkit.assets

class AssetMissingException(
    val filePath: String,
    val fileDesc: String,
) : Exception("$fileDesc missing: $filePath")
