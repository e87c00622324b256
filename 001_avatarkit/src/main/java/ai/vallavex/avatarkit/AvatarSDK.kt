package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.audio.OpusUplinkEncoder
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.avatar.AvatarTemplateConfig
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.utils.AssetLoader
import ai.vallavex.avatarkit.utils.Deprecation

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

const val DEFAULT_REGION = "us-west"
/**
 * Default opusBitrate for every AudioFormat built without one.
 */
const val DEFAULT_OPUS_BITRATE = 48000
const val OPUS_DECODE_SAMPLE_RATE = 48000

/**
 * Main entry point for the AvatarKit SDK.
 * Use this object to initialize the SDK and configure global settings.
 */
@SuppressLint("StaticFieldLeak")
object AvatarSDK {

    private const val LOG_TAG = "SDK"
    const val version = "1.3.3"

    private enum class InitializationState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    private val initializeLock = Any()

    @Volatile
    private var initializationState: InitializationState = InitializationState.UNINITIALIZED

    @Volatile
    internal var cachedDeviceScore: DeviceScore? = null
        private set

    // When true, telemetry events bypass sampling. Intended for tests.
    @Volatile
    var bypassTelemetrySampling: Boolean = false

    /**
     * Test-only: enables the file mirror in [TelemetryMirror], writing telemetry events
     * to [file]. Pass `null` to fall back to the default behavior.
     */
    fun enableTelemetryMirrorForTesting(file: File?) {
        TelemetryMirror.enable(file)
    }

    /**
     * The Android application context
     */
    lateinit var context: Context
        private set
    
    /**
     * The APP_ID for AvatarKit
     */
    var appId: String = ""
        private set

    /**
     * The global configuration used by this SDK
     */
    lateinit var config: Configuration
        private set
    
    /**
     * Whether the Android context has been registered by [initialize].
     */
    val isContextInitialized: Boolean
        get() = ::context.isInitialized
    
    /**
     * The avatar engine used by this SDK, created on first use.
     */
    internal val avatarCore: AvatarCore by lazy {
        // If createAvatarCore throws, lazy keeps no value and the next access tries again. The
        // first access must come after initialize(), because createAvatarCore reads the lateinit
        // context.
        createAvatarCore()
    }

    /**
     * Start and end time of the template load, kept until the init trace records it.
     */
    @Volatile
    internal var templateLoadWindow: Pair<Long, Long>? = null

    /**
     * Host of the HTTP API for the configured region: `api.<region>.<domain>`,
     * with a separate domain for `cn-` regions.
     */
    internal val serverUrl: String
        get() {
            // A region starting with "cn-" selects the second domain and any other region the
            // first. The region always appears as the second label of the host.
            val r = config.region
            val host = if (r.startsWith("cn-")) "avatar-cn.example" else "avatar.example"
            return "api.$r.$host"
        }

    /**
     * Base URL for HTTP APIs. Tests may override it via [apiBaseUrlOverride].
     */
    internal val apiBaseUrl: String
        get() = apiBaseUrlOverride ?: "https://$serverUrl"

    /**
     * The override replaces the whole base URL, scheme included, not just the host.
     */
    @VisibleForTesting
    internal var apiBaseUrlOverride: String? = null

    /**
     * Session Token for authentication.
     */
    var sessionToken: String = ""

    /**
     * The user ID associated with the current session.
     */
    var userId: String = ""

    // Client-side render-resolution cap. Off by default.
    @Volatile internal var renderResolutionCapEnabled: Boolean = false
        private set
    @Volatile internal var renderResolutionMaxHeight: Int = 1440
        private set

    /**
     * Apply (or clear) a client-side render-resolution cap and notify all registered views.
     *
     * @param enabled Set `true` to apply the cap; `false` to remove it.
     * @param maxHeight Maximum render height in pixels; must be positive. Default 1440.
     */
    fun setRenderResolutionCap(enabled: Boolean, maxHeight: Int = 1440) {
        // require throws IllegalArgumentException before any field changes, so a rejected height
        // leaves the previous cap in place.
        require(maxHeight > 0) { "[AvatarSDK] setRenderResolutionCap: maxHeight must be positive" }
        renderResolutionCapEnabled = enabled
        renderResolutionMaxHeight = maxHeight
        // Views are notified only after both fields have been written.
        AvatarViewRegistry.applyResolutionCapToAll()
    }

    internal fun updateResolvedRegion(resolved: String) {
        // Ignored until initialize() has set the configuration.
        if (!::config.isInitialized) return
        // Same region: no copy and no log. A different one replaces the whole config object with a
        // copy.
        if (config.region == resolved) return
        config = config.copy(region = resolved)
        SPLogger.i(LOG_TAG, "resolved region → $resolved")
    }

    /**
     * SDK package identifier for telemetry.
     */
    internal var sdkPackage: String = "avatarkit-android-sdk"

    /**
     * SDK version injected through [inject].
     */
    internal var injectedSdkVersion: String? = null

    /**
     * SDK internal API for integrators to inject metadata.
     * Not intended for end-users.
     *
     * @param opaque A map; the values of the keys `"sdk_package"` and `"sdk_version"`
     *   are stored as strings, anything else is ignored.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    fun `inject`(opaque: Any?) {
        // A non-map or null argument is ignored. Keys with null values leave the current values
        // unchanged, and other values are stored via toString().
        val map = opaque as? Map<*, *>
        map?.let {
            it["sdk_package"]?.let { v -> sdkPackage = v.toString() }
            it["sdk_version"]?.let { v -> injectedSdkVersion = v.toString() }
        }
    }

    /**
     * SoC models that are reported as supported without running the benchmark.
     */
    private val socSupportMap: Map<String, Boolean> = mapOf(
        "sun"                     to true,
        "sm8750"                  to true,
        "pineapple"               to true,
        "sm8650"                  to true,
        "sm8635"                  to true,
        "kalama"                  to true,
        "sm8550"                  to true,
        "palima"                  to true,
        "sm8475"                  to true,
        "taro"                    to true,
        "waipio"                  to true,
        "sm8450"                  to true,
        "lahaina"                 to true,
        "sm8350"                  to true,
        "kona"                    to true,
        "sm8250"                  to true,
        "msmnile"                 to true,
        "sm8150"                  to true,
        "sm7675"                  to true,
        "crow"                    to true,
        "sm7550"                  to true,
        "ukee"                    to true,
        "sm7475"                  to true,
        "parrot"                  to true,
        "sm7435"                  to true,
        "diwali"                  to true,
        "sm7450"                  to true,
        "yupik"                   to true,
        "sm7325"                  to true,
        "sm7350"                  to true,
        "lito"                    to true,
        "sm7225"                  to true,
        "sm7250"                  to true,
        "mt6991"                  to true,
        "mt6989"                  to true,
        "mt6985"                  to true,
        "mt6983"                  to true,
        "mt6896"                  to true,
        "mt6895"                  to true,
        "mt6893"                  to true,
        "mt6891"                  to true,
        "mt6889"                  to true,
        "mt6885"                  to true,
        "mt6886"                  to true,
        "mt6877"                  to true,
        "mt6878"                  to true,
        "laguna"                  to true,
        "zumapro"                 to true,
        "zuma"                    to true,
        "cloudripper"             to true,
        "gs101"                   to true,
        "slider"                  to true,
        "whitechapel"             to true,
        "s5e9945"                 to true,
        "s5e9925"                 to true,
        "s5e9840"                 to true,
        "s5e9830"                 to true,
        "s5e8845"                 to true,
        "s5e8835"                 to true,
        "s5e8825"                 to true,
    )

    /**
     * Device models that are always reported as unsupported.
     * Checked before the SoC allow-list.
     */
    private val deviceModelDenySet: Set<String> = setOf(
        "ALN-AL80", "ALN-AL00", "ALN-AL10",
        "LEM-AL00",
        "NCO-AL00",
        "WDY-LX2",
        "ALT-NX1",
        "CLK-LX2",
        "JDY-LX2",
        "NTH-AN00",
        "SM-T220", "SM-T500",
        "SM-A217F", "SM-A042F", "SM-A125F", "SM-A055M",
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
        "PERM10", "PGAM10", "PFEM10",
        "NE2210",
        "RMX3841",
        "Lenovo TB-J606F",
        "Dream_tablet_Overlook",
    )

    /**
     * Get the lower-cased SoC model of the current device, falling back to
     * `Build.HARDWARE` where `Build.SOC_MODEL` is unavailable.
     */
    private fun getDeviceSoC(): String {
        // Catching Throwable also covers the error thrown when SOC_MODEL is missing below API 31.
        // Both values are lower-cased to match the keys of socSupportMap.
        return try {
            Build.SOC_MODEL.lowercase()
        } catch (e: Throwable) {
            // Build.SOC_MODEL only exists on API 31+.
            Build.HARDWARE.lowercase()
        }
    }

    private const val CPU_SCORE_THRESHOLD = 40

    /**
     * Check if the current device is supported by AvatarKit.
     * Denied device models are unsupported, listed SoCs use the list, and any other
     * device needs a benchmark CPU score of at least 40.
     */
    suspend fun isDeviceSupported(): Boolean {
        val soc = getDeviceSoC()
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"
        val deviceModel = Build.MODEL

        val supported: Boolean
        val source: String
        var cpuScore: Int? = null
        var gpuScore: Int? = null

        when {
            // The deny check uses Build.MODEL alone, matched exactly and case-sensitively. It runs
            // before the SoC list, so a denied model is unsupported even on a listed SoC.
            deviceModelDenySet.contains(deviceModel) -> {
                supported = false
                source = "device_model_deny"
            }
            socSupportMap.containsKey(soc) -> {
                // containsKey has already matched and the map holds no null values, so this lookup
                // returns a Boolean.
                supported = socSupportMap[soc]!!
                source = "soc_list"
            }
            else -> {
                // Benchmarking runs only when neither list decides. Unlike
                // ensureDeviceScoreCached, an exception from deviceScore propagates to the caller.
                val score = deviceScore()
                cpuScore = score.cpuScore
                gpuScore = score.gpuScore
                // The threshold is inclusive: a score of 40 is supported, 39 is not.
                supported = score.cpuScore >= CPU_SCORE_THRESHOLD
                source = "benchmark"
            }
        }

        // cpu_score and gpu_score are attached only when the benchmark ran. For list decisions
        // both stay null and are left out.
        SPLogger.track(
            LogLevel.ALL,
            "device_support_check",
            "device_model" to model,
            "soc" to soc,
            "supported" to "$supported",
            "source" to source,
            *listOfNotNull(
                cpuScore?.let { "cpu_score" to "$it" },
                gpuScore?.let { "gpu_score" to "$it" },
            ).toTypedArray()
        )
        return supported
    }

    /**
     * Evaluate device score. The result is cached after the first evaluation.
     * @return Device score
     */
    suspend fun deviceScore(): DeviceScore {
        // The cache is not locked, so two first calls can both compute a score. The later write
        // wins.
        cachedDeviceScore?.let { return it }
        val score = coroutineScope {
            var cpuScore = 1

            try {
                // On devices without a cpu7 entry the file is absent and cpuScore stays 1.
                val maxFreqFile = java.io.File("/sys/devices/system/cpu/cpu7/cpufreq/scaling_max_freq")
                if (maxFreqFile.exists()) {
                    val maxFreqKHz = maxFreqFile.readText().trim().toLongOrNull()
                    if (maxFreqKHz != null) {
                        val freqMHz = maxFreqKHz / 1000.0
                        // This maps 800 MHz to 1 and 3500 MHz to 100 linearly, clamped to 1..100.
                        // For example, 2400000 kHz gives 2400 MHz, then 1 + 1600 * 99 / 2700 ≈
                        // 59.7, which truncates to 59. The threshold of 40 is reached at about
                        // 1864 MHz.
                        cpuScore = (1.0 + (freqMHz - 800.0) * 99.0 / 2700.0)
                            .toInt().coerceIn(1, 100)
                    }
                }
            } catch (_: Throwable) { }

            SPLogger.d(LOG_TAG, "deviceScore: cpu=$cpuScore")

            // The GPU score is always 99.
            DeviceScore(cpuScore, 99)
        }
        cachedDeviceScore = score
        return score
    }

    /**
     * Ensure device score has been computed and cached.
     * Failures are ignored.
     */
    private suspend fun ensureDeviceScoreCached() {
        // Returns early so a cached score is never recomputed. Errors are swallowed because this
        // runs as a background warm-up.
        if (cachedDeviceScore != null) return
        try {
            deviceScore()
        } catch (_: Throwable) {
            // Benchmark failure must not affect the caller
        }
    }

    /**
     * Set the minimum log level for print output and, when the native library is
     * loaded, for the native core.
     *
     * @param logLevel Minimum log level to print
     */
    private fun setLogLevel(logLevel: LogLevel) {
        SPLogger.setPassThroughLevel(logLevel)
        // The pass-through level is applied even when the native library is absent. Only the
        // native call is skipped.
        if (!AvatarCore.nativeLibLoaded) {
            SPLogger.w(LOG_TAG, "Skip nativeSetLogLevel: native library not loaded")
            return
        }
        AvatarCore.nativeSetLogLevel(toNativeLogLevelCode(logLevel))
    }

    /**
     * The native codes rise with verbosity: OFF=0, ERROR=1, WARNING=2, ALL=3.
     */
    private fun toNativeLogLevelCode(logLevel: LogLevel): Int = when (logLevel) {
        LogLevel.OFF -> 0
        LogLevel.ERROR -> 1
        LogLevel.WARNING -> 2
        LogLevel.ALL -> 3
    }

    /**
     * Initialize the SDK with the given application context and configuration.
     *
     * Only the first call has an effect; later calls log a warning and return.
     *
     * @param context The Android [Context] (preferably application context)
     * @param appId The AvatarKit APP_ID
     * @param configuration The SDK configuration
     */
    fun initialize(context: Context, appId: String, configuration: Configuration) {
        // This check runs before the state lock, so a blank appId throws without changing the
        // state. It reads context.applicationContext directly because this.context is not set yet.
        if (appId.isBlank()) {
            val err = "Failed to initialize AvatarSDK: appId is required. " +
                "Get your appId at https://console.avatar.example/"
            // Report the failed init attempt before throwing.
            OtelDirectLog.emitInitError(
                context.applicationContext,
                "sdk_init_failed",
                "missing_app_id",
                err,
                "",
                configuration.region,
                configuration.drivingServiceMode.name.lowercase(),
            )
            throw IllegalArgumentException(err)
        }
        // The check and the move to INITIALIZING happen under one lock, so of several concurrent
        // callers only the one that sees UNINITIALIZED goes on to initialize. The others only log.
        val previousState = synchronized(initializeLock) {
            val prev = initializationState
            when (prev) {
                InitializationState.INITIALIZED -> Log.w(LOG_TAG, "AvatarSDK already initialized. Call initialize() only once.")
                InitializationState.INITIALIZING -> Log.w(LOG_TAG, "AvatarSDK initialization already in progress, skip duplicate initialize call.")
                InitializationState.UNINITIALIZED -> {
                    initializationState = InitializationState.INITIALIZING
                }
            }
            prev
        }
        SPLogger.track(
            LogLevel.ALL,
            "sdk_init_start",
            "init_state" to previousState.name.lowercase(),
            "already_initialized" to "${previousState == InitializationState.INITIALIZED}",
        )
        // Duplicate calls still emit sdk_init_start with the state they saw before returning, so
        // repeated initialize() calls show up in telemetry.
        if (previousState != InitializationState.UNINITIALIZED) {
            return
        }
        val initStartMs = System.currentTimeMillis()
        try {
            // Deprecation state is reset before any configuration is stored.
            Deprecation.reset()

            // Storing the application context, not the caller's, keeps this static field from
            // holding on to an Activity.
            this.context = context.applicationContext
            this.appId = appId
            this.config = configuration

            // Opus uplink needs a supported sample rate; otherwise fall back to raw PCM.
            val cfgAudio = configuration.audioFormat
            // Only PCM input is checked. For any other inputAudioFormat the Opus flag is kept as
            // configured.
            if (cfgAudio.opusUplinkEnabled &&
                cfgAudio.inputAudioFormat == AudioCodec.PCM &&
                cfgAudio.sampleRate !in AudioFormat.opusUplinkSampleRates
            ) {
                Log.w(LOG_TAG, "opusUplinkEnabled=true but sampleRate=${cfgAudio.sampleRate} is not " +
                    "Opus-compatible (supported: ${AudioFormat.opusUplinkSampleRates}); " +
                    "disabling Opus uplink, sending raw PCM.")
                // The copy keeps the sample rate, bitrate and codec and passes false as the last
                // argument, which turns Opus uplink off for this session.
                config = configuration.copy(
                    audioFormat = AudioFormat(cfgAudio.sampleRate, cfgAudio.opusBitrate, cfgAudio.inputAudioFormat, false)
                )
                SPLogger.track(
                    LogLevel.WARNING, "opus_uplink_disabled_unsupported_rate",
                    "sample_rate" to "${cfgAudio.sampleRate}",
                    "supported_rates" to AudioFormat.opusUplinkSampleRates.joinToString(","),
                )
            }

            AvatarManager.initialize(context)

            // Resolve the region, then start telemetry and record the init trace.
            val requestedRegion = configuration.region
            val appCtx = context.applicationContext
            // This reads config.region after RegionResolver.start returns rather than
            // requestedRegion, so telemetry and the trace use whatever region is current then.
            CoroutineScope(Dispatchers.IO).launch {
                val regStartMs = System.currentTimeMillis()
                RegionResolver.start(appCtx, appId, version, requestedRegion)
                val regEndMs = System.currentTimeMillis()

                SPLogger.init(appCtx, config.region)
                val telemEndMs = System.currentTimeMillis()

                val initTrace = OtelTrace.startInitTrace(initStartMs, mapOf(
                    "region" to config.region,
                    "dsm" to config.drivingServiceMode.name.lowercase(),
                ))
                initTrace.span("prepare", initStartMs, regStartMs)
                initTrace.span("resolve_region", regStartMs, regEndMs)
                initTrace.span("init_telemetry", regEndMs, telemEndMs)
                // The template span is added only if the template coroutine has already stored its
                // window. If it finishes later, the trace ends without that span.
                templateLoadWindow?.let { (s, e) ->
                    initTrace.span("load_template", s, e)
                    // Cleared after use so one load window is recorded in at most one trace.
                    templateLoadWindow = null
                }
                initTrace.end(true, telemEndMs)
                SPLogger.flushLogsIfNeeded()
                ClockSync.start(appId, version)
            }
            // Install the foreground re-sync observer when the application context is an Application.
            (this.context.applicationContext as? Application)?.let { ClockSync.installForegroundObserver(it) }

            setLogLevel(configuration.logLevel)

            // Initialize AvatarCore asynchronously and remember how long the template load took.
            GlobalScope.launch(Dispatchers.Default) {
                val templateLoadStartMs = System.currentTimeMillis()
                // Reading avatarCore triggers the lazy createAvatarCore, so the measured window
                // covers the asset load and core construction. Any later access waits on the same
                // lazy lock.
                val coreVersion = try {
                    AvatarSDK.avatarCore.getVersion()
                } catch (t: Throwable) {
                    // The lazy keeps no value, so a later access tries again.
                    SPLogger.w(LOG_TAG, "AvatarCore initialization failed: ${t.message ?: t.javaClass.simpleName}")
                    return@launch
                }
                val templateLoadEndMs = System.currentTimeMillis()
                // The region coroutine above adds this window to the init trace.
                templateLoadWindow = templateLoadStartMs to templateLoadEndMs
                SPLogger.i(LOG_TAG, "AvatarCore initialized, version: $coreVersion")
            }

            SPLogger.track(LogLevel.ALL, "sdk_initialized")

            // Cache the device score in the background.
            CoroutineScope(Dispatchers.Default).launch {
                ensureDeviceScoreCached()
            }

            // The state becomes INITIALIZED while the background coroutines may still be running.
            // A failure inside them does not reset the state.
            synchronized(initializeLock) {
                initializationState = InitializationState.INITIALIZED
            }
        } catch (e: Exception) {
            synchronized(initializeLock) {
                initializationState = InitializationState.UNINITIALIZED
            }
            SPLogger.track(LogLevel.ERROR, "sdk_startup", "reason" to (e.message ?: e.javaClass.simpleName))
            // Best-effort telemetry; never mask the original exception.
            try {
                // The failure trace starts at initStartMs, so its duration covers the whole failed
                // attempt.
                OtelTrace.startInitTrace(initStartMs)
                    .end(false, System.currentTimeMillis(), mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            } catch (_: Throwable) { /* never mask the original failure */ }
            // The original exception is rethrown after the telemetry, which cannot replace it
            // because its own errors are swallowed.
            throw e
        }
    }

    private fun createAvatarCore(): AvatarCore {
        val assetLoader = AssetLoader(context)
        SPLogger.track(LogLevel.ALL, "template_init_start", "stage" to "sdk_init")
        val t0 = System.currentTimeMillis()
        val modelData = try {
            assetLoader.loadUnifiedModel()
        } catch (t: Throwable) {
            val reason = t.message ?: t.javaClass.simpleName
            SPLogger.track(LogLevel.ERROR, "template_init", "reason" to reason, "stage" to "sdk_init")
            val elapsed = (System.currentTimeMillis() - t0).toDouble()
            // A failed load is reported as result "asset_missing" with the error text before the
            // original throwable is rethrown.
            SPLogger.logMetric(
                "template_resources_load_measure",
                elapsed,
                mapOf(
                    "file_count" to OtelLogger.LogValue.Lng(1L),
                    "cache_hit" to OtelLogger.LogValue.Bool(true),
                    "cache_type" to OtelLogger.LogValue.Str("assets"),
                    "result" to OtelLogger.LogValue.Str("asset_missing")
                ),
                mapOf("description" to (t.message ?: t.javaClass.simpleName))
            )
            throw t
        }
        val elapsed = (System.currentTimeMillis() - t0).toDouble()
        SPLogger.logMetric(
            "template_resources_load_measure",
            elapsed,
            mapOf(
                "file_count" to OtelLogger.LogValue.Lng(1L),
                "cache_hit" to OtelLogger.LogValue.Bool(true),
                "cache_type" to OtelLogger.LogValue.Str("assets"),
                "result" to OtelLogger.LogValue.Str("success")
            )
        )
        val templateConfig = AvatarTemplateConfig(modelData)
        return AvatarCore(templateConfig)
    }

    data class DeviceScore(
        val cpuScore: Int,
        val gpuScore: Int
    )

    // ===================== Test-only APIs =====================
    //
    // The following methods are for tests only and must not be used in production code.

    /**
     * Test-only: override [Configuration.drivingServiceMode].
     */
    fun setDrivingServiceModeForTesting(mode: DrivingServiceMode) {
        /**
         * config is lateinit, so calling this before initialize() throws.
         */
        config = config.copy(drivingServiceMode = mode)
    }

    /**
     * Test-only: override [Configuration.audioFormat]. Bypasses the sample-rate check
     * done by [initialize].
     */
    fun setAudioFormatForTesting(audioFormat: AudioFormat) {
        // The sample-rate check applies only in initialize(), so an Opus flag set here is kept
        // even for an unsupported rate.
        config = config.copy(audioFormat = audioFormat)
    }

    /**
     * Replace the render quality in the current configuration.
     * Throws [IllegalStateException] if the SDK is not initialized.
     */
    fun setRenderQuality(quality: RenderQuality) {
        // This guard gives a clear message instead of the lateinit access error.
        check(::config.isInitialized) { "[AvatarSDK] setRenderQuality: SDK not initialized" }
        this.config = this.config.copy(renderQuality = quality)
    }

    /**
     * Test-only: encode [pcm] as a single Opus stream and return the concatenated OGG
     * pages, or null if no encoder could be created.
     *
     * @param pcm whole-utterance PCM bytes.
     * @param sampleRate input PCM sample rate.
     * @param bitrate Opus bitrate; default 48000.
     */
    fun encodeWholePcmToOggForTesting(
        pcm: ByteArray,
        sampleRate: Int,
        bitrate: Int = 48_000,
    ): ByteArray? {
        // If no encoder can be created, the result is null and nothing needs releasing.
        val enc = OpusUplinkEncoder.create(sampleRate, bitrate) ?: return null
        try {
            val pages = enc.encode("opus-input-case", pcm, true)
            // The output size is the sum of all page sizes, and pages are copied in order. For
            // example, pages of 120 and 80 bytes give 200 bytes, with the second page starting at
            // offset 80.
            val out = ByteArray(pages.sumOf { it.size })
            var pos = 0
            for (page in pages) {
                page.copyInto(out, pos)
                pos += page.size
            }
            return out
        } finally {
            // release() runs in finally, so the encoder is freed even when encode throws.
            enc.release()
        }
    }

    /** Returns the number of keyframes in a raw animation message, or 0 if it cannot
     *  be parsed or has no animation. */
    fun keyframeCount(rawMessage: ByteArray): Int {
        return try {
            val message = Message.parseFrom(rawMessage)
            // A message without an animation response counts as 0 keyframes, the same as a parse
            // failure.
            val animation = message.serverResponseAnimation?.animation ?: return 0
            animation.keyframesCount
        } catch (_: Exception) {
            0
        }
    }

    /** Returns a copy of [rawMessage] whose animation keeps only the keyframes in
     *  `[startFrame, endFrame)`, clamped to the available range. The `end` flag is kept
     *  only when the slice reaches the last keyframe. Returns null for an empty slice,
     *  a message without animation, or on parse failure. */
    fun sliceRawAnimationMessage(rawMessage: ByteArray, startFrame: Int, endFrame: Int): ByteArray? {
        return try {
            val original = Message.parseFrom(rawMessage)
            val sourceResponse = original.serverResponseAnimation ?: return null
            val sourceAnimation = sourceResponse.animation ?: return null
            val sourceFrames = sourceAnimation.keyframesList ?: return null
            // Out-of-range bounds are clamped. With 10 frames, start -2 and end 15 become [0, 10).
            // A start of 3 with an end of 3 gives an empty slice and null.
            val cleanStart = startFrame.coerceAtLeast(0)
            val cleanEnd = endFrame.coerceAtMost(sourceFrames.size)
            if (cleanStart >= cleanEnd) return null
            // Only a slice ending at the last keyframe counts as last, whatever its start.
            val isLastSlice = cleanEnd == sourceFrames.size

            val newAnimation = sourceAnimation.toBuilder()
                .clearKeyframes()
                .addAllKeyframes(sourceFrames.subList(cleanStart, cleanEnd))
                .build()
            val newServerResponse = sourceResponse.toBuilder()
                .setAnimation(newAnimation)
                .setEnd(if (isLastSlice) sourceResponse.end else false)
                .build()
            // Every other field of the original message is carried over, and only the animation
            // response is replaced.
            original.toBuilder().setServerResponseAnimation(newServerResponse).build().toByteArray()
        } catch (_: Exception) {
            null
        }
    }

    /** Decode a raw protobuf [Message] into an ordered [AnimationFrame] list, taking the
     *  shape parameters from [shapeBaselineFrame].
     *
     *  Throws [AvatarKitException] with [AvatarError.InvalidAnimationData] when the message
     *  cannot be parsed, has no animation response, or belongs to an avatar other than
     *  [expectedAvatarId].
     */
    @Throws(AvatarKitException::class)
    fun decodeAnimationFrames(
        rawMessage: ByteArray,
        shapeBaselineFrame: AnimationFrame,
        expectedAvatarId: String? = null,
    ): List<AnimationFrame> {
        val msg = try {
            Message.parseFrom(rawMessage)
        } catch (_: Exception) {
            throw AvatarKitException(AvatarError.InvalidAnimationData)
        }
        val sar = msg.takeIf { it.hasServerResponseAnimation() }?.serverResponseAnimation
            ?: throw AvatarKitException(AvatarError.InvalidAnimationData)

        // Reject animation data that belongs to a different avatar.
        if (!expectedAvatarId.isNullOrEmpty() && sar.avatarId.isNotEmpty() && sar.avatarId != expectedAvatarId) {
            throw AvatarKitException(AvatarError.InvalidAnimationData)
        }

        // Pre-sized to the keyframe count, so the list does not grow while filling.
        val out = ArrayList<AnimationFrame>(sar.animation.keyframesCount)
        for (flame in sar.animation.keyframesList) {
            // Shape parameters always come from shapeBaselineFrame. All other parameters come from
            // the message keyframe, in keyframe order.
            out.add(
                AnimationFrame(
                    shapeBaselineFrame.shapeParams,
                    flame.expressionList.toFloatArray(),
                    flame.rotationList.toFloatArray(),
                    flame.translationList.toFloatArray(),
                    flame.neckPoseList.toFloatArray(),
                    flame.jawPoseList.toFloatArray(),
                    flame.eyePoseList.toFloatArray(),
                    flame.eyeLidList.toFloatArray(),
                )
            )
        }
        return out
    }
}
