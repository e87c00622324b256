package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.network.BootstrapClient
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object RegionResolver {

    private const val TAG = "RegionResolver"
    const val DEFAULT_REGION_REQUEST = "auto"
    private const val DEFAULT_REGION = "us-west"
    private const val PREFS_NAME = "avatarkit_region"
    private const val KEY_CACHED_REGION = "cached_region"
    private const val RESOLVE_TIMEOUT_MS = 5_000L

    /** Completed when resolution finishes, or immediately if an explicit region was set. */
    private val ready = CompletableDeferred<Unit>()

    @Volatile
    private var started = false

    /**
     * Start region resolution. Only the first call has any effect.
     *
     * - Explicit region: completes `ready` immediately.
     * - region=auto with cached value: completes `ready` immediately with cached region,
     *   then refreshes cache in background (update applies on next launch).
     * - region=auto without cache (first launch): suspends until bootstrap completes.
     */
    suspend fun start(
        context: Context,
        appId: String,
        sdkVersion: String,
        requestedRegion: String,
    ) {
        // The check and the set happen under one lock, so two concurrent callers cannot both
        // proceed. Later callers return at once without waiting; they must use awaitReady.
        if (!synchronized(this) { if (started) false else true.also { started = true } }) return

        // Any value other than "auto" counts as an explicit region and skips the network entirely.
        if (requestedRegion != "auto") {
            Log.i(TAG, "explicit region → $requestedRegion")
            ready.complete(Unit)
            return
        }

        val cached = readCache(context)
        if (cached != null) {
            // Use cached region immediately, refresh in background.
            Log.i(TAG, "auto → $cached (cached, refreshing in background)")
            // The region is applied before `ready` completes, so anyone resuming from awaitReady
            // sees it.
            AvatarSDK.updateResolvedRegion(cached)
            ready.complete(Unit)
            // Background refresh — on failure the cached value stays.
            CoroutineScope(Dispatchers.IO).launch {
                refreshCache(context, appId, sdkVersion)
            }
        } else {
            // First launch — must wait until we get a region.
            try {
                val resolved = resolveAuto(context, appId, sdkVersion)
                AvatarSDK.updateResolvedRegion(resolved)
                ready.complete(Unit)
            } finally {
                if (!ready.isCompleted) synchronized(this) { started = false }
            }
        }
    }

    /** Background refresh: update cache only; on failure the cached value stays. */
    internal suspend fun refreshCache(context: Context, appId: String, sdkVersion: String) {
        withContext(Dispatchers.IO) {
            val current = withTimeoutOrNull(RESOLVE_TIMEOUT_MS) {
                try {
                    val bootstrapRes = BootstrapClient.fetch(
                        appId, sdkVersion, "auto", "android",
                    )
                    // An empty region is treated like a missing one, which keeps the cache free of
                    // empty strings.
                    bootstrapRes.region?.current?.takeIf { it.isNotEmpty() }
                } catch (t: Throwable) {
                    Log.d(TAG, "background refresh failed (cached value stays): ${t.message}")
                    null
                }
            }
            if (current != null) {
                // Only the cache changes here. The running process keeps the region already
                // applied until the next launch.
                writeCache(context, current)
                Log.i(TAG, "background refresh → $current (applies next launch)")
            }
            // Failed: cached value stays.
        }
    }

    /**
     * Blocking version for first launch (no cache).
     * Never throws; falls back to the cached or default region.
     */
    private suspend fun resolveAuto(
        context: Context,
        appId: String,
        sdkVersion: String,
    ): String = withContext(Dispatchers.IO) {
        // The timeout bounds the whole fetch to 5 s, and a timeout yields null just like an error.
        val current = withTimeoutOrNull(RESOLVE_TIMEOUT_MS) {
            try {
                val bootstrapRes = BootstrapClient.fetch(
                    appId = appId,
                    sdkVersion = sdkVersion,
                    region = "auto",
                    platform = "android",
                )
                bootstrapRes.region?.current?.takeIf { it.isNotEmpty() }
            } catch (t: Throwable) {
                Log.w(TAG, "auto resolve error: ${t.message}")
                null
            }
        }
        if (current != null) {
            writeCache(context, current)
            Log.i(TAG, "auto → $current")
            current
        } else {
            // Falls back to any cache entry if one can be read, otherwise to DEFAULT_REGION.
            val cached = readCache(context)
            val fallback = cached ?: DEFAULT_REGION
            Log.e("[AvatarKit] RegionResolver", "region auto resolve failed, falling back to $fallback (from_cache=${cached != null})")
            SPLogger.track(
                LogLevel.ERROR,
                "region_resolve_failed",
                *arrayOf(
                    "fallback_region" to fallback,
                    "from_cache" to (cached != null).toString(),
                    "reason" to "bootstrap missing region.current or timeout",
                ),
            )
            fallback
        }
    }

    /** Persist the resolved region for later launches. */
    internal fun writeCache(context: Context, region: String) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CACHED_REGION, region)
                .apply()
        } catch (t: Throwable) {
            Log.w(TAG, "writeCache failed: ${t.message}")
        }
    }

    /** Read the last resolved region, or null if no cache exists. */
    internal fun readCache(context: Context): String? {
        return try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CACHED_REGION, null)
                ?.takeIf { it.isNotEmpty() }
        } catch (t: Throwable) {
            Log.w(TAG, "readCache failed: ${t.message}")
            null
        }
    }

    /** Await until region resolution is complete. */
    suspend fun awaitReady() {
        // Only start completes `ready`, so this suspends indefinitely if start is never called.
        ready.await()
    }
}
