/*
 * Loads avatars from three sources and caches them at two levels. derive reads a bundled asset
 * folder. retrieve reads a previously downloaded folder under the disk cache. load fetches remote
 * metadata, decides whether the disk copy is stale, downloads into a temporary folder, swaps it
 * in, and builds the Avatar through loadAvatarFromCache. Built avatars go into a memory map of
 * weak references, while downloaded folders are tracked in an access-ordered map and evicted once
 * the folder total passes 128 MB. initialize must run before any other call, and diskCacheMutex
 * serializes folder changes and LRU updates across coroutines.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AnimationType
import ai.vallavex.avatarkit.Avatar
import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.avatar.AvatarCharacterData
import ai.vallavex.avatarkit.network.HttpClientProvider
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.InputStream
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Attempts to open an asset and returns null instead of throwing
 * when the asset cannot be opened.
 */
private fun AssetManager.tryOpen(path: String): InputStream? =
    try {
        // Any exception from open, including a missing path, becomes null; a returned stream must
        // be closed by the caller.
        open(path)
    } catch (e: Exception) {
        null
    }

@SuppressLint("StaticFieldLeak")
object AvatarManager {
    private const val TAG = "Manager"

    /**
     * These names fix the layout of each avatar folder, both in bundled assets and under the disk
     * cache; collectResources downloads under them and loadAvatarFromCache reads them back.
     */
    private const val META_FILE_NAME = "metadata.json"
    private const val CAMERA_FILE_NAME = "camera.json"
    private const val IDLE_FILE_NAME = "idle.pb"
    private const val MONO_FILE_NAME = "mono.pb"
    private const val SHAPE_FILE_NAME = "shape.pb"
    private const val GS_STANDARD_FILE_NAME = "sd.ply"
    /**
     * When both GS files exist, the readers prefer this compressed one over sd.ply.
     */
    private const val GS_COMPRESSED_FILE_NAME = "sd.ply.gz"
    private const val GS_HIGH_FILE_NAME = "hd.ply"
    private const val GS_ULTRA_FILE_NAME = "uhd.ply"

    private const val MAX_CACHE_SIZE_MB = 128L
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes; both cleanup passes evict until the measured total is
     * at or below this.
     */
    private const val MAX_CACHE_SIZE_BYTES = MAX_CACHE_SIZE_MB * 1024 * 1024

    /**
     * Used for every read of a local metadata.json, while the writes in this object go through
     * Json.Default.
     */
    private val localMetaJsonDecoder = HttpClientProvider.defaultJsonConfig
    /**
     * Holds the application context set by initialize; null means not initialized, which derive
     * and load check before doing any work.
     */
    private var context: Context? = null
    /**
     * Accessing this before initialize throws UninitializedPropertyAccessException, and retrieve
     * and the cache methods do not check first.
     */
    private lateinit var cacheDir: File

    /**
     * Access-ordered because the third argument is true: every get or put moves a key to the end,
     * so iteration starts at the least recently used id. Eviction uses only this order, not the
     * stored timestamps. LinkedHashMap is not thread-safe, so after initialize it is changed only
     * under diskCacheMutex.
     */
    private val diskLruCache = LinkedHashMap<String, Long>(16, 0.75f, true)
    private val diskCacheMutex = Mutex()

    /**
     * Holds one Deferred per id, shared by concurrent load calls; doLoad removes the entry in its
     * finally block, and cancelLoading removes and cancels it.
     */
    internal val downloadTaskCache = ConcurrentHashMap<String, Deferred<Avatar>>()
    internal val downloadTaskMutex = Mutex()

    /**
     * The garbage collector enqueues phantom references to cached avatars here once an avatar is
     * unreachable; checkReferenceQueue drains the queue.
     */
    private val referenceQueue = ReferenceQueue<Avatar>()
    /**
     * Keeps the AvatarReference objects strongly reachable, because a phantom reference that is
     * itself collected is never enqueued.
     */
    private val referenceSet = ConcurrentHashMap<AvatarReference, Boolean>()
    private val memoryCache = object : ConcurrentHashMap<String, WeakReference<Avatar>>() {
        // Every put first drains released references, then registers a phantom reference for the
        // new avatar so its release is logged on a later put. The WeakReference entries stay in
        // the map after release, and lookups cope by checking get() for null.
        override fun put(key: String, value: WeakReference<Avatar>): WeakReference<Avatar>? {
            checkReferenceQueue()
            val strongRef = value.get()
            if (strongRef != null) {
                referenceSet[AvatarReference(strongRef, referenceQueue)] = true
            }
            SPLogger.i(TAG, "Avatar $key cached into memory")
            return super.put(key, value)
        }
    }

    /**
     * Reported through the load callback: Downloading carries a fraction between 0 and 1, and
     * Completed or Failed closes a load.
     */
    sealed class LoadProgress {
        data class Downloading(val progress: Float) : LoadProgress()
        object Completed : LoadProgress()
        data class Failed(val error: Throwable) : LoadProgress()
    }

    fun initialize(context: Context) {
        // Storing the application context instead of the caller's keeps any Activity out of this
        // singleton, which is what the StaticFieldLeak suppression covers.
        this.context = context.applicationContext
        // A leftover 'avatars' folder is deleted on every call; storage lives only in
        // 'avatars_v2'.
        val oldCacheDir = File(context.cacheDir, "avatars")
        if (oldCacheDir.exists()) {
            oldCacheDir.deleteRecursively()
        }
        this.cacheDir = File(context.cacheDir, "avatars_v2").apply {
            if (!exists()) mkdirs()
        }

        SPLogger.i(TAG, "AvatarManager initialized, cache dir: ${cacheDir.absolutePath}")

        // 从磁盘恢复 LRU 缓存状态
        restoreCacheStateFromDisk()
    }

    /**
     * 从本地磁盘恢复 LRU 缓存状态
     */
    private fun restoreCacheStateFromDisk() {
        try {
            // Folders ending in _temp are partial downloads from downloadAvatar; they are skipped
            // here, so they never enter the LRU map.
            val cachedDirs = cacheDir.listFiles { file ->
                file.isDirectory && !file.name.endsWith("_temp")
            } ?: emptyArray()

            SPLogger.i(TAG, "Found ${cachedDirs.size} cached avatars on disk")

            // Inserting in ascending lastModified order rebuilds the LRU order: the oldest folder
            // ends up first and is evicted first. updateDiskLruAccess stamps folder times so that
            // this order survives restarts.
            cachedDirs
                .sortedBy { it.lastModified() }
                .forEach { dir ->
                    val id = dir.name
                    val metaFile = File(dir, META_FILE_NAME)
                    // A folder without metadata.json cannot be loaded by retrieve or doLoad, so it
                    // is deleted rather than tracked.
                    if (metaFile.exists()) {
                        // 检查目录的修改时间
                        val lastAccessTime = dir.lastModified()
                        diskLruCache[id] = lastAccessTime
                        SPLogger.d(TAG, "Restored cache entry: $id (last modified: $lastAccessTime)")
                    } else {
                        SPLogger.w(TAG, "Invalid cache entry (no meta.json): $id, deleting...")
                        dir.deleteRecursively()
                    }
                }

            SPLogger.i(TAG, "Disk LRU cache restored: ${diskLruCache.size} entries")

            // 初始化时清理超出限额的缓存
            cleanupOldCachesOnInit()

        } catch (e: Exception) {
            // Failures are only logged, so initialize still completes with whatever entries were
            // restored before the error.
            SPLogger.e(TAG, "Failed to restore cache state from disk", e)
        }
    }

    /**
     * 初始化时清理超出缓存限额的旧缓存
     */
    private fun cleanupOldCachesOnInit() {
        // Runs without diskCacheMutex because it is reached only from initialize. It evicts from
        // the front of the access order until the total drops to the limit. Example: a 150 MB
        // total whose oldest folder is 30 MB removes only that folder, leaving 120 MB.
        val totalSize = calculateCacheSize()
        if (totalSize > MAX_CACHE_SIZE_BYTES) {
            SPLogger.i(TAG, "Cache size exceeded on init (${totalSize / 1024 / 1024}MB), cleaning up...")
            var currentSize = totalSize
            val iterator = diskLruCache.keys.iterator()
            while (iterator.hasNext() && currentSize > MAX_CACHE_SIZE_BYTES) {
                val id = iterator.next()
                val dir = File(cacheDir, id)
                val size = calculateDirSize(dir)
                // The key is removed through the iterator before deleteCacheEntry runs; removing
                // it from the map directly during iteration would break the iterator, and
                // deleteCacheEntry's own remove then finds nothing.
                iterator.remove()
                deleteCacheEntry(id)
                currentSize -= size
            }
            SPLogger.i(TAG, "Cache cleaned up on init, new size: ${currentSize / 1024 / 1024}MB")
        }
    }

    /**
     * Builds an Avatar from a bundled asset folder without touching the disk cache or the network.
     * Memory entries use 'asset:' plus the path as key, which keeps them apart from the plain ids
     * used by retrieve and load. Each missing required file throws AssetMissingException, and
     * metadata the mapper rejects becomes AvatarKitException with the mapper error as its cause.
     */
    fun derive(assetPath: String): Avatar {
        checkNotNull(context) { "AvatarManager not initialized. Call initialize(context) first." }

        val cacheKey = "asset:$assetPath"
        memoryCache[cacheKey]?.get()?.let {
            return it
        }
        val assetManager = context!!.assets

        val makeFullPath = { fileName: String -> "$assetPath/$fileName" }
        val metaPath = makeFullPath(META_FILE_NAME)
        val metaStr = tryOpen(assetManager, metaPath)?.use { stream ->
            String(stream.readBytes(), Charsets.UTF_8)
        } ?: throw AssetMissingException(metaPath, "Avatar metadata")
        // The last path segment is the fallback id: 'avatars/demo' gives 'demo', and a path with
        // no slash is used whole. A trailing slash yields an empty segment, so the full path is
        // kept.
        val fallbackId = assetPath.substringAfterLast('/').ifEmpty { assetPath }
        val meta = try {
            AvatarAssetMapper.fromJson(metaStr, fallbackId)
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to derive avatar from $assetPath — incompatible asset format/version: ${e.message}")
            throw AvatarKitException(AvatarError.IncompatibleAvatarAsset).apply { initCause(e) }
        }
        val id = meta.characterId
        SPLogger.i(TAG, "Deriving avatar from asset path: $assetPath for ID: $id")

        // Load character model data
        SPLogger.d(TAG, "Loading character data from assets...")
        val shapeAssetPath = makeFullPath(SHAPE_FILE_NAME)
        // The compressed file is probed by opening it and closing it straight away; it wins
        // whenever it exists, and otherwise sd.ply is required.
        val gs_suffix = if (tryOpen(assetManager, makeFullPath(GS_COMPRESSED_FILE_NAME))?.use { true } == true) {
            GS_COMPRESSED_FILE_NAME
        } else {
            GS_STANDARD_FILE_NAME
        }
        val gsPointsAssetPath = makeFullPath(gs_suffix)

        val characterData = AvatarCharacterData(
            shapeFile = tryOpen(assetManager, shapeAssetPath)?.use { it.readBytes() }
                ?: throw AssetMissingException(shapeAssetPath, "Shape file"),
            gsPointsFile = tryOpen(assetManager, gsPointsAssetPath)?.use { it.readBytes() }
                ?: throw AssetMissingException(gsPointsAssetPath, "GS points file")
        )

        // Load animation frame data (idle)
        SPLogger.d(TAG, "Loading animation data from assets...")
        val idleAnimationPath = makeFullPath(IDLE_FILE_NAME)
        val idleAnimationData =
            tryOpen(assetManager, idleAnimationPath)?.use { it.readBytes() }
                ?: throw AssetMissingException(idleAnimationPath, "Animation file")

        val animationFrameDataMap = mutableMapOf<AnimationType, ByteArray>()
        // Per-type animation files are optional: a type whose file is absent is left out of the
        // map instead of failing the load.
        AnimationType.values().forEach { type ->
            tryOpen(assetManager, makeFullPath(type.fileName))?.use { it.readBytes() }?.let {
                animationFrameDataMap[type] = it
                SPLogger.d(TAG, "Loaded ${type.name} animation: ${it.size} bytes")
            }
        }

        return Avatar(
            id = id,
            isFromCache = false,
            meta = meta,
            characterData = characterData,
            animationFrameData = idleAnimationData,
            animationFrameDataMap = animationFrameDataMap
        ).also {
            // Stored as a weak reference, so a repeat derive returns the same instance only while
            // something else still holds it.
            memoryCache[cacheKey] = WeakReference(it)
            SPLogger.i(TAG, "Avatar derived successfully: $id")
        }
    }

    /**
     * Reads only local state: memory first, then the downloaded folder, with no version check
     * against the server. A missing metadata.json returns null, a corrupt one throws from
     * decoding, and missing model or idle files return null through tryLoadAvatarFromCache.
     */
    fun retrieve(id: String): Avatar? {
        // 先检查内存缓存
        memoryCache[id]?.get()?.let {
            return it
        }

        val avatarDir = File(cacheDir, id)
        val metaFile = File(avatarDir, META_FILE_NAME)
        return if (!metaFile.exists()) {
            null
        } else {
            val meta = localMetaJsonDecoder.decodeFromString<CharacterMeta>(metaFile.readText())
            tryLoadAvatarFromCache(id, avatarDir, meta)
        }
    }

    /**
     * Always fetches remote metadata first, even on a memory hit, because a hit is trusted only
     * when updatedAt and the model type both match; a null _cachedModelType counts as standard.
     * Example: a cached standard avatar requested with useCompressedModel=true is dropped from
     * memory and reloaded. When the versions match but other meta fields differ, the avatar is
     * kept and its meta is rewritten in memory and on disk.
     */
    suspend fun load(
        id: String,
        useCompressedModel: Boolean = false,
        onProgress: ((LoadProgress) -> Unit)? = null
    ): Avatar {
        if (context == null) {
            throw IllegalStateException("AvatarManager not initialized. Call initialize(context) first.")
        }
        val progressCallback = onProgress.mainThreadProgressCallback()

        // 必须获取远端最新的 meta，用于判断是否需要更新
        val (remoteMeta, metaTraceId) = fetchCharacterMeta(id)

        // 构建当前请求的 useCompressedModel 对应的模型类型标识
        val requestedModelType = if (useCompressedModel) "compressed" else "standard"

        // 检查内存缓存：版本一致性 + 模型类型一致性
        memoryCache[id]?.get()?.let { cachedAvatar ->
            SPLogger.i(TAG, "Avatar $id found in memory cache")
            var cacheValid = false
            if (cachedAvatar.meta.updatedAt == remoteMeta.updatedAt) {
                val cachedModelType = cachedAvatar.meta._cachedModelType ?: "standard"
                if (cachedModelType == requestedModelType) {
                    if (cachedAvatar.meta.copy(_cachedModelType = null) != remoteMeta.copy(_cachedModelType = null)) {
                        cachedAvatar.updateMeta(remoteMeta.copy(_cachedModelType = requestedModelType))
                        SPLogger.i(TAG, "Avatar $id meta updated in memory cache")
                        // The rewrite runs under diskCacheMutex so it cannot interleave with a
                        // download swap or an eviction of the same folder.
                        diskCacheMutex.withLock {
                            val avatarDir = File(cacheDir, id)
                            val metaFile = File(avatarDir, META_FILE_NAME)
                            val jsonString = Json.Default.encodeToString(remoteMeta.copy(_cachedModelType = requestedModelType))
                            metaFile.writeText(jsonString)
                        }
                    }
                    cacheValid = true
                } else {
                    memoryCache.remove(id)
                    SPLogger.i(TAG, "Avatar $id model type changed ($cachedModelType -> $requestedModelType), reloading")
                }
            } else {
                memoryCache.remove(id)
                SPLogger.i(TAG, "Avatar $id version changed (${cachedAvatar.meta.updatedAt} -> ${remoteMeta.updatedAt}), reloading")
            }
            if (cacheValid) {
                progressCallback?.invoke(LoadProgress.Completed)
                return cachedAvatar
            }
        }

        // Under downloadTaskMutex the check and insert are atomic, so a second caller for the same
        // id awaits the first caller's Deferred instead of starting another doLoad; that second
        // caller's progress callback and model flag are then not used.
        val result = coroutineScope {
            // 同一 ID 的并发加载共用一个任务
            val task = downloadTaskMutex.withLock {
                downloadTaskCache.getOrPut(id) {
                    async { doLoad(id, progressCallback, remoteMeta, useCompressedModel, metaTraceId) }
                }
            }
            task.await()
        }
        return result
    }

    /**
     * Meant to run as the shared task created in load, because its finally block removes the task
     * entry for the id; any failure is reported as Failed and then rethrown.
     */
    internal suspend fun doLoad(
        id: String,
        onProgress: (suspend (LoadProgress) -> Unit)?,
        remoteMeta: CharacterMeta,
        useCompressedModel: Boolean = false,
        metaTraceId: String,
    ): Avatar {
        return try {
            SPLogger.i(TAG, "Loading avatar: $id")
            onProgress?.let { it(LoadProgress.Downloading(0f)) }

            val start = System.currentTimeMillis()

            val avatarDir = File(cacheDir, id)
            val metaFile = File(avatarDir, META_FILE_NAME)


            SPLogger.track(LogLevel.ALL,"fetch_avatar_metadata_latency",
                "avatar_id" to id,
                "duration" to (System.currentTimeMillis() - start).toString(),
                "trace_id" to metaTraceId)

            // The metadata step counts as one of n+1 progress units. Example: with 4 resources
            // this reports 1/5 = 0.2, and downloadAvatar then reports 0.4 through 1.0.
            onProgress?.invoke(LoadProgress.Downloading(1f / (1 + collectResources(remoteMeta, useCompressedModel).size)))

            // LRU 清理已在 downloadAvatar 中处理

            // 检查是否需要下载资源文件
            // 必须检查: 1) meta.updatedAt 变化 2) 模型类型变化（standard <-> compressed）
            val requestedModelType = if (useCompressedModel) "compressed" else "standard"
            // The read and the decision happen under the lock, so no swap or eviction can change
            // the folder midway. A download is needed when there is no local metadata, when
            // updatedAt differs, or when the stored model type differs from the request; otherwise
            // only a changed meta is rewritten.
            val needsDownload = diskCacheMutex.withLock {
                if (metaFile.exists()) {
                    val localMeta = localMetaJsonDecoder.decodeFromString<CharacterMeta>(metaFile.readText())
                    val cachedModelType = localMeta._cachedModelType ?: "standard"

                    val needsUpdate = localMeta.updatedAt != remoteMeta.updatedAt ||
                            cachedModelType != requestedModelType

                    if (needsUpdate) {
                        SPLogger.i(TAG, "Avatar $id needs update (local: ${localMeta.updatedAt}, remote: ${remoteMeta.updatedAt}, " +
                                "cachedModel: $cachedModelType, requested: $requestedModelType)")
                    } else if (remoteMeta != localMeta) {
                        val metaFile = File(avatarDir, META_FILE_NAME)
                        val jsonString = Json.encodeToString(remoteMeta.copy(_cachedModelType = requestedModelType))
                        metaFile.writeText(jsonString)
                        SPLogger.i(TAG, "Avatar $id is up to date, update meta data only.")
                    } else {
                        SPLogger.i(TAG, "Avatar $id is up to date")
                    }
                    needsUpdate
                } else {
                    SPLogger.i(TAG, "Avatar $id not found in disk cache")
                    true
                }
            }

            if (needsDownload) {
                downloadAvatar(id, remoteMeta, avatarDir,  onProgress, useCompressedModel)
            } else {
                // 使用已存在的缓存，更新LRU
                updateDiskLruAccess(id)
            }

            // isFromCache is true only when nothing was downloaded on this call; the meta passed
            // in is the remote one tagged with the requested type, not the one read from disk.
            val avatar = loadAvatarFromCache(id, avatarDir, remoteMeta.copy(_cachedModelType = requestedModelType), !needsDownload)

            SPLogger.i(TAG, "Avatar $id loaded successfully")

            SPLogger.track(LogLevel.ALL,"fetch_avatar_latency",
                "resolution" to "default",
                "avatar_id" to id,
                "duration" to (System.currentTimeMillis() - start).toString(),
                "use_compressed_model" to useCompressedModel.toString())
            onProgress?.invoke(LoadProgress.Completed)

            avatar
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to load avatar: $id", e)
            onProgress?.invoke(LoadProgress.Failed(e))
            throw e
        } finally {
            // Clearing the entry in every outcome lets the next load for this id start a fresh
            // task.
            downloadTaskCache.remove(id)
        }
    }

    /**
     * Returns the remote meta together with a trace id used in the latency event; the remote call
     * runs on the IO dispatcher.
     */
    private suspend fun fetchCharacterMeta(
        id: String
    ): Pair<CharacterMeta, String> = withContext(Dispatchers.IO) {
        fetchCharacterMetaRemote(id)
    }

    /**
     * Downloads into '<id>_temp' and replaces the live folder only after every file has succeeded,
     * so a failed or cancelled download leaves the previous copy in place. metadata.json is
     * written first, tagged with the requested model type, and doLoad and retrieve later read that
     * tag back.
     */
    private suspend fun downloadAvatar(
        id: String,
        meta: CharacterMeta,
        avatarDir: File,
        onProgress: (suspend (LoadProgress) -> Unit)?,
        useCompressedModel: Boolean = false
    ) {
        SPLogger.i(TAG, "Downloading avatar: $id")

        val tempDir = File(cacheDir, "${id}_temp")
        diskCacheMutex.withLock {
            if (tempDir.exists()) {
                // 清理旧的临时目录
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
        }

        try {
            // Save metadata with current model type
            val metaFile = File(tempDir, META_FILE_NAME)
            val metaWithModelType = meta.copy(
                _cachedModelType = if (useCompressedModel) "compressed" else "standard"
            )
            val metaJson = Json.Default.encodeToString(metaWithModelType)
            metaFile.writeText(metaJson)

            val resources = collectResources(meta, useCompressedModel)

            SPLogger.i(TAG, "Total files to download: ${resources.size}")

            // Download all files
            val startDownloadAssets = System.currentTimeMillis()
            val completedCount = AtomicInteger(0)

            // Each async sits inside its own coroutineScope, which returns only after that file
            // finishes, so the files download one after another.
            resources.map { resource ->
                coroutineScope {
                    async {
                        val (filename, url) = resource
                        downloadFile(url, File(tempDir, filename))
                        val completed = completedCount.incrementAndGet()
                        // Progress is (completed+1)/(n+1); with 3 files this reports 0.5, 0.75 and
                        // 1.0 after the first, second and third file.
                        onProgress?.invoke(LoadProgress.Downloading((completed + 1f) / (resources.size + 1)))
                    }
                }
            }.awaitAll()
            SPLogger.track(LogLevel.ALL,"download_avatar_assets_latency",
                "resolution" to "default",
                "avatar_id" to id,
                "duration" to (System.currentTimeMillis() - startDownloadAssets).toString(),
                "use_compressed_model" to useCompressedModel.toString())

            // Replace old cache with the downloaded one
            diskCacheMutex.withLock {
                // Delete and rename happen under the lock, so doLoad and eviction never see a
                // half-replaced folder.
                if (avatarDir.exists()) {
                    avatarDir.deleteRecursively()
                }
                tempDir.renameTo(avatarDir)
            }

            // 更新LRU缓存
            updateDiskLruAccess(id)

            // 下载完成后检查并清理超出LRU限额的缓存
            cleanupOldCaches()

            SPLogger.i(TAG, "Avatar $id downloaded successfully")
        } catch (e: CancellationException) {
            diskCacheMutex.withLock {
                tempDir.deleteRecursively()
            }
            SPLogger.i(TAG, "Download avatar $id assets cancelled")
            SPLogger.track(LogLevel.ALL,"download_avatar_assets_cancelled",
                "avatar_id" to id)
            throw e
        } catch (e: Exception) {
            diskCacheMutex.withLock {
                tempDir.deleteRecursively()
            }
            SPLogger.track(LogLevel.ERROR,"download_avatar_assets_failed",
                "avatar_id" to id,
                "description" to e.toString()
            )
            throw e
        }
    }

    /**
     * Builds (fileName, url) pairs for the folder layout: camera and mono only when present, and
     * shape, one GS file and idle always. The compressed name is used only when an xr resource
     * exists. Example: useCompressedModel=true with an xrResource gives sd.ply.gz from its remote
     * URL; without one it gives sd.ply from the standard URL.
     */
    private fun collectResources(
        meta: CharacterMeta,
        useCompressedModel: Boolean = false
    ): MutableList<Pair<String, String>> {
        val resources = mutableListOf<Pair<String, String>>()
        meta.camera?.resource?.remote?.let { resources.add(CAMERA_FILE_NAME to it) }
        resources.add(SHAPE_FILE_NAME to meta.models.shape.resource.remote)
        val gsUrl = if (useCompressedModel) {
            meta.models.gsStandard.xrResource?.remote ?: meta.models.gsStandard.resource.remote
        } else {
            meta.models.gsStandard.resource.remote
        }
        val gsFileName = if (useCompressedModel && meta.models.gsStandard.xrResource != null) {
            GS_COMPRESSED_FILE_NAME
        } else {
            GS_STANDARD_FILE_NAME
        }
        resources.add(gsFileName to gsUrl)
        resources.add(IDLE_FILE_NAME to meta.animations.frameIdle.resource.remote)
        meta.animations.frameMono?.resource?.remote?.let { resources.add(MONO_FILE_NAME to it) }
        return resources
    }

    /**
     * Moves the blocking transfer onto the IO dispatcher.
     */
    internal suspend fun downloadFile(url: String, targetFile: File) {
        withContext(Dispatchers.IO) {
            downloadFileRemote(url, targetFile)
        }
    }

    /**
     * Turns any failure while reading the files into null; only retrieve uses this.
     */
    private fun tryLoadAvatarFromCache(id: String, avatarDir: File, meta: CharacterMeta): Avatar? {
        return try {
            // 从缓存加载时，不应该触发资源更新检查
            loadAvatarFromCache(id, avatarDir, meta, true)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shared by doLoad and retrieve. Reads whole files into memory, prefers sd.ply.gz over sd.ply,
     * requires the shape, GS and idle files, and treats per-type animation files as optional.
     * Every Avatar built here replaces the memory entry for its id.
     */
    private fun loadAvatarFromCache(id: String, avatarDir: File, meta: CharacterMeta, isFromCache:Boolean): Avatar {
        SPLogger.i(TAG, "Loading avatar from cache: $id")

        // Load character model data
        SPLogger.d(TAG, "Loading character data from cache...")
        val shapeFile = File(avatarDir, SHAPE_FILE_NAME)
        val gsCompressedFile = File(avatarDir, GS_COMPRESSED_FILE_NAME)
        val gsPointsFile = if (gsCompressedFile.exists()) {
            gsCompressedFile
        } else {
            File(avatarDir, GS_STANDARD_FILE_NAME)  // 备用选项
        }

        if (!shapeFile.exists()){
            throw AssetMissingException(shapeFile.absolutePath, "Shape file")
        }
        if (!gsPointsFile.exists()) {
            throw AssetMissingException(gsPointsFile.absolutePath, "GS points file")
        }

        val characterData = AvatarCharacterData(
            shapeFile = shapeFile.readBytes(),
            gsPointsFile = gsPointsFile.readBytes()
        )

        // Load animation frame data (idle)
        SPLogger.d(TAG, "Loading animation data from cache...")
        val animationFile = File(avatarDir, IDLE_FILE_NAME)
        if (!animationFile.exists()) {
            throw AssetMissingException(animationFile.absolutePath, "Animation file")
        }

        val animationFrameData = animationFile.readBytes()
        val animationFrameDataMap = mutableMapOf<AnimationType, ByteArray>()
        AnimationType.values().forEach { type ->
            val file = File(avatarDir, type.fileName)
            if (file.exists()) {
                val bytes = file.readBytes()
                animationFrameDataMap[type] = bytes
                SPLogger.d(TAG, "Loaded ${type.name} animation from cache: ${bytes.size} bytes")
            }
        }

        return Avatar(
            id = id,
            isFromCache = isFromCache,
            meta = meta,
            characterData = characterData,
            animationFrameData = animationFrameData,
            animationFrameDataMap = animationFrameDataMap
        ).also {
            memoryCache[id] = WeakReference(it)
            SPLogger.i(TAG, "Avatar $id added to memory cache. Current size: ${memoryCache.values.count { it.get() != null }}")
            SPLogger.i(TAG, "Avatar created successfully: $id")
        }
    }

    /**
     * 更新磁盘LRU缓存访问记录
     */
    private suspend fun updateDiskLruAccess(id: String) {
        // Writing the id moves it to the newest end of the access order, and the folder timestamp
        // mirrors that so restoreCacheStateFromDisk can rebuild the same order.
        diskCacheMutex.withLock {
            val currentTime = System.currentTimeMillis()
            diskLruCache[id] = currentTime

            // 更新目录的修改时间，以便初始化时能正确恢复 LRU 状态
            try {
                val avatarDir = File(cacheDir, id)
                if (avatarDir.exists()) {
                    avatarDir.setLastModified(currentTime)
                }
            } catch (e: Exception) {
                SPLogger.w(TAG, "Failed to update directory timestamp for $id", e)
            }
        }
    }

    /**
     * LRU缓存清理
     */
    private suspend fun cleanupOldCaches() {
        // Runs the same eviction loop as cleanupOldCachesOnInit, but under diskCacheMutex because
        // it runs after downloads. The total counts every file under the cache folder, including
        // any temp folders present at the time.
        diskCacheMutex.withLock {
            val currentSize = calculateCacheSize()

            if (currentSize > MAX_CACHE_SIZE_BYTES) {
                SPLogger.i(TAG, "Cache size exceeded (${currentSize / 1024 / 1024}MB), cleaning up...")

                var sizeToFree = currentSize
                val iterator = diskLruCache.keys.iterator()

                while (iterator.hasNext() && sizeToFree > MAX_CACHE_SIZE_BYTES) {
                    val id = iterator.next()
                    val dir = File(cacheDir, id)
                    val dirSize = calculateDirSize(dir)
                    iterator.remove()
                    deleteCacheEntry(id)
                    sizeToFree -= dirSize
                }

                SPLogger.i(TAG, "Cache cleaned up, new size: ${sizeToFree / 1024 / 1024}MB")
            }
        }
    }

    /**
     * Sums file lengths recursively; a folder that does not exist sums to 0.
     */
    private fun calculateDirSize(dir: File): Long =
        dir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()

    /**
     * Callers hold diskCacheMutex except during initialize; the LRU key is removed even when no
     * folder exists.
     */
    private fun deleteCacheEntry(id: String) {
        val avatarDir = File(cacheDir, id)
        if (avatarDir.exists()) {
            avatarDir.deleteRecursively()
            SPLogger.d(TAG, "Deleted cache entry: $id")
        }
        diskLruCache.remove(id)
    }

    private fun calculateCacheSize(): Long {
        return cacheDir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * Same effect as clearAll: every folder, temp folders included, is removed and the LRU map is
     * emptied, while the memory cache and running tasks are not touched.
     */
    suspend fun clearCache() {
        diskCacheMutex.withLock {
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            diskLruCache.clear()
            SPLogger.i(TAG, "Cache cleared")
        }
    }

    /**
     * 获取缓存统计信息
     */
    internal suspend fun getCacheStats(): CacheStats {
        // Sizes are truncated by integer division, so 5,000,000 bytes reports as 4 MB.
        return diskCacheMutex.withLock {
            CacheStats(
                totalEntries = diskLruCache.size,
                totalSizeMB = calculateCacheSize() / 1024 / 1024,
                maxSizeMB = MAX_CACHE_SIZE_MB
            )
        }
    }

    internal data class CacheStats(
        val totalEntries: Int,
        val totalSizeMB: Long,
        val maxSizeMB: Long
    )

    // MARK: - Public Cache Management Methods

    /**
     * 清理指定ID的缓存
     * @param id 要清理的头像ID
     */
    suspend fun clear(id: String) {
        /**
         * Removes only the disk folder and its LRU entry; an Avatar already in memory is still
         * returned by retrieve while it stays reachable.
         */
        diskCacheMutex.withLock {
            deleteCacheEntry(id)
            SPLogger.i(TAG, "Cleared cache for avatar: $id")
        }
    }

    /**
     * 清理所有缓存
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
     * 获取指定ID的缓存大小
     * @param id 头像ID
     * @return 缓存大小（字节）
     */
    suspend fun getCacheSize(id: String): Long {
        // Returns 0 for an unknown id or for a path that is not a folder.
        return diskCacheMutex.withLock {
            val avatarDir = File(cacheDir, id)
            if (avatarDir.exists() && avatarDir.isDirectory) {
                calculateDirSize(avatarDir)
            } else {
                0L
            }
        }
    }

    /**
     * 获取所有缓存的总大小
     * @return 总缓存大小（字节）
     */
    suspend fun getAllCacheSize(): Long {
        return diskCacheMutex.withLock {
            calculateCacheSize()
        }
    }

    /**
     * 取消指定ID的加载任务
     * @param id 头像ID
     */
    fun cancelLoading(id: String) {
        // Removing the entry before cancelling means a later load for this id starts a new task;
        // callers awaiting the cancelled Deferred receive CancellationException.
        downloadTaskCache.remove(id)?.cancel(CancellationException("Canceled by user."))
    }

    /**
     * 取消所有加载任务
     */
    fun cancelAllLoading() {
        // 取消所有正在下载的任务
        downloadTaskCache.keys.forEach { id ->
            cancelLoading(id)
        }
    }

    /**
     * Drains every enqueued reference without blocking; poll returns null once the queue is empty.
     */
    private fun checkReferenceQueue(){
        while (true) {
            val ref = referenceQueue.poll() ?: break
            if(ref is AvatarReference){
                referenceSet.remove(ref)
                SPLogger.i(TAG, "Avatar ${ref.id} released from reference queue")
            }else{
                SPLogger.w(TAG, "Got a ref from reference queue that is not an AvatarReference, $ref")
            }
        }
    }

    /**
     * Wraps the caller's plain callback so every progress event runs on Dispatchers.Main; a null
     * callback stays null, and progress reporting is then skipped.
     */
    private fun ((LoadProgress) -> Unit)?.mainThreadProgressCallback(): (suspend (LoadProgress) -> Unit)? {
        val callback = this ?: return null
        // 在主线程回调进度
        return { progress: LoadProgress ->
            withContext(Dispatchers.Main) {
                callback(progress)
            }
        }
    }
}
