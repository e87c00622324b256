package ai.vallavex.avatarkit.assets

/**
 * Function that creates full paths by prepending the asset path.
 * Used in derive.
 */
private class FullPathMaker(
    private val assetPath: String
) : Function1<String, String> {
    override fun invoke(path: String): String {
        // An empty asset path avoids a leading slash; "a" with "b.bin" gives "a/b.bin".
        return if (assetPath.isEmpty()) {
            path
        } else {
            "$assetPath/$path"
        }
    }
}
