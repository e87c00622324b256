/*
 * Holds process-wide SDK state in a singleton. initialize() moves a lock-guarded state from
 * UNINITIALIZED through INITIALIZING to INITIALIZED. It stores the application context, appId and
 * configuration, then launches background work that builds the avatar core and warms up network
 * connections. Later members such as setRenderQuality, serverUrl and createAvatarCore read that
 * stored state, so they expect initialize() to have run. Separate groups of functions decode,
 * count and slice animation protobuf messages, and decide device support from a model deny set, a
 * SoC map and a cached CPU-frequency benchmark, reporting each decision through SPLogger.
 */
package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.avatar.AnimationFrame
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
 * The lint warning is suppressed because the object keeps a Context in a static field;
 * initialize() stores only the application context there.
 */
@SuppressLint("StaticFieldLeak")
object AvatarSDK {
    private const val LOG_TAG = "SDK"

    /**
     * Guards every read-modify-write of initializationState, so two concurrent initialize() calls
     * can't both observe UNINITIALIZED.
     */
    private val initializeLock = Any()

    // 使用 @Volatile 確保多執行緒可見性
    @Volatile
    private var initializationState = InitializationState.UNINITIALIZED

    /**
     * Assigned only in initialize(); reading it before then throws
     * UninitializedPropertyAccessException, and createAvatarCore reads it.
     */
    lateinit var context: Context
        private set // Allow read, restrict write to this object

    // App info
    var appId: String = ""
        private set

    /**
     * Replaced wholesale via copy() by setRenderQuality and setDrivingServiceModeForTesting, so
     * code holding an earlier reference keeps the old values.
     */
    lateinit var config: Configuration
        private set

    /**
     * Built on first access; by lazy's default synchronized mode means a caller arriving while the
     * warm-up coroutine is building waits for that single instance.
     */
    internal val avatarCore: AvatarCore by lazy {
        createAvatarCore()
    }

    @VisibleForTesting
    internal var apiBaseUrlOverride: String? = null

    // Session
    var sessionToken: String = ""
    var userId: String = ""

    // Render resolution cap. Backed by @Volatile so the render thread sees
    // mutations without an explicit lock.
    @Volatile
    internal var renderResolutionCapEnabled: Boolean = false
        private set

    /**
     * Default cap height used until setRenderResolutionCap changes it.
     */
    @Volatile
    internal var renderResolutionMaxHeight: Int = 1440
        private set

    /**
     * Update the renderer's resolution cap.
     *
     * Calls are forwarded to all currently-registered views synchronously.
     */
    fun setRenderResolutionCap(enabled: Boolean, maxHeight: Int = 1440) {
        // Validation runs before either field is written, so a rejected call leaves the previous
        // cap intact; for example maxHeight 0 throws and no view is notified.
        require(maxHeight > 0) { "[AvatarSDK] setRenderResolutionCap: maxHeight must be positive" }
        renderResolutionCapEnabled = enabled
        renderResolutionMaxHeight = maxHeight
        // Both fields are written before views are notified, so views reading them during the
        // forward see the new pair.
        AvatarViewRegistry.applyResolutionCapToAll()
    }


    fun initialize(context: Context, appId: String, configuration: Configuration) {
        // A blank appId fails before any state change, so the state stays UNINITIALIZED and a
        // later valid call can still proceed.
        require(appId.isNotBlank()) { "Failed to initialize AvatarSDK: appId is required. Get your appId at https://docs.vallavex.ai/" }
        // Only the caller that finds UNINITIALIZED flips the state to INITIALIZING; duplicate
        // callers just log, and every caller gets back the state it observed.
        val previousState = synchronized(initializeLock) {
            val prev = initializationState
            when (prev) {
                InitializationState.UNINITIALIZED -> {
                    initializationState = InitializationState.INITIALIZING
                }
                InitializationState.INITIALIZING -> {
                    Log.w(LOG_TAG, "AvatarSDK initialization already in progress, skip duplicate initialize call.")
                }
                InitializationState.INITIALIZED -> {
                    Log.w(LOG_TAG, "AvatarSDK already initialized. Call initialize() only once.")
                }
            }
            prev
        }

        // Tracked for every call, duplicates included, with the observed state, so repeated
        // initialize() calls are visible in telemetry.
        SPLogger.track(
            LogLevel.ALL,
            "sdk_init_start",
            "init_state" to previousState.name.lowercase(),
            "already_initialized" to (previousState == InitializationState.INITIALIZED).toString(),
        )

        // Duplicate or concurrent calls return here without waiting for the first call to finish.
        if (previousState != InitializationState.UNINITIALIZED) {
            return
        }

        try {
            Deprecation.reset()
            // The context must be stored before the lazy avatarCore is touched below, because
            // createAvatarCore builds its AssetLoader from it.
            this.context = context.applicationContext
            this.appId = appId
            config = configuration
            AvatarManager.initialize(context)
            SPLogger.init(context, configuration.region)
            // Runs after SPLogger.init so the configured pass-through level applies from here on.
            setLogLevel(configuration.logLevel)
            // Only touches the lazy property to force its creation off the caller's thread; the
            // value is discarded.
            GlobalScope.launch(Dispatchers.Default) { avatarCore }
            SPLogger.track(LogLevel.ALL, "sdk_initialized")
            // Fire-and-forget connection warmup against the configured API host.
            CoroutineScope(Dispatchers.IO).launch {
                AvatarKitClient.preconnect()
            }
            // Best-effort, fire-and-forget server-side warmup; not needed in
            // ON_DEVICE mode.
            CoroutineScope(Dispatchers.Default).launch {
                // config is read when the coroutine runs, not when it is launched, so a mode
                // change made right after initialize() may already apply.
                if (config.drivingServiceMode != DrivingServiceMode.ON_DEVICE) {
                    AvatarKitClient.warmup()
                }
            }
            // The background jobs are only launched at this point, not finished, so the core and
            // the warmups may still be running when initialize() returns.
            synchronized(initializeLock) {
                initializationState = InitializationState.INITIALIZED
            }
        } catch (e: Exception) {
            // Resetting to UNINITIALIZED lets the app retry; fields assigned before the failure
            // keep their values.
            synchronized(initializeLock) {
                initializationState = InitializationState.UNINITIALIZED
            }
            SPLogger.track(
                LogLevel.ERROR,
                "sdk_startup",
                "reason" to (e.message ?: e.javaClass.simpleName),
            )
            throw e
        }
    }

    /**
     * Swaps in a copy of config that differs only in drivingServiceMode; because config is
     * lateinit, this throws if initialize() never set it.
     */
    fun setDrivingServiceModeForTesting(mode: DrivingServiceMode) {
        val old = this.config
        this.config = old.copy(drivingServiceMode = mode)
    }

    fun setRenderQuality(quality: RenderQuality) {
        // The isInitialized check turns an early call into an IllegalStateException with a clear
        // message instead of the lateinit access error.
        check(::config.isInitialized) { "[AvatarSDK] setRenderQuality: SDK not initialized" }
        val old = this.config
        this.config = old.copy(renderQuality = quality)
    }

    /**
     * The host is derived from the region: regions starting with cn- get one domain suffix and all
     * others another, with the region inserted unchanged after api.
     */
    internal val serverUrl: String
        get() {
            val region = config.region
            return if (region.startsWith("cn-")) {
                "api.$region.spatialwalk.top"
            } else {
                "api.$region.vallavex.ai"
            }
        }

    internal val apiBaseUrl: String get() = apiBaseUrlOverride ?: "https://$serverUrl"

    /**
     * The Kotlin-side level is always set; the native call is skipped with a warning when the
     * library isn't loaded, so initialize() does not fail for that reason.
     */
    private fun setLogLevel(logLevel: LogLevel) {
        SPLogger.setPassThroughLevel(logLevel)
        if (!AvatarCore.nativeLibLoaded) {
            SPLogger.w(LOG_TAG, "Skip nativeSetLogLevel: native library not loaded")
            return
        }
        AvatarCore.nativeSetLogLevel(logLevel.toNativeLogLevelCode())
    }

    /**
     * Levels map to increasing integers for the native side, OFF as 0 up to ALL as 3.
     */
    private fun LogLevel.toNativeLogLevelCode(): Int = when (this) {
        LogLevel.OFF -> 0
        LogLevel.ERROR -> 1
        LogLevel.WARNING -> 2
        LogLevel.ALL -> 3
    }


    /**
     * Loads the unified model through an AssetLoader built from the stored context and wraps it in
     * the template config that the core is built from.
     */
    private fun createAvatarCore(): AvatarCore {
        val assetLoader = AssetLoader(context)
        val unifiedModelData = assetLoader.loadUnifiedModel()
        val templateConfig = AvatarTemplateConfig(unifiedModelData)
        return AvatarCore(templateConfig);
    }

    /**
     * Decode a [Message] carrying a [ServerResponseAnimation] oneof case into
     * per-keyframe [AnimationFrame]s.
     *
     * The returned frames share the shape-parameter array of [shapeBaselineFrame]
     * for every frame.
     *
     * @param rawMessage Binary [Message] protobuf bytes.
     * @param shapeBaselineFrame Source of the shape-parameter array.
     * @param expectedAvatarId Optional avatar-mismatch guard. When non-empty and
     *   the message carries a non-empty `avatar_id`, the two must match.
     * @throws [AvatarKitException] with [AvatarError.InvalidAnimationData] when
     *   the bytes can't be parsed, the wire payload doesn't carry a
     *   `ServerResponseAnimation`, or the avatar id doesn't match.
     */
    @Throws(AvatarKitException::class)
    fun decodeAnimationFrames(
        rawMessage: ByteArray,
        shapeBaselineFrame: AnimationFrame,
        expectedAvatarId: String? = null,
    ): List<AnimationFrame> {
        // Any parse failure, whatever its type, is reported as InvalidAnimationData, and the
        // original cause is not attached.
        val message = try {
            Message.parseFrom(rawMessage)
        } catch (e: Exception) {
            throw AvatarKitException(AvatarError.InvalidAnimationData)
        }
        // A null here means the message does not carry the animation case, which is reported the
        // same way as a parse failure.
        val sra = message.serverResponseAnimation
            ?: throw AvatarKitException(AvatarError.InvalidAnimationData)

        // The mismatch check applies only when both ids are non-empty. For example, expected a1
        // with incoming empty passes, while expected a1 with incoming b2 throws.
        if (!expectedAvatarId.isNullOrEmpty()) {
            val incomingId = sra.avatarId
            if (!incomingId.isNullOrEmpty() && incomingId != expectedAvatarId) {
                throw AvatarKitException(AvatarError.InvalidAnimationData)
            }
        }

        // Produces one frame per keyframe, in order, with each pose list copied into a new
        // FloatArray; an empty keyframe list yields an empty result.
        return sra.animation.keyframesList.map { kfi ->
            AnimationFrame(
                shapeParams = shapeBaselineFrame.shapeParams,
                expParams = kfi.expressionList.toFloatArray(),
                rotation = kfi.rotationList.toFloatArray(),
                translation = kfi.translationList.toFloatArray(),
                neckPose = kfi.neckPoseList.toFloatArray(),
                jawPose = kfi.jawPoseList.toFloatArray(),
                eyePose = kfi.eyePoseList.toFloatArray(),
                eyeLid = kfi.eyeLidList.toFloatArray(),
            )
        }
    }

    /**
     * Returns 0 for unparseable bytes, for a message without the animation case and for an empty
     * animation alike, so the result cannot tell these apart.
     */
    fun keyframeCount(rawMessage: ByteArray): Int {
        return try {
            val message = Message.parseFrom(rawMessage)
            val sra = message.serverResponseAnimation
            sra?.animation?.keyframesCount ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Re-encodes the message keeping only keyframes in the half-open range from startFrame to
     * endFrame; returns null on a parse failure, a missing animation or an empty range after
     * clamping.
     */
    fun sliceRawAnimationMessage(
        rawMessage: ByteArray,
        startFrame: Int,
        endFrame: Int,
    ): ByteArray? {
        return try {
            val original = Message.parseFrom(rawMessage)
            val sra = original.serverResponseAnimation
            val animation = sra?.animation ?: return null
            val keyframes = animation.keyframesList ?: return null

            // Clamps the range to the keyframes present. With 10 keyframes, startFrame -3 and
            // endFrame 15 become 0 and 10; startFrame 12 and endFrame 15 become 12 and 10, which
            // returns null.
            val start = if (startFrame < 0) 0 else startFrame
            val end = if (endFrame > keyframes.size) keyframes.size else endFrame
            if (start >= end) return null

            // Only a slice that reaches the final keyframe keeps the source's end flag; any
            // earlier slice gets false. With 10 keyframes, slice 0 to 5 is not final, while slice
            // 5 to 10 keeps the original flag.
            val isLast = end == keyframes.size

            val newAnimation = animation.toBuilder()
                .clearKeyframes()
                .addAllKeyframes(keyframes.subList(start, end))
                .build()

            val newSra = sra.toBuilder()
                .setAnimation(newAnimation)
                .setEnd(if (isLast) sra.end else false)
                .build()

            // Every other field of the original message is kept through toBuilder; only the
            // animation payload is replaced.
            val newMessage = original.toBuilder()
                .setServerResponseAnimation(newSra)
                .build()

            newMessage.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    // ==================== Device Support Check ====================

    // Cached result of deviceScore().
    @Volatile
    internal var cachedDeviceScore: DeviceScore? = null
        /**
         * Stays null until deviceScore() finishes its first computation; ensureDeviceScoreCached
         * checks it to skip work.
         */
        private set

    // ==================== Telemetry Sampling Bypass ====================

    /**
     * When `true`, telemetry sampling is bypassed. Default `false`.
     */
    @Volatile
    var bypassTelemetrySampling: Boolean = false

    /**
     * Device score from benchmark.
     */
    data class DeviceScore(val cpuScore: Int, val gpuScore: Int)

    /** Minimum benchmark CPU score for a device to count as supported. */
    private const val CPU_SCORE_THRESHOLD = 40

    /** SoC support map, keyed by lower-case SoC model. */
    private val socSupportMap: Map<String, Boolean> = mapOf(
        // --- Qualcomm Snapdragon ---
        "sun" to true, "sm8750" to true,
        "pineapple" to true, "sm8650" to true,
        "sm8635" to true, "kalama" to true,
        "sm8550" to true, "palima" to true,
        "sm8475" to true, "taro" to true, "waipio" to true,
        "sm8450" to true,
        "lahaina" to true, "sm8350" to true,
        "kona" to true, "sm8250" to true,
        "msmnile" to true, "sm8150" to true,
        "sm7675" to true, "crow" to true,
        "sm7550" to true, "ukee" to true,
        "sm7475" to true, "parrot" to true,
        "sm7435" to true, "diwali" to true,
        "sm7450" to true, "yupik" to true,
        "sm7325" to true, "sm7350" to true, "lito" to true,
        "sm7225" to true, "sm7250" to true,

        // --- MediaTek Dimensity ---
        "mt6991" to true, "mt6989" to true,
        "mt6985" to true, "mt6983" to true,
        "mt6896" to true, "mt6895" to true,
        "mt6893" to true, "mt6891" to true, "mt6889" to true,
        "mt6885" to true,
        "mt6886" to true,
        "mt6877" to true,
        "mt6878" to true,

        // --- Google Tensor ---
        "laguna" to true, "zumapro" to true,
        "zuma" to true, "cloudripper" to true,
        "gs101" to true, "slider" to true, "whitechapel" to true,

        // --- Samsung Exynos ---
        "s5e9945" to true,
        "s5e9925" to true,
        "s5e9840" to true,
        "s5e9830" to true,
        "s5e8845" to true,
        "s5e8835" to true,
        "s5e8825" to true
    )

    /** Device model deny set, matched against [Build.MODEL]. */
    private val deviceModelDenySet: Set<String> = setOf(
        "ALN-AL80", "ALN-AL00", "ALN-AL10", "LEM-AL00", "NCO-AL00",
        "WDY-LX2", "ALT-NX1", "CLK-LX2", "JDY-LX2", "NTH-AN00",

        "SM-T220", "SM-T500",

        "SM-A217F", "SM-A042F", "SM-A125F", "SM-A055M", "SM-P615",

        "25040RP0AG", "22011119TI", "M2003J15SC", "2409BRN2CC",
        "M2007J1SC", "XIG03", "23054RA19C", "2201116TG",

        "V2312A", "V2353A",

        "V2249", "CPH2579",

        "PERM10", "PGAM10", "PFEM10",

        "NE2210",

        "RMX3841", "Lenovo TB-J606F", "Dream_tablet_Overlook"
    )

    /**
     * Build.SOC_MODEL exists only from API 31, so on older devices the field access throws and
     * Build.HARDWARE is used instead; both are lower-cased to match the map keys.
     */
    private fun getDeviceSoC(): String {
        return try {
            Build.SOC_MODEL.lowercase()
        } catch (_: Throwable) {
            Build.HARDWARE.lowercase()
        }
    }

    /**
     * Check if the device is supported.
     *
     * Decision order: model deny list → SoC list → benchmark fallback
     * (cpuScore >= [CPU_SCORE_THRESHOLD]).
     *
     * @return true if the device is supported
     */
    suspend fun isDeviceSupported(): Boolean {
        // The SoC name drives the map lookup, the manufacturer-plus-model string goes only to
        // telemetry, and the deny check uses Build.MODEL alone.
        val soc = getDeviceSoC()
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"

        var supported: Boolean
        val source: String
        var cpuScore: Int? = null
        var gpuScore: Int? = null

        // Layer 1: Model deny list (explicit blacklist)
        if (Build.MODEL in deviceModelDenySet) {
            // A denied model is unsupported even when its SoC appears in the map.
            supported = false
            source = "device_model_deny"
        }
        // Layer 2: SoC list
        else if (soc in socSupportMap) {
            // The map value decides the result, and the !! cannot fail because the key was just
            // found.
            supported = socSupportMap[soc]!!
            source = "soc_list"
        }
        // Layer 3: Benchmark fallback
        else {
            // Only this path runs the benchmark and reports scores; with a threshold of 40, a CPU
            // score of 39 means unsupported.
            val score = deviceScore()
            cpuScore = score.cpuScore
            gpuScore = score.gpuScore
            supported = score.cpuScore >= CPU_SCORE_THRESHOLD
            source = "benchmark"
        }

        val dsEntries = mutableListOf(
            "device_model" to model,
            "soc" to soc,
            "supported" to supported.toString(),
            "source" to source
        )
        // The score keys are added only on the benchmark path, since both stay null otherwise.
        cpuScore?.let { dsEntries.add("cpu_score" to it.toString()) }
        gpuScore?.let { dsEntries.add("gpu_score" to it.toString()) }

        SPLogger.track(LogLevel.ALL, "device_support_check", *dsEntries.toTypedArray())

        return supported
    }

    /**
     * Swallows every failure, so it never throws; the cache stays null after a failure, and a
     * later deviceScore() call computes again.
     */
    private suspend fun ensureDeviceScoreCached() {
        if (cachedDeviceScore != null) return
        try { deviceScore() } catch (_: Throwable) { }
    }

    /**
     * Benchmark. 1st call computes the score, subsequent calls return cache.
     */
    suspend fun deviceScore(): DeviceScore {
        // The cache is set only after a full computation, so concurrent first calls may each
        // compute, and the last write wins.
        cachedDeviceScore?.let {
            return it
        }

        val result = coroutineScope {
            // Starts at 1, the lowest score, which is kept when the frequency file is missing,
            // unreadable or not a number.
            var cpuScore = 1

            try {
                // Reads only cpu7's maximum frequency, in kHz; a device without that path keeps
                // the score at 1.
                val maxFreqFile = java.io.File("/sys/devices/system/cpu/cpu7/cpufreq/scaling_max_freq")
                if (maxFreqFile.exists()) {
                    val maxFreqKHz = maxFreqFile.readText().trim().toLongOrNull()
                    if (maxFreqKHz != null) {
                        val freqMHz = maxFreqKHz / 1000.0
                        // Maps 800 MHz linearly to score 1 and 3500 MHz to score 100, clamped to
                        // 1..100. For example, 2400000 kHz is 2400 MHz, giving 1 + 1600*99/2700 ≈
                        // 59.67, which truncates to 59.
                        cpuScore = (1.0 + (freqMHz - 800.0) * 99.0 / 2700.0)
                            .toInt().coerceIn(1, 100)
                    }
                }
            } catch (_: Throwable) { }

            SPLogger.d(LOG_TAG, "deviceScore: cpu=$cpuScore")

            // gpuScore is fixed at 99; only the CPU value varies between devices.
            DeviceScore(cpuScore, 99)
        }

        cachedDeviceScore = result
        return result
    }

    /** Lets a wrapping SDK report its own package name and version. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun inject(opaque: Any?) {
        // Any argument that isn't a Map is ignored; each key is applied via toString only when
        // present and non-null, so absent keys keep their earlier values.
        val bundle = opaque as? Map<*, *> ?: return
        bundle["sdk_package"]?.let { sdkPackage = it.toString() }
        bundle["sdk_version"]?.let { injectedSdkVersion = it.toString() }
    }

    /**
     * Package name reported by default until inject() overrides it.
     */
    internal var sdkPackage: String = "vallavex-android-sdk"
    internal var injectedSdkVersion: String? = null

    /**
     * Being const, the value is inlined into referencing code when that code is compiled.
     */
    const val version = "1.3.1"

    /**
     * Only initialize() changes this state; a failed start returns to UNINITIALIZED, and
     * INITIALIZED is never left.
     */
    private enum class InitializationState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
    }

}
