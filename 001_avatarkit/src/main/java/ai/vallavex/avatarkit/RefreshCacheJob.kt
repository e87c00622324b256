package ai.vallavex.avatarkit

import android.content.Context
import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The background refresh is bounded by a single overall 5s deadline; a timeout
 * leaves the cache untouched.
 */
internal suspend fun refreshCacheJob(context: Context, appId: String, sdkVersion: String) {
    // Timeout and fetch failure both give null, so neither one writes to the cache.
    withTimeoutOrNull(5000L) {
        fetchRefreshCacheRegion(appId, sdkVersion)
    }?.let { current ->
        RegionResolver.writeCache(context, current)
        // The new region is only picked up on the next launch, not in this session.
        Log.i("RegionResolver", "background refresh → $current (applies next launch)")
    }
}
