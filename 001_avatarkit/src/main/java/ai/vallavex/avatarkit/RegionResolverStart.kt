package ai.vallavex.avatarkit

import android.content.Context

/**
 * Launch-time trigger for the background refresh: refreshes the cached region,
 * which takes effect on the next launch.
 */
internal suspend fun startRegionResolver(context: Context, appId: String, sdkVersion: String) {
    // This only refreshes the cache and leaves the region this launch already uses unchanged.
    RegionResolver.refreshCache(context, appId, sdkVersion)
}
