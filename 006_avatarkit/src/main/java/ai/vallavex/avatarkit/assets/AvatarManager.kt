package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AnimationType
import ai.vallavex.avatarkit.Avatar
import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.avatar.AvatarCharacterData
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.network.HttpClientProvider
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.InputStream
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private fun AssetManager.tryOpen(path: String): InputStream? {
    // Any failure to open, such as a missing asset, returns null instead of throwing.
    return try {
        open(path)
    } catch (e: Exception) {
        null
    }
}

@SuppressLint("StaticFieldLeak")
object AvatarManager {
    private const val TAG = "Manager"

    // Cache file names
    private const val META_FILE_NAME = "metadata.json"
    private const val CAMERA_FILE_NAME = "camera.json"
    private const val IDLE_FILE_NAME = "idle.pb"
    private const val MONO_FILE_NAME = "mono.pb"
    private const val SHAPE_FILE_NAME = "shape.pb"
    private const val GS_STANDARD_FILE_NAME = "sd.ply"
    private const val GS_COMPRESSED_FILE_NAME = "sd.ply.gz"
    private const val GS_HIGH_FILE_NAME = "hd.ply"
    private const val GS_ULTRA_FILE_NAME = "uhd.ply"
    /**
     * Compared in bytes: 128 * 1024 * 1024 = 134,217,728. The limit is checked only at initialize
     * and after a download, so the cache may go above it between checks.
     */
    private const val MAX_CACHE_SIZE_MB = 128L

    // Local meta JSON decoder, reused from the network defaults
    private val localMetaJsonDecoder = HttpClientProvider.defaultJsonConfig

    private lateinit var context: Context
    private lateinit var cacheDir: File
    
    // Disk-based LRU cache (key: avatarId, value: lastAccessTime)
    private val diskLruCache = LinkedHashMap<String, Long>(16, 0.75f, true)
    /**
     * Guards diskLruCache, a plain LinkedHashMap in access order: every get or put moves the key
     * to the end, so iteration runs least recently used first. It is not thread-safe on its own,
     * so reads and writes happen under this mutex, except during initialize.
     */
    private val diskCacheMutex = Mutex()

    // In-flight load tasks, keyed by avatar id
    internal val downloadTaskCache = ConcurrentHashMap<String, Deferred<Avatar>>()
    /**
     * getOrPut on a ConcurrentHashMap may run its default block more than once under contention,
     * which would start a second async download for the same id. Holding this mutex makes the
     * check-and-create step atomic, so each id has at most one task.
     */
    internal val downloadTaskMutex = Mutex()

    private val referenceQueue = ReferenceQueue<Avatar>()
    /**
     * Keeps each AvatarReference strongly reachable. A Reference object that is itself collected
     * is never enqueued, so without this set the queue would not report released avatars.
     */
    private val referenceSet = ConcurrentHashMap<AvatarReference, Boolean>()
    
    // Custom memory cache map with callback on put
    private val memoryCache = object : ConcurrentHashMap<String, WeakReference<Avatar>>() {
        // Only writes that go through put, including the memoryCache[key] = ... operator, register
        // an AvatarReference. Other map methods such as putIfAbsent or compute skip this hook.
        override fun put(key: String, value: WeakReference<Avatar>): WeakReference<Avatar>? {
            // 检查并清理失效的引用
            checkReferenceQueue()
            
            // put AvatarReference
            value.get()?.let { avatar ->
                referenceSet[AvatarReference(avatar, referenceQueue)] = true
            }
            
            SPLogger.i(TAG, "Avatar $key cached into memory")
            return super.put(key, value)
        }
    }

    fun initialize(context: Context) {
        this.context = context.applicationContext
        
        // Clear old cache directory if it exists
        val oldCacheDir = File(context.cacheDir, "avatars")
        if (oldCacheDir.exists()) {
            oldCacheDir.deleteRecursively()
        }
        
        cacheDir = File(context.cacheDir, "avatars_v2")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        
        SPLogger.i(TAG, "AvatarManager initialized, cache dir: ${cacheDir.absolutePath}")
        
        // Restore cache state from disk
        restoreCacheStateFromDisk()
    }
    
    /**
     * Restore disk LRU cache state from existing cache directories
     * Uses directory's lastModified time as fallback since we don't persist LRU data
     */
    private fun restoreCacheStateFromDisk() {
        try {
            val cacheDirs = cacheDir.listFiles { file ->
                file.isDirectory && !file.name.endsWith("_temp")
            } ?: emptyArray()
            
            SPLogger.i(TAG, "Found ${cacheDirs.size} cached avatars on disk")
            
            // Build LRU cache map using directory's last modified time
            cacheDirs.sortedBy { it.lastModified() }.forEach { dir ->
                val avatarId = dir.name
                
                // Validate that this is actually an avatar cache (has metadata.json)
                val metaFile = File(dir, META_FILE_NAME)
                if (metaFile.exists()) {
                    // Directories are visited oldest modification first, and each put appends to
                    // the end of the map, so after restore the iteration order matches the LRU
                    // order that cleanup evicts from.
                    diskLruCache[avatarId] = dir.lastModified()
                    SPLogger.d(TAG, "Restored cache entry: $avatarId (last modified: ${dir.lastModified()})")
                } else {
                    // Clean up invalid cache directory
                    SPLogger.w(TAG, "Invalid cache entry (no meta.json): $avatarId, deleting...")
                    dir.deleteRecursively()
                }
            }
            
            SPLogger.i(TAG, "Disk LRU cache restored: ${diskLruCache.size} entries")
            
            // Check if cleanup is needed after restoration
            cleanupOldCachesOnInit()
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to restore cache state from disk", e)
        }
    }
    
    /**
     * Check and cleanup old caches after restoring state
     */
    private fun cleanupOldCachesOnInit() {
        // This runs from initialize without diskCacheMutex. That is only sound because no load can
        // run before initialize returns.
        val currentSize = calculateCacheSize()
        if (currentSize > MAX_CACHE_SIZE_MB * 1024 * 1024) {
            SPLogger.i(TAG, "Cache size exceeded on init (${currentSize / 1024 / 1024}MB), cleaning up...")
            var newSize = currentSize
            // Iterate over a snapshot, deleteCacheEntry removes the key from diskLruCache
            val iterator = diskLruCache.keys.toList().iterator()
            
            // The loop stops as soon as the estimate drops to the limit or below. Example: 150 MB
            // total with oldest entries of 30 MB and 40 MB removes only the 30 MB one, leaving 120
            // MB. Temp directories and files outside the map are never removed, so all entries can
            // be evicted and the total can still stay above the limit.
            while (iterator.hasNext() && newSize > MAX_CACHE_SIZE_MB * 1024 * 1024) {
                val avatarId = iterator.next()
                val avatarDir = File(cacheDir, avatarId)
                val dirSize = calculateDirSize(avatarDir)
                deleteCacheEntry(avatarId)
                newSize -= dirSize
            }
            
            SPLogger.i(TAG, "Cache cleaned up on init, new size: ${newSize / 1024 / 1024}MB")
        }
    }

    /**
     *  Derive a avatar from local assets.
     *  The last part of the path is used as fallback id.
     *  @param assetPath For example, derive("avatars/sample") derives the avatar stored in "avatars/sample".
     */
    fun derive(assetPath: String): Avatar {
        // derive reads synchronously from the APK assets and touches neither the disk cache nor
        // the network.
        check(::context.isInitialized) {
            "AvatarManager not initialized. Call initialize(context) first."
        }
        // Generate memory cache key for local asset
        val memoryCacheKey = "asset:${assetPath}"
        
        // Check if already in memory cache
        memoryCache[memoryCacheKey]?.get()?.let { return it }
        
        // Asset avatars are cached in memory under "asset:<path>", so they never share a key with
        // network ids used by load and retrieve.
        val assets = context.assets
        val loadFromAsset: (String) -> String = { fileName -> "$assetPath/$fileName" }

        val metaPath = loadFromAsset(META_FILE_NAME)
        val metaJson = assets.tryOpen(metaPath)?.use { 
            String(it.readBytes(), Charsets.UTF_8) 
        } ?: throw AssetMissingException(metaPath, "Avatar metadata")

        // Derive avatar ID from directory name when no explicit ID is provided
        val dirId = assetPath.substringAfterLast('/').ifEmpty { assetPath }
        // dirId is the last path segment, e.g. "avatars/sample" gives "sample". A path ending in
        // '/' has an empty tail, so the whole path is used. Any mapping failure becomes
        // IncompatibleAvatarAsset, with the original exception as its cause.
        val meta = try {
            AvatarAssetMapper.fromJson(metaJson, dirId)
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to derive avatar from $assetPath — incompatible asset format/version: ${e.message}")
            throw AvatarKitException(AvatarError.IncompatibleAvatarAsset).apply { initCause(e) }
        }
        val id = meta.characterId

        SPLogger.i(TAG, "Deriving avatar from asset path: $assetPath for ID: $id")

        SPLogger.d(TAG, "Loading character data from assets...")
        val shapePath = loadFromAsset(SHAPE_FILE_NAME)
        val gsPlyGzPath = loadFromAsset(GS_COMPRESSED_FILE_NAME)
        // This probe opens and closes sd.ply.gz only to test that it exists. The compressed points
        // file is preferred, and sd.ply is used only when it is absent.
        val gsPointsPath = if (assets.tryOpen(gsPlyGzPath)?.use { true } == true) gsPlyGzPath else loadFromAsset(GS_STANDARD_FILE_NAME)
        val shapeData = (assets.tryOpen(shapePath)
            ?: throw AssetMissingException(shapePath, "Shape file")).use { it.readBytes() }
        val gsPointsData = (assets.tryOpen(gsPointsPath)
            ?: throw AssetMissingException(gsPointsPath, "GS points file")).use { it.readBytes() }
        val characterData = AvatarCharacterData(shapeData, gsPointsData, meta.compatibilityFlags)
        // Unsupported compatibility flags fail here, before any animation data is read.
        checkRenderable(characterData.compatibilityFlags)

        SPLogger.d(TAG, "Loading animation data from assets...")
        val idlePath = loadFromAsset(IDLE_FILE_NAME)
        val animationData = (assets.tryOpen(idlePath)
            ?: throw AssetMissingException(idlePath, "Animation file")).use { it.readBytes() }

        // Load all available animation states from assets
        val animationDataMap = mutableMapOf<AnimationType, ByteArray>()
        val allStates = AnimationType.values()
        for (state in allStates) {
            val path = loadFromAsset(state.fileName)
            // Extra animation states are optional: a state whose file is missing is left out of
            // the map rather than failing the derive.
            val data = assets.tryOpen(path)?.use { it.readBytes() }
            if (data != null) {
                animationDataMap[state] = data
                SPLogger.d(TAG, "Loaded ${state.name} animation: ${data.size} bytes")
            }
        }

        val avatar = Avatar(id, false, meta, characterData, animationData, animationDataMap)

        // Cache the derived avatar using custom method
        memoryCache[memoryCacheKey] = WeakReference(avatar)
        SPLogger.i(TAG, "Avatar derived successfully: $id")
        return avatar
    }

    /**
     * Synchronously retrieve a previously loaded avatar from caches.
     * @return the avatar instance if found, otherwise null.
     */
    fun retrieve(id: String): Avatar? {
        // Check in-memory cache first
        memoryCache[id]?.get()?.let { return it }

        // Check disk cache
        val cacheDir = File(cacheDir, id)
        // Unlike load, this never touches the network and does not check that initialize ran. A
        // metadata.json that cannot be decoded throws here instead of returning null.
        val metaFile = File(cacheDir, META_FILE_NAME)
        if (metaFile.exists()) {
            val characterMeta =
                localMetaJsonDecoder.decodeFromString<CharacterMeta>(metaFile.readText())
            return tryLoadAvatarFromCache(id, cacheDir, characterMeta)
        }
        return null
    }

    /**
     * Fetch the latest avatar meta data from the server and download resource files to local storage,
     * also construct the Avatar object.
     *
     * ##### Version control and comparison logic
     * Compare the version between local metadata.json file and remote metadata.json file.
     *
     * - If versions differ, download the latest resource files
     * - If versions are the same but remote metadata.json differs from
     *   local metadata.json, only update metadata.json file without downloading resources
     * - If all matches, directly load local resources
     *
     * ##### Deduplication and resource reuse
     *
     * AvatarManager uses a two-level caching architecture (in-memory caching + disk caching)
     * to ensure each avatar resource is downloaded/loaded only once.
     *
     * @param id The id of the avatar to load.
     * @param onProgress Loading progress callback
     * @return A avatar instance
     * @throws Exception thrown if failed to load the avatar
     */
    suspend fun load(
        id: String,
        useCompressedModel: Boolean = false,
        onProgress: ((LoadProgress) -> Unit)? = null
    ): Avatar {
        check(::context.isInitialized) {
            "AvatarManager not initialized. Call initialize(context) first."
        }

        val mainProgress = mainThreadProgressCallback(onProgress)
        // Remote metadata is fetched before any cache lookup, so load needs the network even for
        // an avatar held in memory. A failed fetch throws before the memory cache is consulted.
        val (remoteMeta, metaTraceId) = fetchCharacterMeta(id = id)

        val requestedModelType = if (useCompressedModel) "compressed" else "standard"

        // Fast path: Try memory cache without using downloadTaskMutex
        memoryCache[id]?.get()?.let { avatar ->
            SPLogger.i(TAG, "Avatar $id found in memory cache")
            if (avatar.meta.updatedAt == remoteMeta.updatedAt) {
                // A null cached model type means "standard", so entries without the field match
                // non-compressed requests.
                val currentModelType = avatar.meta._cachedModelType ?: "standard"
                if (currentModelType == requestedModelType) {
                    // _cachedModelType is excluded from the comparison, so only real metadata
                    // changes trigger the in-memory update and the metadata.json rewrite.
                    if (avatar.meta.copy(_cachedModelType = null) != remoteMeta.copy(_cachedModelType = null)) {
                        val updatedMeta = remoteMeta.copy(_cachedModelType = requestedModelType)
                        avatar.updateMeta(updatedMeta)
                        SPLogger.i(TAG, "Avatar $id meta updated in memory cache")

                        diskCacheMutex.withLock {
                            val cacheDir = File(cacheDir, id)
                            val metaFile = File(cacheDir, META_FILE_NAME)
                            metaFile.writeText(
                                Json.encodeToString<CharacterMeta>(
                                    updatedMeta
                                )
                            )
                        }
                    }
                    mainProgress?.invoke(LoadProgress.Completed)
                    return avatar
                } else {
                    // Dropping the entry does not invalidate the Avatar already handed out;
                    // callers holding it keep using the old data.
                    memoryCache.remove(id)
                    SPLogger.i(
                        TAG,
                        "Avatar $id model type changed ($currentModelType -> $requestedModelType), reloading"
                    )
                }
            } else {
                // If the version does not match, remove it from the memory cache
                memoryCache.remove(id)
                SPLogger.i(
                    TAG,
                    "Avatar $id version changed (${avatar.meta.updatedAt} -> ${remoteMeta.updatedAt}), reloading"
                )
            }
        }

        // Share a single load task per avatar
        return coroutineScope {
            // A caller that joins an existing task gets whatever that task loads, including its
            // remoteMeta and model type, and only the first caller's onProgress is invoked. The
            // async runs in the first caller's scope, so cancelling that caller cancels the shared
            // task for every awaiter.
            val task = downloadTaskMutex.withLock {
                downloadTaskCache.getOrPut(id) {
                    async {
                        doLoad(id, mainProgress, remoteMeta, useCompressedModel, metaTraceId)
                    }
                }
            }
            task.await()
        }
    }

    /**
     * Internal actual download and load method
     */
    internal suspend fun doLoad(
        avatarId: String,
        onProgress: (suspend (LoadProgress) -> Unit)?,
        remoteMeta: CharacterMeta,
        useCompressedModel: Boolean = false,
        metaTraceId: String
    ):
            Avatar {
        try {
            SPLogger.i(TAG, "Loading avatar: $avatarId")
            onProgress?.invoke(LoadProgress.Downloading(0.0f))

            val startTime = System.currentTimeMillis()

            val cacheDir = File(cacheDir, avatarId)
            val metaFile = File(cacheDir, META_FILE_NAME)
            val fetchMetaDuration = System.currentTimeMillis() - startTime
            SPLogger.track(
                LogLevel.ALL,
                "fetch_avatar_metadata_latency",
                "avatar_id" to avatarId,
                "duration" to "$fetchMetaDuration",
                "trace_id" to metaTraceId,
            )
            // The metadata fetch counts as the first of n + 1 steps. Example: with 4 resources
            // this reports 1/5 = 0.2.
            onProgress?.invoke(
                LoadProgress.Downloading(1.0f / (1 + collectResources(remoteMeta, useCompressedModel).size))
            )
            var needDownload = false
            val requestedModelType = if (useCompressedModel) "compressed" else "standard"
            diskCacheMutex.withLock {
                if (metaFile.exists()) {
                    val localMetaJson = metaFile.readText()
                    val localMeta =
                        localMetaJsonDecoder.decodeFromString<CharacterMeta>(localMetaJson)
                    val currentModelType = localMeta._cachedModelType ?: "standard"
                    // A changed updatedAt or a different model type forces a full re-download. The
                    // rest of the metadata is not compared here.
                    if (localMeta.updatedAt != remoteMeta.updatedAt ||
                        currentModelType != requestedModelType
                    ) {
                        // Local meta.json is inconsistent with remote meta.json
                        SPLogger.i(
                            TAG,
                            "Avatar $avatarId needs update (local: ${localMeta.updatedAt}, remote: ${remoteMeta.updatedAt}, cachedModel: $currentModelType, requested: $requestedModelType)"
                        )
                        needDownload = true
                    } else {
                        // Local meta.json is the same as remote meta.json, avoid downloading files, update local meta.json instead
                        if (remoteMeta != localMeta) {
                            val updatedMeta = remoteMeta.copy(_cachedModelType = requestedModelType)
                            File(cacheDir, META_FILE_NAME).writeText(
                                Json.encodeToString<CharacterMeta>(
                                    updatedMeta
                                )
                            )
                            SPLogger.i(TAG, "Avatar $avatarId is up to date, update meta data only.")
                        } else {
                            SPLogger.i(TAG, "Avatar $avatarId is up to date")
                        }
                    }
                } else {
                    SPLogger.i(TAG, "Avatar $avatarId not found in disk cache")
                    needDownload = true
                }
            }

            // isFromCache passed to loadAvatarFromCache is true only when this branch skipped the
            // download.
            if (needDownload) {
                // Download resource files to disk
                downloadAvatar(avatarId, remoteMeta, cacheDir, onProgress, useCompressedModel)
            } else {
                // update disk LRU cache access
                updateDiskLruAccess(avatarId)
            }

            // create Avatar instance
            val avatar = loadAvatarFromCache(
                avatarId, cacheDir, remoteMeta.copy(_cachedModelType = requestedModelType), !needDownload
            )
            SPLogger.i(TAG, "Avatar $avatarId loaded successfully")
            val endTime = System.currentTimeMillis()
            SPLogger.track(
                LogLevel.ALL,
                "fetch_avatar_latency",
                "resolution" to "default",
                "avatar_id" to avatarId,
                "duration" to "${endTime - startTime}",
                "use_compressed_model" to "$useCompressedModel"
            )
            onProgress?.invoke(LoadProgress.Completed)
            return avatar
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to load avatar: $avatarId", e)
            onProgress?.invoke(LoadProgress.Failed(e))
            throw e
        } finally {
            // This runs on success, failure and cancellation, so the next load for this id always
            // starts a fresh task.
            downloadTaskCache.remove(avatarId)
        }
    }

    /**
     * Fetch the latest character metadata from the server.
     */
    private suspend fun fetchCharacterMeta(id: String): Pair<CharacterMeta,
       String> {
        return withContext(Dispatchers.IO) {
            val jsonString = AvatarNetwork.fetchJson(
                context = context,
                urlPath = ("/download/" + id + "/" + META_FILE_NAME)
            ) ?: throw Exception("Failed to fetch avatar meta")
            val remoteMeta = localMetaJsonDecoder.decodeFromString<CharacterMeta>(
                jsonString,
            )
            // A missing traceId is reported as an empty string.
            return@withContext Pair(remoteMeta, remoteMeta.traceId ?: "")
        }
    }

    /**
     * Download avatar resources into the cache directory
     */
    private suspend fun downloadAvatar(
        avatarId: String,
        meta: CharacterMeta,
        targetDir: File,
        onProgress: (suspend (LoadProgress) -> Unit)?,
        useCompressedModel: Boolean = false
    ) {
        SPLogger.i(TAG, "Downloading avatar: $avatarId")

        // Create temporary directory for download
        val tempDir = File(cacheDir, "${avatarId}_temp")
        // A leftover temp directory from an earlier failed or cancelled attempt is cleared first,
        // so stale files never mix into the new download.
        diskCacheMutex.withLock {
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
        }

        try {
            // Save meta.json with the requested model type
            val metaFile = File(tempDir, META_FILE_NAME)
            val requestedModelType = if (useCompressedModel) "compressed" else "standard"
            val updatedMetaForSave = meta.copy(_cachedModelType = requestedModelType)
            // metadata.json is written first, but the directory only appears under its real name
            // after every file has arrived. Restore treats metadata.json as the mark of a complete
            // entry.
            metaFile.writeText(Json.encodeToString<CharacterMeta>(updatedMetaForSave))

            val downloadTasks = mutableListOf<Deferred<Unit>>()

            // Collect all resources to download
            val resources = collectResources(meta, useCompressedModel)
            SPLogger.i(TAG, "Total files to download: ${resources.size}")

            var startDownloadAssets = System.currentTimeMillis()

            // Download these resources one scope at a time
            val downloadedCount = AtomicInteger(0)
            // Each resource gets its own coroutineScope, which does not return until its child
            // finishes, so files download one at a time and awaitAll finds them already complete.
            resources.forEach { (relativePath, remoteUrl) ->
                coroutineScope {
                    val downloadTask = async {
                        downloadFile(remoteUrl, File(tempDir, relativePath))
                        val finished = downloadedCount.incrementAndGet()
                        // Example with 4 resources: the reports are 2/5, 3/5, 4/5, then 5/5 = 1.0
                        // after the last file.
                        onProgress?.invoke(
                            LoadProgress.Downloading((finished + 1).toFloat() / (resources.size + 1))
                        )
                    }
                    downloadTasks.add(downloadTask)
                }
            }

            // 等待所有下载完成
            downloadTasks.awaitAll()

            var downloadDuration = System.currentTimeMillis() - startDownloadAssets
            SPLogger.track(
                LogLevel.ALL,
                "download_avatar_assets_latency",
                "resolution" to "default",
                "avatar_id" to avatarId,
                "duration" to "$downloadDuration",
                "use_compressed_model" to "$useCompressedModel"
            )

            // rename and move to target directory
            diskCacheMutex.withLock {
                // The existing entry is removed before the rename, because rename cannot replace a
                // directory that has contents.
                if (targetDir.exists()) {
                    targetDir.deleteRecursively()
                }
                tempDir.renameTo(targetDir)
            }

            // The new entry is touched before cleanup, so it is the last candidate for eviction.
            // It is only removed if every older entry is gone and the total is still above the
            // limit.
            updateDiskLruAccess(avatarId)
            cleanupOldCaches()

            SPLogger.i(TAG, "Avatar $avatarId downloaded successfully")
        } catch (e: CancellationException) {
            diskCacheMutex.withLock {
                tempDir.deleteRecursively()
            }
            SPLogger.i(TAG, "Download avatar $avatarId assets cancelled")
            SPLogger.track(LogLevel.ALL, "download_avatar_assets_cancelled", "avatar_id" to avatarId)
            throw e
        } catch (e: Exception) {
            diskCacheMutex.withLock {
                tempDir.deleteRecursively()
            }
            SPLogger.track(
                LogLevel.ERROR,
                "download_avatar_assets_failed",
                "avatar_id" to avatarId,
                "description" to e.toString()
            )
            throw e
        }
    }

    /**
     * Collect list of resources to download
     */
    private fun collectResources(
        meta: CharacterMeta,
        useCompressedModel: Boolean = false
    ): MutableList<Pair<String, String>> {
        val resources = mutableListOf<Pair<String, String>>()

        // Camera
        meta.camera?.resource?.remote?.let { remoteUrl ->
            resources.add(CAMERA_FILE_NAME to remoteUrl)
        }

        // Shape model
        resources.add(SHAPE_FILE_NAME to meta.models.shape.resource.remote)

        // The compressed file is used only when the metadata offers xrResource. Otherwise the
        // standard URL is saved as sd.ply, so the file name always matches its content.
        val gsStandardUrl = if (useCompressedModel) {
            meta.models.gsStandard.xrResource?.remote ?: meta.models.gsStandard.resource.remote
        } else {
            meta.models.gsStandard.resource.remote
        }
        val gsStandardFileName = if (useCompressedModel && meta.models.gsStandard.xrResource != null) {
            GS_COMPRESSED_FILE_NAME
        } else {
            GS_STANDARD_FILE_NAME
        }
        resources.add(gsStandardFileName to gsStandardUrl)

        // Animation
        resources.add(IDLE_FILE_NAME to meta.animations.frameIdle.resource.remote)
        meta.animations.frameMono?.resource?.remote?.let { remoteUrl ->
            resources.add(MONO_FILE_NAME to remoteUrl)
        }

        return resources
    }

    /**
     * Download single file
     */
    internal suspend fun downloadFile(
        fileUrl: String,
        targetFileSync: File
    ) {
        withContext(Dispatchers.IO) {
            // For 4xx and 5xx responses HttpURLConnection throws from inputStream, so an error
            // body is never saved. A partial file stays in the temp directory, which the caller
            // deletes.
            val connection = URL(fileUrl).openConnection() as HttpURLConnection
            try {
                connection.inputStream.use { input ->
                    targetFileSync.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }


    /**
     * Attempt to load an avatar from local cache safely.
     */
    private fun tryLoadAvatarFromCache(
        avatarId: String,
        cacheDir: File,
        characterMeta: CharacterMeta
    ): Avatar? {
        return try {
            loadAvatarFromCache(avatarId, cacheDir, characterMeta, true)
        } catch (e: AvatarKitException) {
            // Incompatible assets are rethrown so callers can tell an unusable avatar apart from a
            // cache miss. Any other failure is treated as a miss.
            if (e.error == AvatarError.IncompatibleAvatarAsset) throw e
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun checkRenderable(flags: List<String>) {
        if (!AvatarCore.canRenderFlags(flags)) {
            SPLogger.e(TAG, "Avatar incompatible: unsupported compatibility_flags=$flags")
            throw AvatarKitException(AvatarError.IncompatibleAvatarAsset)
        }
    }

    /**
     * Load Avatar from local cache
     */
    private fun loadAvatarFromCache(
        avatarId: String,
        cacheDir: File,
        meta: CharacterMeta,
        isFromCache: Boolean
    ): Avatar {
        SPLogger.i(TAG, "Loading avatar from cache: $avatarId")

        // Load shape and gs points
        SPLogger.d(TAG, "Loading character data from cache...")
        val shapePath = File(cacheDir, SHAPE_FILE_NAME)
        val gsPlyGzPath = File(cacheDir, GS_COMPRESSED_FILE_NAME)
        val gsPlyPath = File(cacheDir, GS_STANDARD_FILE_NAME)
        // The compressed points file wins when present. A fresh download writes only one of the
        // two files.
        val gsPointsPath = if (gsPlyGzPath.exists()) gsPlyGzPath else gsPlyPath
        if (!shapePath.exists()) {
            throw AssetMissingException(shapePath.absolutePath, "Shape file")
        }
        if (!gsPointsPath.exists()) {
            throw AssetMissingException(gsPointsPath.absolutePath, "GS points file")
        }
        val characterData = AvatarCharacterData(
            shapeData = shapePath.readBytes(),
            gsPointsData = gsPointsPath.readBytes(),
            compatibilityFlags = meta.compatibilityFlags
        )
        checkRenderable(characterData.compatibilityFlags)

        // Load idle animation (default animation)
        SPLogger.d(TAG, "Loading animation data from cache...")
        val animationPath = File(cacheDir, IDLE_FILE_NAME)
        if (!animationPath.exists()) {
            throw AssetMissingException(animationPath.absolutePath, "Animation file")
        }
        val animationData = animationPath.readBytes()

        // Load all available animation states from cache
        val animationDataMap = mutableMapOf<AnimationType, ByteArray>()
        val allStates = AnimationType.values()
        for (state in allStates) {
            val filePath = File(cacheDir, state.fileName)
            if (filePath.exists()) {
                animationDataMap[state] = filePath.readBytes()
                SPLogger.d(
                    TAG,
                    "Loaded ${state.name} animation from cache: ${filePath.length()} bytes"
                )
            }
        }

        val avatar = Avatar(
            avatarId, isFromCache, meta, characterData, animationData, animationDataMap
        )

        // Add to in-memory cache
        memoryCache[avatarId] = WeakReference(avatar)
        
        val cacheSize = memoryCache.values.count { it.get() != null }
        SPLogger.i(
            TAG,
            "Avatar $avatarId added to memory cache. Current size: $cacheSize"
        )

        SPLogger.i(TAG, "Avatar created successfully: $avatarId")
        return avatar
    }

    /**
     * Update disk LRU cache access time
     */
    private suspend fun updateDiskLruAccess(avatarId: String) {
        diskCacheMutex.withLock {
            val now = System.currentTimeMillis()
            // Writing to an access-ordered map moves the key to the most recently used end.
            diskLruCache[avatarId] = now
            
            // Also update directory's last modified time as backup
            try {
                val cacheDir = File(cacheDir, avatarId)
                if (cacheDir.exists()) {
                    // The directory timestamp is the only LRU data that survives a restart,
                    // because restore sorts by lastModified.
                    cacheDir.setLastModified(now)
                }
            } catch (e: Exception) {
                SPLogger.w(TAG, "Failed to update directory timestamp for $avatarId", e)
            }
        }
    }

    /**
     * Cleanup old disk caches when size exceeds limit
     * Keep the most recently used cache, cleanup older first.
     */
    private suspend fun cleanupOldCaches() {
        // The whole cache tree is walked under the mutex, so other disk operations wait for the
        // scan to finish.
        diskCacheMutex.withLock {
            val totalSize = calculateCacheSize()
            if (totalSize > MAX_CACHE_SIZE_MB * 1024 * 1024) {
                SPLogger.i(
                    TAG,
                    "Cache size exceeded (${totalSize / 1024 / 1024}MB), cleaning up..."
                )

                // Remove oldest entries (least recently used)
                var newSize = totalSize
                // Iterate over a snapshot, deleteCacheEntry removes the key from diskLruCache
                val iterator = diskLruCache.keys.toList().iterator()
                
                while (iterator.hasNext() && newSize > MAX_CACHE_SIZE_MB * 1024 * 1024) {
                    val avatarId = iterator.next()
                    val avatarDir = File(cacheDir, avatarId)
                    val dirSize = calculateDirSize(avatarDir)
                    deleteCacheEntry(avatarId)
                    newSize -= dirSize
                }

                SPLogger.i(
                    TAG,
                    "Cache cleaned up, new size: ${newSize / 1024 / 1024}MB"
                )
            }
        }
    }

    /**
     * A missing directory counts as 0 bytes.
     */
    private fun calculateDirSize(dir: File): Long {
        return dir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * Callers must hold diskCacheMutex, except during initialize. The memory cache is not touched,
     * so retrieve may still return the avatar afterwards.
     */
    private fun deleteCacheEntry(avatarId: String) {
        val avatarDir = File(cacheDir, avatarId)
        if (avatarDir.exists()) {
            avatarDir.deleteRecursively()
            SPLogger.d(TAG, "Deleted cache entry: $avatarId")
        }
        diskLruCache.remove(avatarId)
    }

    private fun calculateCacheSize(): Long {
        return cacheDir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * Clear all cached data
     */
    suspend fun clearCache() {
        // Temp directories of in-flight downloads are deleted too. memoryCache and running tasks
        // are left as they are.
        diskCacheMutex.withLock {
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
        // Sizes are whole MB rounded down, e.g. 1,572,864 bytes gives 1.
        return diskCacheMutex.withLock {
            CacheStats(
                totalEntries = diskLruCache.size,
                totalSizeMB = (calculateCacheSize()) / 1024 / 1024,
                maxSizeMB = MAX_CACHE_SIZE_MB
            )
        }
    }

    data class CacheStats(
        val totalEntries: Int,
        val totalSizeMB: Long,
        val maxSizeMB: Long
    )

    /**
     * Clear cache for a single avatar
     */
    suspend fun clear(id: String) {
        diskCacheMutex.withLock {
            deleteCacheEntry(id)
            SPLogger.i(TAG, "Cleared cache for avatar: $id")
        }
    }

    /**
     * Clear all caches
     */
    suspend fun clearAll() {
        diskCacheMutex.withLock {
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            diskLruCache.clear()
            SPLogger.i(TAG, "All cache cleared")
        }
    }

    /**
     * Get cache size for a single avatar
     */
    suspend fun getCacheSize(id: String): Long {
        return diskCacheMutex.withLock {
            val cacheDir = File(cacheDir, id)
            if (cacheDir.exists() && cacheDir.isDirectory) {
                calculateDirSize(cacheDir)
            } else {
                0L
            }
        }
    }

    /**
     * Get total cache size across all avatars
     */
    suspend fun getAllCacheSize(): Long {
        return diskCacheMutex.withLock {
            calculateCacheSize()
        }
    }

    /**
     * Cancel downloading to avoid data races from multiple threads downloading simultaneously, which may corrupt files.
     * By default, data will not be downloaded multiple times.
     */
    fun cancelLoading(id: String) {
        // Cancelling makes every awaiter of this task throw CancellationException. doLoad's
        // finally removes the entry again, which does nothing here.
        val task = downloadTaskCache.remove(id)
        task?.cancel(cause = CancellationException("Canceled by user."))
    }

    /**
     * Cancel all download tasks to avoid data races from multiple threads downloading simultaneously, which may corrupt files.
     * By default, data will not be downloaded multiple times.
     */
    fun cancelAllLoading() {
        // ConcurrentHashMap iterators are weakly consistent, so removing keys during this loop
        // does not throw.
        for (key in downloadTaskCache.keys) {
            cancelLoading(key)
        }
    }
    
    /**
     * Check the memory cache reference queue and drop the references of recycled avatars from the reference set
     */
    private fun checkReferenceQueue() {
        // This is drained only when an avatar is put into the memory cache, so released references
        // stay in referenceSet until then.
        var ref: java.lang.ref.Reference<out Avatar>?
        while (referenceQueue.poll().also { ref = it } != null) {
            when (val reference = ref) {
                is AvatarReference -> {
                    referenceSet.remove(reference)
                    SPLogger.i(TAG, "Avatar ${reference.id} released from reference queue")
                }
                else -> {
                    SPLogger.w(TAG, "Got a ref from reference queue that is not an AvatarReference, $reference")
                }
            }
        }
    }

    /**
     * Wrap the progress callback so that it is invoked on the main thread
     */
    private fun mainThreadProgressCallback(
        onProgress: ((LoadProgress) -> Unit)?
    ): (suspend (LoadProgress) -> Unit)? {
        if (onProgress == null) {
            return null
        }
        // Each update suspends the loading coroutine until the callback has run on the main
        // thread.
        return { progress: LoadProgress ->
            withContext(Dispatchers.Main) {
                onProgress(progress)
            }
        }
    }

    /**
     * A network load reports Downloading(0), then Downloading(1/(n+1)), then one update per file,
     * and ends with Completed or Failed. A memory-cache hit reports only Completed.
     */
    sealed class LoadProgress {
        data class Downloading(val progress: Float) : LoadProgress()
        object Completed : LoadProgress()
        data class Failed(val error: Throwable) : LoadProgress()
    }
}
