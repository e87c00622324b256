package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AnimationType
import ai.vallavex.avatarkit.Avatar
import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.OtelLogger
import ai.vallavex.avatarkit.OtelTrace
import ai.vallavex.avatarkit.RegionResolver
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.avatar.AvatarCharacterData
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.network.HttpClientProvider
import android.annotation.SuppressLint
import android.content.Context
import java.io.File
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@SuppressLint("StaticFieldLeak")
object AvatarManager {
    private const val TAG = "Manager"

    private const val META_FILE_NAME = "metadata.json"
    private const val CAMERA_FILE_NAME = "camera.json"
    private const val IDLE_FILE_NAME = "idle.pb"
    private const val MONO_FILE_NAME = "mono.pb"
    private const val SHAPE_FILE_NAME = "shape.pb"
    private const val GS_STANDARD_FILE_NAME = "sd.ply"
    private const val GS_COMPRESSED_FILE_NAME = "sd.ply.gz"
    private const val GS_HIGH_FILE_NAME = "hd.ply"
    private const val GS_ULTRA_FILE_NAME = "uhd.ply"

    // Disk LRU cache size (128MB max)
    private const val MAX_CACHE_SIZE_MB = 128L

    /**
     * Shared JSON config for decoding locally-cached metadata.
     */
    private val localMetaJsonDecoder: Json = HttpClientProvider.defaultJsonConfig

    /** The cached metadata of [id], or null when the file is unreadable or cut short. */
    private fun readCachedMeta(id: String, metaFile: File): CharacterMeta? = try {
        localMetaJsonDecoder.decodeFromString(CharacterMeta.serializer(), metaFile.readText())
    } catch (e: Exception) {
        SPLogger.w(TAG, "Failed to read cached metadata for $id", e)
        null
    }


    private var context: Context? = null
    private lateinit var cacheDir: File

    // Disk LRU Cache: ID -> access time
    private val diskLruCache = LinkedHashMap<String, Long>(16, 0.75f, true)
    /**
     * Guards diskLruCache and the cache directory layout in the suspend paths. The map is
     * access-ordered (third constructor argument true), so iteration runs least recently used
     * first, and even a read reorders it.
     */
    private val diskCacheMutex = Mutex()

    // Download task cache
    internal val downloadTaskCache = ConcurrentHashMap<String, Deferred<Avatar>>()
    internal val downloadTaskMutex = Mutex()

    // Weak reference cache for memory management
    private val referenceQueue = ReferenceQueue<Avatar>()
    /**
     * Holds each AvatarReference strongly until the queue yields it. A reference object that is
     * itself collected is never enqueued, and checkReferenceQueue removes the entry again.
     */
    private val referenceSet = ConcurrentHashMap<AvatarReference, Boolean>()

    // Memory cache: key -> weakly referenced Avatar
    private val memoryCache = object : ConcurrentHashMap<String, WeakReference<Avatar>>() {
        // Only put (which the indexed assignment compiles to) is overridden. Each insert first
        // drains the queue, so referenceSet is pruned only when something new is cached.
        override fun put(key: String, value: WeakReference<Avatar>): WeakReference<Avatar>? {
            checkReferenceQueue()
            value.get()?.let { avatar ->
                val ref = AvatarReference(avatar, referenceQueue)
                referenceSet[ref] = true
            }
            SPLogger.i(TAG, "Avatar $key cached into memory")
            return super.put(key, value)
        }
    }


    /**
     * Initialize the AvatarManager.
     *
     * The SDK caches downloaded avatars into app-private storage (`context.cacheDir/avatars_v2`, see `cacheDir`).
     */
    fun initialize(context: Context) {
        // Only the application context is stored, so this object never keeps an Activity alive;
        // that is what the StaticFieldLeak suppression relies on.
        this.context = context.applicationContext

        // Remove the old cache directory
        val oldCacheDir = File(context.cacheDir, "avatars")
        // The older "avatars" directory is deleted on every initialize call, whatever it contains.
        if (oldCacheDir.exists()) {
            oldCacheDir.deleteRecursively()
        }

        // cacheDir is lateinit. retrieve, clear, and the other cache calls made before initialize
        // fail with UninitializedPropertyAccessException instead of the IllegalStateException used
        // by derive and load.
        cacheDir = File(context.cacheDir, "avatars_v2")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        SPLogger.i(TAG, "AvatarManager initialized, cache dir: ${cacheDir.absolutePath}")

        // Restore cache state from disk
        restoreCacheStateFromDisk()
    }

    /**
     * Restore disk LRU cache state from persisted files
     */
    private fun restoreCacheStateFromDisk() {
        try {
            // Directories ending in "_temp" are download staging areas from downloadAvatar and are
            // never indexed as entries.
            val cachedDirs = cacheDir.listFiles { file ->
                file.isDirectory && !file.name.endsWith("_temp")
            } ?: emptyArray()

            SPLogger.i(TAG, "Found ${cachedDirs.size} cached avatars on disk")

            // Sort by last modified time
            val sortedDirs = cachedDirs.sortedBy { it.lastModified() }

            for (dir in sortedDirs) {
                val avatarId = dir.name
                val metaFile = File(dir, META_FILE_NAME)

                // A finished entry only appears under its final name after the whole staging
                // directory is renamed, and it always contains metadata.json. A directory without
                // it is treated as broken and removed.
                if (metaFile.exists()) {
                    diskLruCache[avatarId] = dir.lastModified()
                    SPLogger.d(TAG, "Restored cache entry: $avatarId (last modified: ${dir.lastModified()})")
                } else {
                    // Clean up incomplete cache directory
                    SPLogger.w(TAG, "Invalid cache entry (no meta.json): $avatarId, deleting...")
                    dir.deleteRecursively()
                }
            }

            SPLogger.i(TAG, "Disk LRU cache restored: ${diskLruCache.size} entries")

            // Cleanup if cache size exceeds limit
            cleanupOldCachesOnInit()
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to restore cache state from disk", e)
        }
    }

    /**
     * Cleanup old caches during initialization if cache size exceeds limit
     */
    private fun cleanupOldCachesOnInit() {
        // Counts only files inside per-avatar subdirectories, including staging directories. Files
        // placed directly in cacheDir are excluded.
        val totalSize = calculateCacheSize()
        // 128 * 1024 * 1024 = 134,217,728 bytes. The operands are Long, so the product cannot
        // overflow Int.
        val maxSizeBytes = MAX_CACHE_SIZE_MB * 1024 * 1024

        if (totalSize > maxSizeBytes) {
            SPLogger.i(TAG, "Cache size exceeded on init (${totalSize / 1024 / 1024}MB), cleaning up...")

            var currentSize = totalSize
            // Iterate over a snapshot, deleteCacheEntry removes the entry from the map
            val iterator = diskLruCache.keys.toList().iterator()

            // Evicts oldest first and stops as soon as the estimate fits. Example: 150MB total
            // with the oldest entry at 30MB leaves 120MB, so nothing more is deleted.
            while (iterator.hasNext() && currentSize > maxSizeBytes) {
                val id = iterator.next()
                val dir = File(cacheDir, id)
                // The size is measured before deletion because the directory no longer exists
                // afterwards.
                val dirSize = calculateDirSize(dir)

                deleteCacheEntry(id)
                currentSize -= dirSize
            }

            SPLogger.i(TAG, "Cache cleaned up on init, new size: ${currentSize / 1024 / 1024}MB")
        }
    }

    /**
     * Derive an avatar from asset path.
     * Reads all data directly from the given asset path.
     *
     * @param assetPath Path to the avatar assets directory
     * @return Avatar instance (cached in memory)
     */
    fun derive(assetPath: String): Avatar {
        val ctx = context ?: throw IllegalStateException(
            "AvatarManager not initialized. Call initialize(context) first."
        )

        // Check memory cache
        val memoryCacheKey = "asset:$assetPath"
        // Asset-derived avatars are keyed with the "asset:" prefix so they never collide with
        // avatars cached by id from load or retrieve.
        memoryCache[memoryCacheKey]?.get()?.let { adapter ->
            return adapter
        }

        val assetManager = ctx.assets
        val makeFullPath: (String) -> String = { fileName -> "$assetPath/$fileName" }
        // 1. Read metadata (required for version info)
        val metaFilePath = makeFullPath(META_FILE_NAME)
        val metaJson = assetManager.tryOpen(metaFilePath)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw AssetMissingException(metaFilePath, "Avatar metadata")
        // Uses the last path segment as the id when metadata has none. Example: "avatars/alice"
        // gives "alice", while "avatars/" has an empty last segment and falls back to the whole
        // path.
        val deriveFallbackId = assetPath.substringAfterLast('/').ifEmpty { assetPath }
        // Any parse failure is reported as IncompatibleAvatarAsset, with the original exception
        // kept as the cause.
        val meta = try {
            AvatarAssetMapper.fromJson(metaJson, fallbackId = deriveFallbackId)
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to derive avatar from $assetPath — incompatible asset format/version: ${e.message}")
            throw AvatarKitException(AvatarError.IncompatibleAvatarAsset).apply { initCause(e) }
        }
        val id = meta.characterId
        SPLogger.i(TAG, "Deriving avatar from asset path: $assetPath for ID: $id")

        // 2. Read character data
        SPLogger.d(TAG, "Loading character data from assets...")
        val shapeAssetPath = makeFullPath(SHAPE_FILE_NAME)
        val sdGzPath = makeFullPath(GS_COMPRESSED_FILE_NAME)
        // Opening and immediately closing the stream is an existence probe. The compressed points
        // file wins whenever it is present.
        val gsPointsAssetPath = if (assetManager.tryOpen(sdGzPath)?.use { true } == true) sdGzPath else makeFullPath(GS_STANDARD_FILE_NAME)
        val shapeData = assetManager.tryOpen(shapeAssetPath)?.use { it.readBytes() }
            ?: throw AssetMissingException(shapeAssetPath, "Shape file")

        val gsPointsData = assetManager.tryOpen(gsPointsAssetPath)?.use { it.readBytes() }
            ?: throw AssetMissingException(gsPointsAssetPath, "GS points file")
        val characterData = AvatarCharacterData(shapeData, gsPointsData, compatibilityFlags = meta.compatibilityFlags)
        // Fail-fast: refuse to derive an avatar this build can't render.
        checkRenderable(characterData.compatibilityFlags)

        // 3. Read animation data
        SPLogger.d(TAG, "Loading animation data from assets...")
        val idleAssetPath = makeFullPath(IDLE_FILE_NAME)
        val animationData = assetManager.tryOpen(idleAssetPath)
            ?.use { it.readBytes() }
            ?: throw AssetMissingException(idleAssetPath, "Animation file")

        val additionalAnimations = mutableMapOf<AnimationType, ByteArray>()

        // Load the optional animations that are present
        for (type in AnimationType.values()) {
            val animPath = makeFullPath(type.fileName)
            val data = assetManager.tryOpen(animPath)?.use { it.readBytes() }
            if (data != null) {
                additionalAnimations[type] = data
                SPLogger.d(TAG, "Loaded ${type.name} animation: ${data.size} bytes")
            }
        }
        val adapter = Avatar(
            id = id,
            isFromCache = false, // Always false - this is from assets, not cache
            _meta = meta,
            characterData = characterData,
            idleAnimationData = animationData,
            animationDataMap = additionalAnimations
        )

        // Cached only after every required read has succeeded, so a failed derive leaves no entry.
        memoryCache[memoryCacheKey] = WeakReference(adapter)

        SPLogger.i(TAG, "Avatar derived successfully: $id")
        return adapter
    }

    /**
     * Retrieve an avatar from cache (memory or disk).
     * Returns null if not found in any cache - does NOT trigger loading.
     *
     * @param id Avatar ID to retrieve
     * @return Avatar instance or null
     */
    fun retrieve(id: String): Avatar? {
        // The trace always ends as successful; misses are told apart only by the "result" and
        // "cache_hit" tags.
        fun finish(trace: OtelTrace.PlaybackTrace, result: String, hit: Boolean) {
            trace.end(true, System.currentTimeMillis(), mapOf("result" to result, "cache_hit" to hit))
        }

        // Check memory cache first (no lock required)
        memoryCache[id]?.get()?.let { adapter ->
            return adapter
        }

        // Fallback to disk
        val loadStartMs = System.currentTimeMillis()
        val playbackTrace = OtelTrace.startLoadTrace(id, loadStartMs, mapOf("source" to "cache"))
        val localPrepareEndMs = System.currentTimeMillis()
        playbackTrace.span("prepare", loadStartMs, localPrepareEndMs)
        val avatarDir = File(cacheDir, id)
        val metaFile = File(avatarDir, META_FILE_NAME)

        if (!metaFile.exists()) {
            // Metadata not found in cache, cannot create Avatar
            val metaEndMs = System.currentTimeMillis()
            playbackTrace.span(
                "fetch_metadata", localPrepareEndMs, metaEndMs,
                mapOf("source" to "disk", "found" to false),
            )
            finish(playbackTrace, "miss_metadata", hit = false)
            return null
        }

        // Try to load metadata and create Avatar
        val meta = readCachedMeta(id, metaFile) ?: run {
            finish(playbackTrace, "miss_metadata", hit = false)
            return null
        }
        val metaEndMs = System.currentTimeMillis()
        playbackTrace.span("fetch_metadata", localPrepareEndMs, metaEndMs, mapOf("source" to "disk", "found" to true))

        // Create Avatar from cache
        val adapter = tryLoadAvatarFromCache(id, avatarDir, meta)
        val loadAssetsEndMs = System.currentTimeMillis()
        playbackTrace.span("load_assets", metaEndMs, loadAssetsEndMs,
            mapOf("source" to "disk", "cache_hit" to (adapter != null)))
        finish(playbackTrace, if (adapter != null) "hit_disk" else "miss_assets", hit = adapter != null)
        return adapter
    }

    /**
     * Load an avatar by ID.
     * - Automatically fetches latest metadata from server
     * - Download assets if not in cache
     * - Update cache if metadata changed
     * - Load from cache if up-to-date
     *
     * @param id Avatar ID to load
     * @param useCompressedModel Whether to use compressed model, defaults to false
     * @param onProgress Optional progress callback for download progress
     * @return Avatar instance
     */
    suspend fun load(
        id: String,
        useCompressedModel: Boolean = false,
        onProgress: ((LoadProgress) -> Unit)? = null
    ): Avatar {
        if (context == null) {
            throw IllegalStateException("AvatarManager not initialized. Call initialize(context) first.")
        }

        // Progress callbacks are delivered on the main dispatcher, and each report suspends the
        // loader until the callback has run.
        val onProgressWrapper = mainThreadProgressCallback(onProgress)

        val startTime = System.currentTimeMillis()
        val playbackTrace = OtelTrace.startLoadTrace(id, startTime, mapOf(
            "use_compressed_model" to useCompressedModel,
            "source" to "network",
        ))

        // Time spent waiting for the region is counted in the "prepare" span, which ends at
        // fetchMetaStartTime.
        RegionResolver.awaitReady()

        val fetchMetaStartTime = System.currentTimeMillis()
        playbackTrace.span("prepare", startTime, fetchMetaStartTime)
        val remoteMeta: CharacterMeta
        val metaTraceId: String
        try {
            val pair = fetchCharacterMeta(id)
            remoteMeta = pair.first
            metaTraceId = pair.second
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // Failure path: metadata fetch threw.
            val failResult = (e as? AvatarKitException)?.error?.javaClass?.simpleName ?: "network_error"
            val errDesc = e.message ?: e.javaClass.simpleName
            run {
                val duration = (System.currentTimeMillis() - fetchMetaStartTime).toDouble()
                SPLogger.logMetric("fetch_avatar_metadata_latency", duration, mapOf("result" to OtelLogger.LogValue.Str(failResult)), mapOf("avatar_id" to id, "description" to errDesc))
            }
            val totalDuration = (System.currentTimeMillis() - startTime).toDouble()
            SPLogger.logMetric("fetch_avatar_latency", totalDuration, mapOf(
                "resolution" to OtelLogger.LogValue.Str("default"),
                "use_compressed_model" to OtelLogger.LogValue.Bool(useCompressedModel),
                "cache_hit" to OtelLogger.LogValue.Bool(false),
                "result" to OtelLogger.LogValue.Str(failResult),
            ), mapOf("avatar_id" to id, "description" to errDesc))
            playbackTrace.end(false, System.currentTimeMillis(), mapOf("error" to errDesc))
            throw e
        }

        val metaFetchEndTime = System.currentTimeMillis()
        playbackTrace.span("fetch_metadata", fetchMetaStartTime, metaFetchEndTime)

        // Success path
        run {
            val duration = (System.currentTimeMillis() - fetchMetaStartTime).toDouble()
            SPLogger.logMetric("fetch_avatar_metadata_latency", duration, mapOf("result" to OtelLogger.LogValue.Str("success")), mapOf("avatar_id" to id, "trace_id" to metaTraceId))
        }

        // Check memory cache
        val requestedModelType = if (useCompressedModel) "compressed" else "standard"
        run {
            val reference = memoryCache[id]
            val adapter = reference?.get()
            if (adapter != null) {
                SPLogger.i(TAG, "Avatar $id found in memory cache")
                // A memory hit needs both the same updatedAt and the same model type. Any other
                // metadata difference is refreshed in place without reloading assets.
                if (adapter.meta.updatedAt == remoteMeta.updatedAt) {
                    // Check model type match
                    val cachedModelType = adapter.meta._cachedModelType ?: "standard"
                    if (cachedModelType == requestedModelType) {
                        // _cachedModelType is cleared on both sides so that only server-provided
                        // fields are compared.
                        if (adapter.meta.copy(_cachedModelType = null) != remoteMeta.copy(_cachedModelType = null)) {
                            // If metadata is the same, but remote meta has slight difference.
                            // Update the local meta to remote meta.
                            adapter.updateMeta(remoteMeta.copy(_cachedModelType = requestedModelType))
                            SPLogger.i(TAG, "Avatar $id meta updated in memory cache")

                            // update local disk cache
                            diskCacheMutex.withLock {
                                val avatarDirAfterDownload = File(cacheDir, id)
                                val metaFileAfterDownload = File(avatarDirAfterDownload, META_FILE_NAME)
                                metaFileAfterDownload.writeText(
                                    Json.encodeToString(
                                        CharacterMeta.serializer(),
                                        remoteMeta.copy(_cachedModelType = requestedModelType)
                                    )
                                )
                            }
                        }
                        onProgressWrapper?.invoke(LoadProgress.Completed)
                        val hitEndMs = System.currentTimeMillis()
                        playbackTrace.span("prepare_assets", metaFetchEndTime, hitEndMs, mapOf("cache_hit" to true))
                        playbackTrace.end(true, hitEndMs, mapOf("cache_hit" to true))
                        val duration = (System.currentTimeMillis() - startTime).toDouble()
                        SPLogger.logMetric("fetch_avatar_latency", duration, mapOf(
                            "resolution" to OtelLogger.LogValue.Str("default"),
                            "use_compressed_model" to OtelLogger.LogValue.Bool(useCompressedModel),
                            "cache_hit" to OtelLogger.LogValue.Bool(true),
                            "result" to OtelLogger.LogValue.Str("success"),
                        ), mapOf("avatar_id" to id))
                        return adapter
                    } else {
                        // Model type changed, need reload
                        memoryCache.remove(id)
                        SPLogger.i(TAG, "Avatar $id model type changed ($cachedModelType -> $requestedModelType), reloading")
                    }
                } else {
                    memoryCache.remove(id)
                    SPLogger.i(TAG, "Avatar $id version changed (${adapter.meta.updatedAt} -> ${remoteMeta.updatedAt}), reloading")
                }
            }
        }

        // The shared task runs outside this caller's scope, so a cancelled caller only stops
        // waiting while every caller that joined it still gets the avatar; cancelLoading ends it.
        return coroutineScope {
            val downloadDeferred = downloadTaskMutex.withLock {
                SPLogger.d(TAG, "Acquired downloadTaskMutex lock for $id")

                val existingDeferred = downloadTaskCache[id]
                // Finished or cancelled tasks are never joined; a new task replaces them.
                if (existingDeferred != null && !existingDeferred.isCancelled && !existingDeferred.isCompleted) {
                    SPLogger.d(TAG, "Returning existing download task for $id")
                    return@withLock existingDeferred
                }

                // LAZY start means the body runs only when awaited after the lock is released, so
                // the finally-block removal can never run before the task is stored in
                // downloadTaskCache on the next lines.
                val deferred = async(NonCancellable, start = CoroutineStart.LAZY) {
                    try {
                        // Pass onProgressWrapper to download function
                        doLoad(
                            id = id,
                            onProgress = onProgressWrapper,
                            remoteMeta = remoteMeta,
                            useCompressedModel = useCompressedModel,
                            metaTraceId = metaTraceId,
                            loadStartMs = startTime,
                            traceMetaEndMs = metaFetchEndTime,
                            playbackTrace = playbackTrace,
                        )
                    } finally {
                        SPLogger.d(TAG, "Cleaning up download task cache for $id")
                        // doLoad's own finally also removes the id, so removal runs twice; a
                        // second removal of an absent key has no effect.
                        downloadTaskCache.remove(id)
                    }
                }
                SPLogger.d(TAG, "Starting to download avatar $id")
                downloadTaskCache[id] = deferred

                return@withLock deferred
            }
            // A caller that joins an existing task gets its result but not its progress: only the
            // callback of the caller that created the task was passed to doLoad.
            return@coroutineScope downloadDeferred.await()
        }
    }

    /**
     * Internal method to perform the actual download work
     */
    internal suspend fun doLoad(
        id: String,
        onProgress: (suspend (LoadProgress) -> Unit)?,
        remoteMeta: CharacterMeta,
        useCompressedModel: Boolean = false,
        metaTraceId: String,
        loadStartMs: Long,
        traceMetaEndMs: Long,
        playbackTrace: OtelTrace.PlaybackTrace,
    ): Avatar {
        try {
            SPLogger.i(TAG, "Loading avatar: $id")

            onProgress?.invoke(LoadProgress.Downloading(0f))

            val avatarDir = File(cacheDir, id)
            val metaFile = File(avatarDir, META_FILE_NAME)

            // The first step counts as one extra unit of work. Example: with 4 resources progress
            // starts at 1 / 5 = 0.2, and the per-file reports then jump to 0.25, 0.5, 0.75 and
            // 1.0.
            onProgress?.invoke(LoadProgress.Downloading(1f / (collectResources(remoteMeta, useCompressedModel).size + 1)))

            // Check if metadata changed
            val requestedModelType = if (useCompressedModel) "compressed" else "standard"
            // The decision to download is made under diskCacheMutex so it sees a consistent cache
            // directory.
            val needsDownload = diskCacheMutex.withLock {

                if (metaFile.exists()) {
                    val localMeta = readCachedMeta(id, metaFile) ?: return@withLock true
                    val cachedModelType = localMeta._cachedModelType ?: "standard"
                    val versionChanged = localMeta.updatedAt != remoteMeta.updatedAt
                    val modelTypeChanged = cachedModelType != requestedModelType

                    if (versionChanged || modelTypeChanged) {
                        SPLogger.i(TAG, "Avatar $id needs update (local: ${localMeta.updatedAt}, remote: ${remoteMeta.updatedAt}, cachedModel: $cachedModelType, requested: $requestedModelType)")
                        true
                    } else {
                        // Unlike the in-memory check, this comparison includes _cachedModelType on
                        // both sides, so a difference there alone causes a rewrite of the metadata
                        // file.
                        if (remoteMeta != localMeta) {
                            // If metadata is the same, but remote meta has slight difference.
                            // Update the local meta to remote meta.
                            val avatarDirAfterDownload = File(cacheDir, id)
                            val metaFileAfterDownload = File(avatarDirAfterDownload, META_FILE_NAME)
                            metaFileAfterDownload.writeText(
                                Json.encodeToString(
                                    CharacterMeta.serializer(),
                                    remoteMeta.copy(_cachedModelType = requestedModelType)
                                )
                            )
                            SPLogger.i(TAG, "Avatar $id is up to date, update meta data only.")
                        } else {
                            SPLogger.i(TAG, "Avatar $id is up to date")
                        }

                        false
                    }
                } else {
                    SPLogger.i(TAG, "Avatar $id not found in disk cache")
                    true
                }
            }
            // `prepare_assets` span covers the local cache check, tagged with whether a download is needed.
            val prepareAssetsStartMs = System.currentTimeMillis()
            playbackTrace.span("prepare_assets", traceMetaEndMs, prepareAssetsStartMs, mapOf(
                "needs_download" to needsDownload,
            ))

            if (needsDownload) {
                // Download avatar with temp directory and atomic move
                downloadAvatar(id, remoteMeta, avatarDir, onProgress, useCompressedModel)
            } else {
                // Update LRU access time for cache hit
                updateDiskLruAccess(id)
            }

            // Load character data with the requested model type
            val adapter = loadAvatarFromCache(id, avatarDir, remoteMeta.copy(_cachedModelType = requestedModelType), isFromCache = !needsDownload)
            val loadAssetsEndMs = System.currentTimeMillis()
            playbackTrace.span("load_assets", prepareAssetsStartMs, loadAssetsEndMs, mapOf(
                "needs_download" to needsDownload,
            ))
            playbackTrace.end(true, loadAssetsEndMs, mapOf("cache_hit" to !needsDownload))

            SPLogger.i(TAG, "Avatar $id loaded successfully")

            run {
                val duration = (System.currentTimeMillis() - loadStartMs).toDouble()
                SPLogger.logMetric("fetch_avatar_latency", duration, mapOf(
                    "resolution" to OtelLogger.LogValue.Str("default"),
                    "use_compressed_model" to OtelLogger.LogValue.Bool(useCompressedModel),
                    "cache_hit" to OtelLogger.LogValue.Bool(!needsDownload),
                    "result" to OtelLogger.LogValue.Str("success"),
                ), mapOf("avatar_id" to id))
            }

            onProgress?.invoke(LoadProgress.Completed)
            return adapter
        } catch (t: Exception) {
            SPLogger.e(TAG, "Failed to load avatar: $id", t)
            val errDesc = t.message ?: t.javaClass.simpleName
            playbackTrace.end(false, System.currentTimeMillis(), mapOf(
                "error" to errDesc,
            ))

            if (t !is CancellationException) {
                run {
                    val duration = (System.currentTimeMillis() - loadStartMs).toDouble()
                    val result = (t as? AvatarKitException)?.error?.javaClass?.simpleName ?: "unknown_error"
                    SPLogger.logMetric("fetch_avatar_latency", duration, mapOf(
                        "resolution" to OtelLogger.LogValue.Str("default"),
                        "use_compressed_model" to OtelLogger.LogValue.Bool(useCompressedModel),
                        "cache_hit" to OtelLogger.LogValue.Bool(false),
                        "result" to OtelLogger.LogValue.Str(result),
                    ), mapOf("avatar_id" to id, "description" to errDesc))
                }
            }

            onProgress?.invoke(LoadProgress.Failed(t))
            throw t
        } finally {
            downloadTaskCache.remove(id)
        }
    }

    /**
     * Fetch character meta from server on the IO dispatcher.
     * Returns the meta together with its trace id.
     */
    private suspend fun fetchCharacterMeta(
        id: String
    ): Pair<CharacterMeta, String> {
        return withContext(Dispatchers.IO) {
            fetchCharacterMetaBody(id)
        }
    }


    /**
     * Download avatar assets
     */
    private suspend fun downloadAvatar(
        id: String,
        meta: CharacterMeta,
        avatarDir: File,
        onProgress: (suspend (LoadProgress) -> Unit)?,
        useCompressedModel: Boolean = false
    ) {
        SPLogger.i(TAG, "Downloading avatar: $id")
        // Create temporary directory for atomic move
        val tempDir = File(cacheDir, "${id}_temp")
        diskCacheMutex.withLock {
            // Leftovers from an earlier interrupted download of the same id are wiped before
            // reuse.
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
        }
        try {
            // Save metadata with cached model type to temp directory
            val tempMetaFile = File(tempDir, META_FILE_NAME)
            // Store the requested model type
            val modelType = if (useCompressedModel) "compressed" else "standard"
            val metaWithCache = meta.copy(_cachedModelType = modelType)
            tempMetaFile.writeText(Json.encodeToString(CharacterMeta.serializer(), metaWithCache))

            // Collect all resources to download (using remote URLs and local filenames)
            val resourcesToDownload = collectResources(meta, useCompressedModel)

            // Download all resources with progress tracking to temp directory
            val totalFiles = resourcesToDownload.size
            SPLogger.i(TAG, "Total files to download: $totalFiles")
            val downloadStartMs = System.currentTimeMillis()
            val completedCounter = AtomicInteger(0)
            // Per-file outcome tally, reported once the downloads finish.
            val assetOutcomes = AssetOutcomeCollector()
            // coroutineScope returns only after its async child finishes, so files are fetched one
            // at a time in list order. Each element of deferredList is already complete, and a
            // failing file throws here from map rather than from awaitAll below.
            try {
            val deferredList = resourcesToDownload.map { (localFileName, remoteUrl) ->
                coroutineScope {
                    async {
                        val targetFile = File(tempDir, localFileName)
                        downloadFile(remoteUrl, targetFile, assetOutcomes)

                        // Update progress
                        val completed = completedCounter.incrementAndGet()
                        // totalFiles is at least 3 (shape, points and idle are always collected),
                        // so the division never sees zero. Example: 3 of 4 files done gives 0.75.
                        val realProgress = (completed.toFloat() / totalFiles.toFloat()).coerceIn(0f, 1f)
                        onProgress?.invoke(LoadProgress.Downloading(realProgress))
                        SPLogger.d(TAG, "Downloaded $localFileName ($remoteUrl)")
                    }
                }
            }
                deferredList.awaitAll()
            } catch (e: Exception) {
                // Outcomes are reported on both the failure and success paths.
                assetOutcomes.report(System.currentTimeMillis() - downloadStartMs)
                if (e !is CancellationException) {
                    run {
                        val duration = (System.currentTimeMillis() - downloadStartMs).toDouble()
                        val result = (e as? AvatarKitException)?.error?.javaClass?.simpleName ?: "download_failed"
                        SPLogger.logMetric("download_avatar_assets_latency", duration, mapOf(
                            "resolution" to OtelLogger.LogValue.Str("default"),
                            "use_compressed_model" to OtelLogger.LogValue.Bool(useCompressedModel),
                            "file_count" to OtelLogger.LogValue.Lng(resourcesToDownload.size.toLong()),
                            "cache_hit" to OtelLogger.LogValue.Bool(false),
                            "cache_type" to OtelLogger.LogValue.Str("none"),
                            "result" to OtelLogger.LogValue.Str(result),
                        ), mapOf("avatar_id" to id, "description" to (e.message ?: e.javaClass.simpleName)))
                    }
                }
                throw e
            }

            assetOutcomes.report(System.currentTimeMillis() - downloadStartMs)
            run {
                val cacheType = "none"
                val duration = (System.currentTimeMillis() - downloadStartMs).toDouble()
                SPLogger.logMetric("download_avatar_assets_latency", duration, mapOf(
                    "resolution" to OtelLogger.LogValue.Str("default"),
                    "use_compressed_model" to OtelLogger.LogValue.Bool(useCompressedModel),
                    "file_count" to OtelLogger.LogValue.Lng(resourcesToDownload.size.toLong()),
                    "cache_hit" to OtelLogger.LogValue.Bool(false),
                    "cache_type" to OtelLogger.LogValue.Str(cacheType),
                    "result" to OtelLogger.LogValue.Str("success"),
                ), mapOf("avatar_id" to id))
            }

            // All downloads completed successfully - atomic move to final location
            diskCacheMutex.withLock {
                // The old entry is deleted and the staging directory renamed under one lock hold,
                // so lock holders never see a half-replaced entry. Both paths are under cacheDir.
                if (avatarDir.exists()) {
                    avatarDir.deleteRecursively()
                }
                tempDir.renameTo(avatarDir)
            }

            // Update disk cache index (lock handled inside this method)
            updateDiskLruAccess(id)

            // Check and cleanup old caches if needed (lock handled inside this method)
            cleanupOldCaches()

            SPLogger.i(TAG, "Avatar $id downloaded successfully")
        } catch (cancel: CancellationException) {
            // Clean up temp directory if download was cancelled
            diskCacheMutex.withLock {
                tempDir.deleteRecursively()
            }
            SPLogger.i(TAG, "Download avatar $id assets cancelled")
            SPLogger.track(
                LogLevel.ALL,
                "download_avatar_assets_cancelled",
                "avatar_id" to id,
            )
            throw cancel
        } catch (e: Exception) {
            // Clean up temp directory if download failed
            diskCacheMutex.withLock {
                tempDir.deleteRecursively()
            }
            SPLogger.track(
                LogLevel.ERROR,
                "download_avatar_assets_failed",
                "avatar_id" to id,
                "description" to e.toString(),
            )
            // Rethrow the exception
            throw e
        }
    }


    /**
     * Collect all resources to download with their remote URLs
     * Returns list of Pair<localFileName, remoteUrl>
     * Uses useCompressedModel to determine which GS model URL to use:
     * - When true: uses xr_resource.remote (sd.ply.gz) if available, fallback to standard (sd.ply)
     * - When false: always uses resource.remote (sd.ply)
     */
    private fun collectResources(meta: CharacterMeta, useCompressedModel: Boolean = false): List<Pair<String, String>> {
        val resources = mutableListOf<Pair<String, String>>()

        // Camera intrinsics (optional).
        meta.camera?.resource?.remote?.let { remote ->
            resources.add(CAMERA_FILE_NAME to remote)
        }

        // Required files
        resources.add(SHAPE_FILE_NAME to meta.models.shape.resource.remote)

        // GS model: use compressed if available and useCompressedModel is true, otherwise use standard
        val gsUrl = if (useCompressedModel) {
            // Falls back to the standard URL when no compressed resource exists, and the file name
            // below follows the same test. A .gz name therefore always holds compressed data.
            meta.models.gsStandard.xrResource?.remote ?: meta.models.gsStandard.resource.remote
        } else {
            meta.models.gsStandard.resource.remote
        }
        val gsFileName = if (useCompressedModel && meta.models.gsStandard.xrResource != null) GS_COMPRESSED_FILE_NAME else GS_STANDARD_FILE_NAME
        resources.add(gsFileName to gsUrl)

        resources.add(IDLE_FILE_NAME to meta.animations.frameIdle.resource.remote)
        meta.animations.frameMono?.resource?.remote?.let { remote ->
            resources.add(MONO_FILE_NAME to remote)
        }

        return resources
    }

    /**
     * Download a single file from remote URL to local path.
     */
    internal suspend fun downloadFile(remoteUrl: String, targetFile: File, outcomes: AssetOutcomeCollector? = null) {
        withContext(Dispatchers.IO) {
            downloadFileBody(remoteUrl, targetFile, outcomes)
        }
    }


    /**
     * Try to load avatar from cache without triggering download.
     * Returns null if cache files are missing or corrupted; incompatible assets still throw.
     */
    private fun tryLoadAvatarFromCache(id: String, avatarDir: File, meta: CharacterMeta): Avatar? {
        return try {
            loadAvatarFromCache(id, avatarDir, meta, isFromCache = true)
        } catch (t: AvatarKitException) {
            // Incompatible assets are rethrown so the caller gets an explicit error instead of a
            // silent cache miss.
            if (t.error == AvatarError.IncompatibleAvatarAsset) throw t
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fail-fast renderability check.
     *
     * If the asset advertises compatibility flags that can't be rendered, refuse to load it with a
     * single, explicit error instead of letting decoding fail deep inside the renderer.
     *
     * @throws AvatarKitException([AvatarError.IncompatibleAvatarAsset]) if the asset can't be rendered.
     */
    private fun checkRenderable(flags: List<String>) {
        if (!AvatarCore.canRenderFlags(flags)) {
            SPLogger.e(TAG, "Avatar incompatible: unsupported compatibility_flags=$flags")
            throw AvatarKitException(AvatarError.IncompatibleAvatarAsset)
        }
    }

    /**
     * Load avatar from cache, throws exception if files are missing
     * @param isFromCache Indicates whether the data was retrieved from local cache
     */
    private fun loadAvatarFromCache(id: String, avatarDir: File, meta: CharacterMeta, isFromCache: Boolean): Avatar {
        SPLogger.i(TAG, "Loading avatar from cache: $id")

        // Load character data
        SPLogger.d(TAG, "Loading character data from cache...")
        val shapeFile = File(avatarDir, SHAPE_FILE_NAME)
        val sdGzFile = File(avatarDir, GS_COMPRESSED_FILE_NAME)
        val sdFile = File(avatarDir, GS_STANDARD_FILE_NAME)
        // Prefers sd.ply.gz when both files exist. A model-type switch re-downloads into a fresh
        // directory, so a stale .gz does not linger.
        val gsPointsFile = if (sdGzFile.exists()) sdGzFile else sdFile

        if (!shapeFile.exists()) {
            throw AssetMissingException(shapeFile.absolutePath, "Shape file")
        }
        if (!gsPointsFile.exists()) {
            throw AssetMissingException(gsPointsFile.absolutePath, "GS points file")
        }

        val characterData = AvatarCharacterData(
            shapeData = shapeFile.readBytes(),
            gsPointsData = gsPointsFile.readBytes(),
            compatibilityFlags = meta.compatibilityFlags
        )
        // Fail-fast: refuse to bind an avatar this build can't render (also guards stale disk caches).
        checkRenderable(characterData.compatibilityFlags)

        // Load animation data
        SPLogger.d(TAG, "Loading animation data from cache...")
        val idleFile = File(avatarDir, IDLE_FILE_NAME)

        if (!idleFile.exists()) {
            throw AssetMissingException(idleFile.absolutePath, "Animation file")
        }

        val animationData = idleFile.readBytes()

        val additionalAnimations = mutableMapOf<AnimationType, ByteArray>()

        // Load the optional animations that are present
        for (type in AnimationType.values()) {
            val animFile: File = File(avatarDir, type.fileName)
            if (animFile.exists()) {
                additionalAnimations[type] = animFile.readBytes()
                SPLogger.d(
                    TAG,
                    "Loaded ${type.name} animation from cache: ${animFile.length()} bytes"
                )
            }
        }
        // Create Avatar with isFromCache flag
        val adapter = Avatar(
            id = id,
            isFromCache = isFromCache,
            _meta = meta,
            characterData = characterData,
            idleAnimationData = animationData,
            animationDataMap = additionalAnimations
        )

        // Add to memory cache
        memoryCache[id] = WeakReference(adapter)
        // Counts only entries whose avatar has not yet been collected.
        SPLogger.i(TAG, "Avatar $id added to memory cache. Current size: ${memoryCache.values.count { it.get() != null }}")

        SPLogger.i(TAG, "Avatar created successfully: $id")
        return adapter
    }

    /**
     * Update disk cache access time for LRU
     */
    private suspend fun updateDiskLruAccess(id: String) {
        diskCacheMutex.withLock {
            val now = System.currentTimeMillis()
            diskLruCache[id] = now
            // Also update directory modification time for persistence
            try {
                val dir = File(cacheDir, id)
                if (dir.exists()) {
                    // The directory timestamp is the only persisted LRU state;
                    // restoreCacheStateFromDisk sorts by it.
                    dir.setLastModified(now)
                }
            } catch (e: Exception) {
                SPLogger.w(TAG, "Failed to update directory timestamp for $id", e)
            }
        }
    }

    /**
     * Cleanup old caches if total size exceeds limit
     */
    private suspend fun cleanupOldCaches() {
        diskCacheMutex.withLock {
            val totalSize = calculateCacheSize()
            val maxSizeBytes = MAX_CACHE_SIZE_MB * 1024 * 1024

            if (totalSize > maxSizeBytes) {
                SPLogger.i(TAG, "Cache size exceeded (${totalSize / 1024 / 1024}MB), cleaning up...")

                var currentSize = totalSize
                // Iterate over a snapshot, deleteCacheEntry removes the entry from the map
                val iterator = diskLruCache.keys.toList().iterator()

                while (iterator.hasNext() && currentSize > maxSizeBytes) {
                    val id = iterator.next()
                    val dir = File(cacheDir, id)
                    val dirSize = calculateDirSize(dir)

                    deleteCacheEntry(id)
                    currentSize -= dirSize
                }

                SPLogger.i(TAG, "Cache cleaned up, new size: ${currentSize / 1024 / 1024}MB")
            }
        }
    }

    /**
     * Calculate total size of a directory recursively
     */
    private fun calculateDirSize(dir: File): Long {
        return dir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * Delete a cache entry
     */
    private fun deleteCacheEntry(id: String) {
        val dir = File(cacheDir, id)
        if (dir.exists()) {
            dir.deleteRecursively()
            SPLogger.d(TAG, "Deleted cache entry: $id")
        }
        diskLruCache.remove(id)
    }

    /**
     * Calculate total cache size in bytes
     */
    private fun calculateCacheSize(): Long {
        return cacheDir.walkTopDown()
            .filter { it.isFile && it.parentFile != cacheDir }
            .map { it.length() }
            .sum()
    }

    /**
     * Clear all disk cache
     */
    suspend fun clearCache() {
        diskCacheMutex.withLock {
            // Resets disk state only. memoryCache and running download tasks are left as they are.
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            diskLruCache.clear()
            SPLogger.i(TAG, "Cache cleared")
        }
    }

    /**
     * Get cache statistics
     */
    internal suspend fun getCacheStats(): CacheStats {
        return diskCacheMutex.withLock {
            CacheStats(
                totalEntries = diskLruCache.size,
                totalSizeMB = calculateCacheSize() / 1024 / 1024,
                maxSizeMB = MAX_CACHE_SIZE_MB
            )
        }
    }

    /**
     * Get cache size
     */
    suspend fun getCacheSize(id: String): Long {
        return diskCacheMutex.withLock {
            val dir = File(cacheDir, id)
            if (dir.exists() && dir.isDirectory) {
                calculateDirSize(dir)
            } else {
                0L
            }
        }
    }

    /**
     * Get all cache size
     */
    suspend fun getAllCacheSize(): Long {
        return diskCacheMutex.withLock {
            calculateCacheSize()
        }
    }

    /**
     * Clear disk cache for a specific avatar
     */
    suspend fun clear(id: String) {
        diskCacheMutex.withLock {
            // Only the disk entry is removed; an avatar still held in memoryCache keeps being
            // returned by retrieve and load.
            deleteCacheEntry(id)
            SPLogger.i(TAG, "Cleared cache for avatar: $id")
        }
    }

    /**
     * Clear all disk cache
     */
    suspend fun clearAll() {
        diskCacheMutex.withLock {
            // Clear disk cache
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            diskLruCache.clear()

            SPLogger.i(TAG, "All cache cleared")
        }
    }

    /**
     * Cancel loading a specific avatar
     * Note: This cancels the download task for the specified avatar
     */
    fun cancelLoading(id: String) {
        // Cancel download task if exists
        downloadTaskCache.remove(id)?.let { deferred ->
            deferred.cancel(CancellationException("Canceled by user."))
        }
    }

    /**
     * Cancel all ongoing avatar loading tasks
     * Note: This cancels all download tasks currently in progress
     */
    fun cancelAllLoading() {
        // keys is a live view of the ConcurrentHashMap. Its weakly consistent iterator tolerates
        // the removals done by cancelLoading.
        val taskIds = downloadTaskCache.keys
        for (id in taskIds) {
            cancelLoading(id)
        }
    }

    /**
     * Check reference queue and remove collected references
     */
    private fun checkReferenceQueue() {
        while (true) {
            // poll does not block; the loop ends once the queue is empty.
            val ref = referenceQueue.poll() ?: break
            when (ref) {
                is AvatarReference -> {
                    referenceSet.remove(ref)
                    SPLogger.i(TAG, "Avatar ${ref.id} released from reference queue")
                }
                else -> {
                    SPLogger.w(TAG, "Got a ref from reference queue that is not an AvatarReference, $ref")
                }
            }
        }
    }

    /**
     * Wraps the progress callback so that it runs on the main thread
     */
    private fun mainThreadProgressCallback(onProgress: ((LoadProgress) -> Unit)?): (suspend (LoadProgress) -> Unit)? {
        if (onProgress == null) {
            return null
        }
        return { progress ->
            withContext(Dispatchers.Main) {
                onProgress(progress)
            }
        }
    }

    /**
     * Cache statistics
     */
    data class CacheStats(
        val totalEntries: Int,
        val totalSizeMB: Long,
        val maxSizeMB: Long
    )

    /**
     * Progress updates for async load operations
     */
    sealed class LoadProgress {
        /**
         * progress ranges from 0 to 1.
         */
        data class Downloading(val progress: Float) : LoadProgress()
        object Completed : LoadProgress()
        data class Failed(val error: Throwable) : LoadProgress()
    }
}

/**
 * Attempts to open an asset and returns null instead of throwing
 * when the asset cannot be opened.
 */
private fun android.content.res.AssetManager.tryOpen(path: String): java.io.InputStream? =
    try {
        // Any failure, not only a missing file, yields null. Callers must close the returned
        // stream.
        open(path)
    } catch (e: Exception) {
        null
    }
