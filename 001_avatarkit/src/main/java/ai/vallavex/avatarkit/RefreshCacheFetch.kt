package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.network.BootstrapClient
import android.util.Log

/**
 * Network fetch for the background refresh. Returns the non-empty
 * `region.current`, or null when it is missing or empty. A failed request is
 * only debug-logged and also yields null.
 */
suspend fun fetchRefreshCacheRegion(appId: String, sdkVersion: String): String? = try {
    val bootstrap = BootstrapClient.fetch(appId, sdkVersion, "auto", "android")
    // An empty `region.current` counts as missing, so an empty string is never returned for
    // caching.
    bootstrap.region?.current?.takeIf { it.isNotEmpty() }
} catch (e: Throwable) {
    // Debug level only, because a failed refresh just leaves the existing cached region in use.
    Log.d("RegionResolver", "background refresh failed (cached value stays): ${e.message}")
    null
}
