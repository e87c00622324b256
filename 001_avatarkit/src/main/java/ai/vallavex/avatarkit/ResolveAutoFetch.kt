package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.network.BootstrapClient
import android.util.Log

/**
 * Network fetch for the `auto` path. Any value other than a non-empty
 * `region.current` is treated as a failed resolve (null).
 */
internal suspend fun fetchResolveAutoRegion(
    appId: String,
    sdkVersion: String,
): String? = try {
    val bootstrap = BootstrapClient.fetch(appId, sdkVersion, "auto", "android")
    // Empty or missing `region.current` becomes null, which sends the caller to its fallback.
    bootstrap.region?.current?.takeIf { it.isNotEmpty() }
} catch (e: Throwable) {
    // Warning level, since this failure forces a fallback region.
    Log.w("RegionResolver", "auto resolve error: ${e.message}")
    null
}
