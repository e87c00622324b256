/*
 * Wraps a native library through JNI. The companion loads the library once and offers static
 * capability and CPU benchmark checks, which return fixed results when loading failed. Each
 * instance owns one native avatar handle: construction checks the native version, rejects empty
 * unified model data and stores the handle from nativeInitialize, throwing AvatarCoreException on
 * any failure. Characters and animations are loaded against that handle and return their own
 * nonzero handles, which frame queries and computeFrameAsFloatArray then take. release frees the
 * avatar handle once and clears the initialized flag, and finalize calls it if the owner never
 * did.
 */
package ai.vallavex.avatarkit.avatar

import ai.vallavex.avatarkit.SPLogger

/**
 * AvatarCore JNI 接口类
 * 
 * 通过原生库与 Avatar SDK Core 交互。
 */
class AvatarCore(
    config: AvatarTemplateConfig
) {
    
    companion object {
        private const val TAG = "Core"
        
        // Native library loading status
        internal var nativeLibLoaded = false
            /**
             * Only the companion's init can set this. It stays false if loading failed, and each
             * static helper checks it before calling into native code.
             */
            private set
            
        init {
            try {
                // Runs once, when the class is first initialized, so the library is loaded before
                // any instance or static helper can reach native code.
                System.loadLibrary("androidsdk")
                nativeLibLoaded = true
                SPLogger.i(TAG, "✅ Native library loaded successfully")
            } catch (e: UnsatisfiedLinkError) {
                // The error is logged and not rethrown. A later external call would raise
                // UnsatisfiedLinkError at its own call site, which the constructor turns into
                // AvatarCoreException.
                SPLogger.e(TAG, "❌ Failed to load native library", e)
                // Continue instead of throwing exception, let specific methods decide whether to handle errors
            }
        }

        /**
         * Set log level for native SDK
         */
        @JvmStatic
        external fun nativeSetLogLevel(logLevel: Int)

        @JvmStatic
        external fun benchmarkMatrixMultiply()

        /**
         * Receives the flags joined with commas. canRenderFlags reads any nonzero result as
         * supported.
         */
        @JvmStatic
        external fun nativeCanRenderFlags(flagsCsv: String): Int
        
        /**
         * Test native library capability
         * @param flags List of compatibility flags
         * @return true if the rendering capability is supported
         */
        fun canRenderFlags(flags: List<String>): Boolean {
            if (!nativeLibLoaded) {
                SPLogger.w(TAG, "Skip canRenderFlags: native library not loaded")
                return true // Compatible when native library not loaded
            }
            // Example: listOf("a", "b") is sent as "a,b", and a native result of 0 yields false.
            return nativeCanRenderFlags(flags.joinToString(",")) != 0
        }
        
        /**
         * Run device performance benchmark
         * @return CPU score (operations per second)
         */
        fun benchmark(): Int {
            // Returns 0 without the library, the same fallback that deviceScoreCPU uses.
            if (!nativeLibLoaded) {
                SPLogger.w(TAG, "Skip benchmark: native library not loaded")
                return 0
            }
            
            // 预热
            repeat(10) {
                // Ten untimed calls run before the timer starts.
                benchmarkMatrixMultiply()
            }
            
            // 测试
            val startTime = System.nanoTime()
            var iterations = 0
            
            // 运行1秒钟
            val targetDuration = 1_000_000_000L // 1秒钟（纳秒）
            
            // The do-while makes at least one timed call, so iterations is never 0 when the score
            // is computed.
            do {
                benchmarkMatrixMultiply()
                iterations++
            } while (System.nanoTime() - startTime < targetDuration)
            
            val elapsedMs = (System.nanoTime() - startTime) / 1_000_000
            // Scales the count to calls per second. For example, 2,500 calls in 1,002 ms gives
            // 2500 / 1002 * 1000, about 2495. After the one-second loop elapsedMs is at least
            // 1000, so the guard only protects the division.
            return if (elapsedMs > 0) (iterations.toDouble() / elapsedMs * 1000).toInt() else 0
        }
        
        /**
         * Get device CPU performance score
         * @return Performance score
         */
        fun deviceScoreCPU(): Int {
            if (!nativeLibLoaded) {
                SPLogger.w(TAG, "Skip deviceScoreCPU: native library not loaded")
                return 0
            }
            
            // 预热
            val warmupStart = System.nanoTime()
            // Warm-up here is time-based, one second, instead of a fixed count, so the whole call
            // takes about two seconds.
            while (System.nanoTime() - warmupStart < 1_000_000_000) {
                benchmarkMatrixMultiply()
            }
            
            // 测试
            val startTime = System.nanoTime()
            var count = 0
            while (System.nanoTime() - startTime < 1_000_000_000) {
                benchmarkMatrixMultiply()
                count++
            }
            
            // Unlike benchmark, the raw count of calls in the one-second window is returned
            // without scaling by the actual elapsed time.
            return count
        }
    }

    // Internal AvatarCore handle
    internal var handle: Long = 0

    // native初始化标志
    private var isInitialized = false
        
    init {
        SPLogger.i(TAG, "🔄 Initializing AvatarCore...")
        
        // Check if native library functions are available
        try {
            // getVersion is the first native call an instance makes, so a library that failed to
            // load shows up here.
            val version = getVersion()
            SPLogger.i(TAG, "✅ AvatarCore native library loaded, version: $version")
        } catch (e: Exception) {
            SPLogger.e(TAG, "❌ Failed to get AvatarCore version, native library may not be loaded properly", e)
            throw AvatarCoreException("Failed to get AvatarCore version: ${e.message}", AvatarErrorCode.NOT_INITIALIZED)
        } catch (e: UnsatisfiedLinkError) {
            SPLogger.e(TAG, "❌ Failed to get AvatarCore version, native library may not be loaded properly", e)
            throw AvatarCoreException("Failed to get AvatarCore version: ${e.message}", AvatarErrorCode.NOT_INITIALIZED)
        }
        
        // 检查数据
        if (config.unifiedModelData.isEmpty()) {
            SPLogger.e(TAG, "❌ Invalid template data: unified model data is empty")
            throw AvatarCoreException("Invalid template data: empty unified model", AvatarErrorCode.INVALID_DATA_FORMAT)
        }
        
        // 初始化 native avatar 核心
        handle = nativeInitialize(config.unifiedModelData)
        // Zero is the native failure value. If construction throws at any point, handle stays 0
        // and isInitialized stays false.
        if (handle == 0L) {
            SPLogger.e(TAG, "❌ nativeInitialize returned 0, initialization failed")
            throw AvatarCoreException("Failed to initialize AvatarCore", AvatarErrorCode.NOT_INITIALIZED)
        }
        
        // Set last, so the guarded methods and release see true only after a nonzero handle is
        // stored.
        isInitialized = true
        SPLogger.i(TAG, "✅ AvatarCore initialized successfully")
    }

    // ===== 直接返回 Native=====
    
    /**
     * JNI: initialize avatar
     */
    private external fun nativeInitialize(unifiedModelData: ByteArray): Long
    
    /**
     * JNI: load character
     */
    private external fun nativeLoadCharacter(avatarHandle: Long, shapeData: ByteArray?, gsPointsData: ByteArray?, compatibilityFlags: String): Long

    /**
     * JNI: 加载动画
     */
    private external fun nativeLoadAnimation(avatarHandle: Long, animationData: ByteArray): Long

    /**
     * JNI: 获取动画帧数量
     */
    private external fun nativeGetAnimationFrameCount(animationHandler: Long): Int

    /**
     * JNI: 从动画中获取一帧
     */
    private external fun nativeGetFrameFromAnimation(animationHandler: Long, frameIndex: Int): FloatArray?

    /**
     * JNI: 计算帧并返回 SplatPoint 数组（默认格式）
     */
    private external fun nativeComputeFrameAsSplatPoints(
        avatarHandle: Long,
        characterHandle: Long,
        flameParams: FloatArray
    ): FloatArray
    
    /**
     * JNI: 计算帧并返回扁平化的 float 数组，适用于零拷贝 OpenGL 渲染
     * 
     * 每个点占 13 个 float
     */
    private external fun nativeComputeFrameAsSplatPointsFlat(
        avatarHandle: Long,
        characterHandle: Long,
        flameParams: FloatArray
    ): FloatArray?
    
    /**
     * JNI: 释放资源
     */
    private external fun nativeRelease(avatarHandle: Long)

    /**
     * JNI: 释放角色资源
     */
    external fun nativeReleaseCharacter(avatarHandle: Long, characterHandle: Long, animationHandler: Long)

    /**
     * JNI: 获取版本
     */
    external fun nativeGetVersion(): String

    /**
     * 设置眼球追踪
     */
    external fun nativeSetEyeTracking(
        avatarHandle: Long,
        characterHandle: Long,
        enabled: Boolean,
        autoEyelidThreshold: Boolean,
        eyelidThreshold: Float,
        targetX: Float,
        targetY: Float,
        targetZ: Float
    ): Int


    /**
     * 返回GS点数
     */
    external fun nativeGetPointCount(characterHandle: Long): Int

    // ===== 对外公开的Kotlin接口 =====

    /**
     * 获得本地句柄
     */
    fun getHandle(): Long = handle
    
    /**
     * 加载角色
     */
    fun loadCharacter(name: String, data: AvatarCharacterData): Long {
        // Same guard as loadAnimation and computeFrameAsFloatArray, so every load throws after
        // release.
        if (!isInitialized) {
            throw AvatarCoreException("AvatarCore not initialized", AvatarErrorCode.NOT_INITIALIZED)
        }
        
        SPLogger.i(TAG, "🔄 Loading character: $name")
        // Shape and GS point data may be null. The flags are sent as one comma-joined string, as
        // in canRenderFlags.
        val characterHandle = nativeLoadCharacter(
            handle,
            data.shapeData,
            data.gsPointsData,
            data.compatibilityFlags.joinToString(",")
        )
        // Any zero handle is reported as CHARACTER_NOT_FOUND, whatever the native cause was.
        if (characterHandle == 0L) {
            throw AvatarCoreException("Failed to load character: $name", AvatarErrorCode.CHARACTER_NOT_FOUND)
        }

        // The caller keeps this handle and later passes it, with the avatar handle, to
        // nativeReleaseCharacter.
        return characterHandle
    }

    /**
     * 加载动画
     */
    fun loadAnimation(name: String, data: ByteArray): Long {
        if (!isInitialized) {
            throw AvatarCoreException("AvatarCore not initialized", AvatarErrorCode.NOT_INITIALIZED)
        }
        SPLogger.i(TAG, "🔄 Loading animation: $name")
        // A zero result is reported as INVALID_DATA_FORMAT. A nonzero result is the handle that
        // the frame count and frame queries take.
        val animationHandle = nativeLoadAnimation(handle, data)
        if (animationHandle == 0L) {
            throw AvatarCoreException("Failed to load animation: $name", AvatarErrorCode.INVALID_DATA_FORMAT)
        }
        return animationHandle
    }

    /**
     * 获取动画帧数量
     */
    fun getAnimationFrameCount(animationHandler: Long): Int {
        // Unlike the load methods, this passes the handle straight to native code without checking
        // isInitialized.
        return nativeGetAnimationFrameCount(animationHandler)
    }

    /***
     * 从动画中获取一帧
     */
    fun getFrameFromAnimation(animationHandler: Long, frameIndex: Int): AvatarFrameParams? {
        // A null array means no frame was returned for this index. AvatarCoreAnimation treats that
        // null as the end of the animation.
        val result = nativeGetFrameFromAnimation(animationHandler, frameIndex)
        if (result == null) {
            SPLogger.e(TAG, "❌ Failed to get frame $frameIndex from animation:")
            return null
        }
        return AvatarFrameParams.fromFloatArray(result)
    }
    
    /**
     * 计算帧并返回扁平化的 float 数组，适用于零拷贝 OpenGL 渲染
     */
    fun computeFrameAsFloatArray(
        characterHandle: Long,
        params: AvatarFrameParams
    ): AvatarSplatPointArray {
        if (!isInitialized) {
            throw AvatarCoreException("AvatarCore not initialized", AvatarErrorCode.NOT_INITIALIZED)
        }
        val startTime = System.currentTimeMillis()

        // params is flattened with toFloatArray. A null native result throws COMPUTATION_FAILED
        // instead of returning an empty array.
        val result = nativeComputeFrameAsSplatPointsFlat(
            handle,
            characterHandle,
            params.toFloatArray()
        ) ?: throw AvatarCoreException("Failed to compute frame as splat points", AvatarErrorCode.COMPUTATION_FAILED)
        
        val endTime = System.currentTimeMillis()
        // Wall-clock milliseconds around the native call only. Each point takes 13 floats, so a
        // 130-float result gives 10 points, and any leftover floats are dropped by integer
        // division.
        val processingTime = endTime - startTime
        
        // 每个点占 13 个 float
        return AvatarSplatPointArray(result, result.size / 13, processingTime.toFloat())
    }
    
    /**
     * 获取 AvatarCore 版本
     */
    fun getVersion(): String {
        return nativeGetVersion()
    }
    
    /**
     * 释放 AvatarCore 资源
     */
    fun release() {
        // The flag makes release idempotent: a second call, or finalize after an explicit release,
        // does nothing.
        if (isInitialized) {
            SPLogger.i(TAG, "🔄 Releasing AvatarCore resources...")
            nativeRelease(handle)
            // handle keeps its old value. Only this flag blocks further guarded calls.
            isInitialized = false
            SPLogger.i(TAG, "✅ AvatarCore resources released")
        }
    }
    
    /**
     * Finalize 方法确保资源被正确释放
     */
    protected fun finalize() {
        // Runs only if the owner never called release. It then frees the native avatar through the
        // same path.
        if (isInitialized) {
            SPLogger.w(TAG, "⚠️ AvatarCore was not properly released, auto-releasing...")
            release()
        }
    }
}
