package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.avatar.AvatarTemplateConfig
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.utils.AssetLoader
import ai.vallavex.avatarkit.utils.Deprecation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Default region for avatar services
 */
const val DEFAULT_REGION = "us-west"

@SuppressLint("StaticFieldLeak")
object AvatarSDK {
    const val version = "1.3.2-compat"
    private const val LOG_TAG = "SDK"
    private const val CPU_SCORE_THRESHOLD = 30

    private val initializeLock = Any()

    private enum class InitializationState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
    }

    @Volatile
    private var initializationState: InitializationState = InitializationState.UNINITIALIZED

    @Volatile
    internal var cachedDeviceScore: DeviceScore? = null
        private set

    @Volatile var bypassTelemetrySampling: Boolean = false

    lateinit var context: Context
        private set

    var appId: String = ""
        private set

    lateinit var config: Configuration
        private set

    // API Base URL override for debug mode.
    // - null: use config.region (default)
    // - "https://example.com": custom base URL
    @VisibleForTesting
    internal var apiBaseUrlOverride: String? = null

    // Host of the API server for the configured region.
    internal val serverUrl: String
        get() {
            // Regions starting with "cn-" use the avatar-cn.example host. For example,
            // "cn-north-1" gives "api.cn-north-1.avatar-cn.example" and "us-west" gives
            // "api.us-west.avatar-sdk.example". This throws if read before initialize() sets
            // config.
            val region = config.region
            val host = if (region.startsWith("cn-")) "avatar-cn.example" else "avatar-sdk.example"
            return "api.$region.$host"
        }

    /**
     * The override replaces the whole base, scheme included. Nothing is appended to it.
     */
    internal val apiBaseUrl: String
        get() = apiBaseUrlOverride ?: "https://$serverUrl"

    // Session token for online mode authentication.
    var sessionToken: String = ""

    // User identifier for business-side correlation.
    // Set: AvatarSDK.userId = "user-123"
    var userId: String = ""

    // Developer package identifier; can be overridden through inject().
    internal var sdkPackage: String = "avatarkit-android-sdk"

    // Injected SDK version hint; set through inject().
    internal var injectedSdkVersion: String? = null

    /**
     * The first access loads the unified model from assets. It requires initialize() to have
     * assigned context first.
     */
    internal val avatarCore: AvatarCore by lazy {
        createAvatarCore()
    }

    fun initialize(
        context: Context,
        appId: String,
        configuration: Configuration,
    ) {
        // A blank appId is rejected before any state change, so the state stays UNINITIALIZED.
        require(appId.isNotBlank()) {
            "Failed to initialize AvatarSDK: appId is required. Get your appId at https://docs.avatar-sdk.example/"
        }
        // Only the caller that finds UNINITIALIZED moves the state to INITIALIZING, and it does so
        // under the lock, so exactly one thread runs the setup below. Every other caller only
        // logs.
        val previousStateForLog =
            synchronized(initializeLock) {
                val previousState = initializationState
                when (previousState) {
                    InitializationState.INITIALIZED -> {
                        Log.w(LOG_TAG, "AvatarSDK already initialized. Call initialize() only once.")
                    }
                    InitializationState.INITIALIZING -> {
                        Log.w(
                            LOG_TAG,
                            "AvatarSDK initialization already in progress, skip duplicate initialize call.",
                        )
                    }
                    InitializationState.UNINITIALIZED -> {
                        initializationState = InitializationState.INITIALIZING
                    }
                }
                previousState
            }

        SPLogger.track(
            LogLevel.ALL,
            "sdk_init_start",
            "init_state" to previousStateForLog.name.lowercase(),
            "already_initialized" to (previousStateForLog == InitializationState.INITIALIZED).toString(),
        )
        // Duplicate and concurrent callers return here. A caller arriving during INITIALIZING
        // returns before context and config are assigned, so it cannot rely on them yet.
        if (previousStateForLog != InitializationState.UNINITIALIZED) return

        try {
            // Reset the deprecation one-shot latch so each fresh SDK lifecycle
            // can fire its warnings once.
            Deprecation.reset()
            // Only the application context is kept, because this object lives for the whole
            // process.
            this.context = context.applicationContext
            this.appId = appId
            this.config = configuration

            AvatarManager.initialize(context)
            SPLogger.init(context, configuration.region)
            // The level must be set after SPLogger.init. If the native library is not loaded at
            // this moment, the native side does not receive the level.
            setLogLevel(configuration.logLevel)

            // This must come after context is assigned, because building the core reads context.
            // The lazy delegate makes a racing first access elsewhere build the same single
            // instance.
            GlobalScope.launch(Dispatchers.Default) {
                // Warm up the avatar core off the calling thread.
                avatarCore
            }

            SPLogger.track(LogLevel.ALL, "sdk_initialized")

            CoroutineScope(Dispatchers.IO).launch {
                AvatarManager.warmEncoderGate()
            }

            CoroutineScope(Dispatchers.Default).launch {
                ensureDeviceScoreCached()
            }

            // INITIALIZED is set without waiting for the launched jobs. The core warm-up, encoder
            // gate and device score may still be running.
            synchronized(initializeLock) {
                initializationState = InitializationState.INITIALIZED
            }
        } catch (e: Exception) {
            // Failure drops back to UNINITIALIZED so a later initialize() can retry. The exception
            // is still rethrown to the caller.
            synchronized(initializeLock) {
                initializationState = InitializationState.UNINITIALIZED
            }
            SPLogger.track(LogLevel.ERROR, "sdk_startup", "reason" to (e.message ?: e.javaClass.simpleName))
            throw e
        }
    }

    /**
     * Test-only override of the configured driving service mode.
     */
    fun setDrivingServiceModeForTesting(mode: DrivingServiceMode) {
        // This requires initialize() to have set config, and it replaces config with a copy that
        // differs only in drivingServiceMode.
        config = config.copy(drivingServiceMode = mode)
    }

    /**
     * Returns the number of keyframes in the animation carried by the given
     * serialized [Message] bytes.
     *
     * @return keyframe count, or 0 when the message can't be parsed or carries
     *   no serverResponseAnimation.
     */
    fun keyframeCount(rawMessage: ByteArray): Int =
        try {
            val msg = Message.parseFrom(rawMessage)
            // Both a parse failure and an animation with no keyframes give 0, so a caller cannot
            // tell them apart.
            msg.serverResponseAnimation?.animation?.keyframesCount ?: 0
        } catch (_: Exception) {
            0
        }

    /**
     * Returns a new serialized Message containing only
     * `keyframes[startFrame, endFrame)` of the original animation, with all metadata
     * preserved. `startFrame` is clamped to 0 and `endFrame` to the original keyframe count.
     *
     * The source's end-of-stream marker is kept only when the clamped `endFrame`
     * reaches the original keyframe count; otherwise it is cleared.
     *
     * @return the sliced bytes, or `null` when the input is not parseable or when
     *   `startFrame >= endFrame` after clamping.
     */
    fun sliceRawAnimationMessage(
        rawMessage: ByteArray,
        startFrame: Int,
        endFrame: Int,
    ): ByteArray? =
        try {
            val original = Message.parseFrom(rawMessage)
            val sra = original.serverResponseAnimation ?: return null
            val animation = sra.animation ?: return null
            val kf = animation.keyframesList ?: return null
            // Clamping example with 10 keyframes: start -2 and end 15 give lo 0 and hi 10. Start 3
            // and end 7 give frames 3..6.
            val lo = startFrame.coerceAtLeast(0)
            val hi = endFrame.coerceAtMost(kf.size)
            // An empty keyframe list, or a start at or past the end after clamping, yields null
            // rather than an empty animation.
            if (lo >= hi) return null
            // This is computed from the clamped hi. A requested end of 15 over 10 frames still
            // counts as reaching the last frame.
            val wasLast = hi == kf.size
            val newAnimation =
                animation.toBuilder()
                    .clearKeyframes()
                    .addAllKeyframes(kf.subList(lo, hi))
                    .build()
            val newSra =
                sra.toBuilder()
                    .setAnimation(newAnimation)
                    .setEnd(if (wasLast) sra.end else false)
                    .build()
            original.toBuilder()
                .setServerResponseAnimation(newSra)
                .build()
                .toByteArray()
        } catch (_: Exception) {
            null
        }

    private fun getDeviceSoC(): String {
        return try {
            // Build.SOC_MODEL exists only from API 31. On older releases, reading it raises an
            // Error rather than an Exception, hence the Throwable catch and the fallback to
            // HARDWARE.
            Build.SOC_MODEL.lowercase()
        } catch (_: Throwable) {
            Build.HARDWARE.lowercase()
        }
    }

    suspend fun isDeviceSupported(): Boolean {
        val soc = getDeviceSoC()
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"
        val deviceModel = Build.MODEL

        val cpuScore: Int?
        val gpuScore: Int?
        val supported: Boolean
        val source: String

        // The model denylist wins over everything, so a listed model is unsupported even with a
        // listed SoC. The match is exact and case-sensitive on Build.MODEL.
        if (deviceModel in deviceModelDenySet) {
            cpuScore = null
            gpuScore = null
            supported = false
            source = "device_model_deny"
        } else if (soc in socSupportMap) {
            cpuScore = null
            gpuScore = null
            // The key is present because of the `in` check above. SoC names were lowercased to
            // match the lowercase keys.
            supported = socSupportMap[soc]!!
            source = "soc_list"
        } else {
            val result = deviceScore()
            cpuScore = result.cpuScore
            gpuScore = result.gpuScore
            // A score of 30 passes and 29 fails. Only this branch reports cpu_score and gpu_score.
            supported = result.cpuScore >= CPU_SCORE_THRESHOLD
            source = "benchmark"
        }

        val pairs =
            buildList {
                add("device_model" to model)
                add("soc" to soc)
                add("supported" to supported.toString())
                add("source" to source)
                cpuScore?.let { add("cpu_score" to it.toString()) }
                gpuScore?.let { add("gpu_score" to it.toString()) }
            }
        @Suppress("SPREAD_OPERATOR")
        SPLogger.track(LogLevel.ALL, "device_support_check", *pairs.toTypedArray())
        return supported
    }

    data class DeviceScore(
        val cpuScore: Int,
        val gpuScore: Int,
    )

    /**
     * Returns the device benchmark score. The first call runs the benchmark;
     * later calls return the cached snapshot.
     */
    suspend fun deviceScore(): DeviceScore {
        /**
         * The cache is read and written without a lock. Two callers racing before the first result
         * both run the benchmark, and the later write is what stays cached.
         */
        cachedDeviceScore?.let { return it }
        val result =
            coroutineScope {
                ai.vallavex.avatarkit.metrics.DeviceScore.deviceScoreResult()
            }
        cachedDeviceScore = result
        return result
    }

    /**
     * Computes and caches the device score once if it is not cached yet.
     */
    private suspend fun ensureDeviceScoreCached() {
        // This prefetch lets later isDeviceSupported() or deviceScore() calls skip the benchmark.
        // Any failure leaves the cache empty, so the next deviceScore() call runs the benchmark
        // again.
        if (cachedDeviceScore != null) return
        try {
            deviceScore()
        } catch (_: Throwable) {
            // Best effort; failures are ignored.
        }
    }

    // ==================== Internal hooks ====================

    /**
     * Inject-time packaging hook.
     *
     * Reads `sdk_package` and `sdk_version` from [opaque] and pipes them into
     * [sdkPackage] and [injectedSdkVersion] respectively.
     *
     * Annotated `@RestrictTo(LIBRARY_GROUP_PREFIX)` so that Lint reports a
     * `RestrictedApi` error when called from outside the library group.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    @Suppress("unused")
    fun inject(opaque: Any?) {
        // Input that is not a Map is ignored. Only keys present with non-null values overwrite a
        // field, and each value is stored via toString().
        val map = opaque as? Map<*, *> ?: return
        (map["sdk_package"])?.let { sdkPackage = it.toString() }
        (map["sdk_version"])?.let { injectedSdkVersion = it.toString() }
    }

    private fun setLogLevel(logLevel: LogLevel) {
        SPLogger.setPassThroughLevel(logLevel)
        // Mirror the level to the native library, but only once it is loaded.
        if (!AvatarCore.nativeLibLoaded) {
            SPLogger.w(LOG_TAG, "Skip nativeSetLogLevel: native library not loaded")
            return
        }
        AvatarCore.nativeSetLogLevel(toNativeLogLevelCode(logLevel))
    }

    // Level codes expected by the native logger.
    private fun toNativeLogLevelCode(logLevel: LogLevel): Int =
        when (logLevel) {
            // OFF maps to 0 and ALL to 3. The native logger's ordering must stay in step with
            // this.
            LogLevel.OFF -> 0
            LogLevel.ERROR -> 1
            LogLevel.WARNING -> 2
            LogLevel.ALL -> 3
        }

    // SoC 支持白表
    private val socSupportMap =
        mapOf(
            "sun" to true,
            "sm8750" to true,
            "pineapple" to true,
            "sm8650" to true,
            "sm8635" to true,
            "kalama" to true,
            "sm8550" to true,
            "palima" to true,
            "sm8475" to true,
            "taro" to true,
            "waipio" to true,
            "sm8450" to true,
            "lahaina" to true,
            "sm8350" to true,
            "kona" to true,
            "sm8250" to true,
            "msmnile" to true,
            "sm8150" to true,
            "sm7675" to true,
            "crow" to true,
            "sm7550" to true,
            "ukee" to true,
            "sm7475" to true,
            "parrot" to true,
            "sm7435" to true,
            "diwali" to true,
            "sm7450" to true,
            "yupik" to true,
            "sm7325" to true,
            "sm7350" to true,
            "lito" to true,
            "sm7225" to true,
            "sm7250" to true,
            "mt6991" to true,
            "mt6989" to true,
            "mt6985" to true,
            "mt6983" to true,
            "mt6896" to true,
            "mt6895" to true,
            "mt6893" to true,
            "mt6891" to true,
            "mt6889" to true,
            "mt6885" to true,
            "mt6886" to true,
            "mt6877" to true,
            "mt6878" to true,
            "laguna" to true,
            "zumapro" to true,
            "zuma" to true,
            "cloudripper" to true,
            "gs101" to true,
            "slider" to true,
            "whitechapel" to true,
            "s5e9945" to true,
            "s5e9925" to true,
            "s5e9840" to true,
            "s5e9830" to true,
            "s5e8845" to true,
            "s5e8835" to true,
            "s5e8825" to true,
        )

    /**
     * Device model denylist — devices that are blocked regardless of SoC or
     * benchmark score. Keyed by [android.os.Build.MODEL].
     */
    private val deviceModelDenySet =
        setOf(
            "ALN-AL80",
            "ALN-AL00",
            "ALN-AL10",
            "LEM-AL00",
            "NCO-AL00",
            "WDY-LX2",
            "ALT-NX1",
            "CLK-LX2",
            "JDY-LX2",
            "NTH-AN00",
            "SM-T220",
            "SM-T500",
            "SM-A217F",
            "SM-A042F",
            "SM-A125F",
            "SM-A055M",
            "SM-P615",
            "25040RP0AG",
            "22011119TI",
            "M2003J15SC",
            "2409BRN2CC",
            "M2007J1SC",
            "XIG03",
            "23054RA19C",
            "2201116TG",
            "V2312A",
            "V2353A",
            "V2249",
            "CPH2579",
            "PERM10",
            "PGAM10",
            "PFEM10",
            "NE2210",
            "RMX3841",
            "Lenovo TB-J606F",
            "Dream_tablet_Overlook",
        )

    private fun createAvatarCore(): AvatarCore {
        val assetLoader = AssetLoader(context)
        val modelData = assetLoader.loadUnifiedModel()
        val templateConfig = AvatarTemplateConfig(modelData)
        return AvatarCore(templateConfig)
    }
}
