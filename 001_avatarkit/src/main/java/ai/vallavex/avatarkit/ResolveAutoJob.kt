package ai.vallavex.avatarkit

import android.content.Context
import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves the region within a 5s deadline and caches it. On failure or
 * timeout it falls back to the cached region, or to "us-west" when nothing is
 * cached, and reports the failure as an error event.
 */
internal suspend fun resolveAutoJob(
    context: Context,
    appId: String,
    sdkVersion: String,
): String {
    // A timeout and a failed fetch both give null and take the same fallback branch.
    return withTimeoutOrNull(5000L) {
        fetchResolveAutoRegion(appId, sdkVersion)
    }?.let { current ->
        RegionResolver.writeCache(context, current)
        Log.i("RegionResolver", "auto → $current")
        return@let current
    } ?: run {
        val cached = RegionResolver.readCache(context)
        // "us-west" is used only when nothing has been cached before.
        val fallback = cached ?: "us-west"
        Log.e("[AvatarKit] RegionResolver", "region auto resolve failed, falling back to $fallback (from_cache=${cached != null})")
        SPLogger.track(
            LogLevel.ERROR,
            "region_resolve_failed",
            "fallback_region" to fallback,
            "from_cache" to (cached != null).toString(),
            "reason" to "bootstrap missing region.current or timeout",
        )
        fallback
    }
}
