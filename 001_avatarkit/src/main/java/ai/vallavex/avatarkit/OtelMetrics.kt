/*
 * Collects client-side measurements as OpenTelemetry histograms and pushes them over OTLP HTTP
 * every ten seconds. init must run first: it builds one SdkMeterProvider with a per-name view
 * table, and until then every record call returns without recording. recordMetric converts the
 * SDK's own attribute values into OpenTelemetry attributes and records into a cached histogram per
 * name. recordHttpClientDuration builds the HTTP semantic-convention attributes and goes through
 * recordMetric. Separately, recordMetric raises a flag, read and cleared by
 * takeBusinessMetricFlag, for any sample other than a telemetry-channel HTTP duration; shutdown
 * flushes and resets all shared state so init can run again.
 */
package ai.vallavex.avatarkit

import android.util.Base64
import android.util.Log
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.metrics.DoubleHistogram
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter
import io.opentelemetry.sdk.metrics.Aggregation
import io.opentelemetry.sdk.metrics.InstrumentSelector
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.View
import io.opentelemetry.sdk.metrics.data.AggregationTemporality
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.resources.Resource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * OpenTelemetry Metrics for AvatarKit Android
 * 
 * Uses OTLP HTTP Exporter to send metrics to Observability platform
 */
internal object OtelMetrics {
    private const val TAG = "OtelMetrics"
    private const val ENDPOINT = "https://metrics.example/api/default/v1/metrics"
    private const val USERNAME = "<TODO: metrics username>"
    private const val PASSWORD = "<TODO: metrics password>"
    private const val METER_NAME = "vallavex-avatarkit"
    private const val HTTP_CLIENT_DURATION_METRIC = "http.client.request.duration"

    // Explicit bucket boundaries for the histogram views registered below.
    private val HTTP_NETWORK_BUCKETS_MS = listOf(100.0, 200.0, 500.0, 1000.0, 2000.0, 3000.0, 4000.0, 5000.0, 10000.0, 30000.0, 60000.0, 120000.0)
    /**
     * Boundaries 0 through 28 plus 30, so 30 boundaries in all: a value of 29.5 lands in the (28,
     * 30] bucket and 31 goes to the overflow bucket above 30.
     */
    private val FPS_BUCKETS = (0..28).map { it.toDouble() } + 30.0
    private val FRAME_COUNT_BUCKETS = listOf(0.0, 50.0, 125.0, 250.0, 375.0, 500.0, 750.0, 1500.0)
    private val LOST_FRAME_BUCKETS = listOf(0.0, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 128.0, 256.0)
    private val STALL_COUNT_BUCKETS = listOf(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 10.0, 20.0, 40.0, 80.0, 160.0, 320.0)
    private val PLAYBACK_DURATION_BUCKETS_MS = listOf(0.0, 2000.0, 5000.0, 10000.0, 15000.0, 20000.0, 30000.0, 60000.0)
    private val STALL_DURATION_BUCKETS_MS = listOf(0.0, 40.0, 80.0, 160.0, 320.0, 640.0, 1280.0, 2560.0, 5120.0, 10240.0)
    /**
     * 31 boundaries from 0 to 6000 in steps of 200; for example 450 falls in (400, 600].
     */
    private val AUDIO_LATENCY_BUCKETS_MS = (0..30).map { it * 200.0 }
    private val ANIM_LATENCY_BUCKETS_MS = listOf(0.0, 200.0, 400.0, 800.0, 1600.0, 3200.0, 6400.0, 12800.0, 25600.0)
    /**
     * 20 boundaries from 5 to 100 in steps of 5, with no boundary at 0, so the first bucket holds
     * everything up to 5.
     */
    private val GPU_RENDER_BUCKETS_MS = (1..20).map { it * 5.0 }
    /**
     * 21 boundaries from 0 to 100 in steps of 5, used for percentage rates.
     */
    private val RATE_PCT_BUCKETS = (0..20).map { it * 5.0 }

    /**
     * Views match instruments by exact name, so renaming a recorded metric without updating this
     * table silently falls back to the SDK's default histogram buckets. Several names deliberately
     * share one boundary list.
     */
    private val BUCKET_PROFILES: List<Pair<String, List<Double>>> = listOf(
        "rtc_playback_avg_fps" to FPS_BUCKETS,
        "rtc_playback_duration_ms" to PLAYBACK_DURATION_BUCKETS_MS,
        "rtc_playback_frame_count" to FRAME_COUNT_BUCKETS,
        "rtc_playback_skipped_frames" to LOST_FRAME_BUCKETS,
        "rtc_playback_skip_rate_pct" to RATE_PCT_BUCKETS,
        "rtc_playback_stall_count" to STALL_COUNT_BUCKETS,
        "rtc_playback_stall_total_ms" to STALL_DURATION_BUCKETS_MS,
        "rtc_playback_stall_max_ms" to STALL_DURATION_BUCKETS_MS,
        "rtc_playback_stall_rate_pct" to RATE_PCT_BUCKETS,
        "rtc_playback_tail_discarded" to LOST_FRAME_BUCKETS,
        "rtc_playback_start_transition_missing" to LOST_FRAME_BUCKETS,
        "rtc_playback_end_transition_missing" to LOST_FRAME_BUCKETS,
        "playback_avg_fps" to FPS_BUCKETS,
        "playback_duration_ms" to PLAYBACK_DURATION_BUCKETS_MS,
        "playback_audio_duration_ms" to PLAYBACK_DURATION_BUCKETS_MS,
        "playback_animation_frame_count" to FRAME_COUNT_BUCKETS,
        "playback_jank_frame_count" to LOST_FRAME_BUCKETS,
        "playback_stall_count" to STALL_COUNT_BUCKETS,
        "playback_stall_max_ms" to STALL_DURATION_BUCKETS_MS,
        "playback_stall_total_ms" to STALL_DURATION_BUCKETS_MS,
        "playback_audio_stall_count" to STALL_COUNT_BUCKETS,
        "playback_audio_stall_max_ms" to STALL_DURATION_BUCKETS_MS,
        "playback_audio_stall_total_ms" to STALL_DURATION_BUCKETS_MS,
        "playback_gpu_render_p50_ms" to GPU_RENDER_BUCKETS_MS,
        "playback_gpu_render_p90_ms" to GPU_RENDER_BUCKETS_MS,
        "playback_gpu_render_p95_ms" to GPU_RENDER_BUCKETS_MS,
        "playback_latency_tap_1_ms" to AUDIO_LATENCY_BUCKETS_MS,
        "playback_latency_tap_2_ms" to AUDIO_LATENCY_BUCKETS_MS,
        "playback_latency_tap_4_ms" to AUDIO_LATENCY_BUCKETS_MS,
        "playback_latency_anim_0_ms" to ANIM_LATENCY_BUCKETS_MS,
        "playback_latency_anim_1_ms" to ANIM_LATENCY_BUCKETS_MS,
        "playback_latency_anim_2_ms" to ANIM_LATENCY_BUCKETS_MS,
    )
    
    /**
     * With delta temporality below, each export carries only what was recorded in the preceding
     * interval of this length.
     */
    private const val METRIC_EXPORT_INTERVAL_MS = 10_000L
    
    /**
     * Read by init and shutdown, possibly from different threads, so writes must be visible
     * without a lock.
     */
    @Volatile
    private var isInitialized = false
    
    private var meterProvider: SdkMeterProvider? = null
    /**
     * Cache of instruments keyed by metric name; it holds instruments of the current provider only
     * and is cleared on shutdown.
     */
    private val histograms = ConcurrentHashMap<String, DoubleHistogram>()
    // True once a non-telemetry metric (a real business measurement) has been
    // recorded since the flag was last taken. Distinguishes "business data" from
    // OtelMetrics' own telemetry-channel http.client.request.duration samples.
    @Volatile
    private var hasBusinessMetric: Boolean = false
    
    /**
     * Initialize OTel Metrics with OTLP HTTP export.
     */
    fun init(sdkVersion: String) {
        if (isInitialized) {
            Log.i(TAG, "Already initialized, skipping")
            return
        }

        // If either credential begins with this prefix, init returns before building anything,
        // isInitialized stays false, and every later record call is dropped at getHistogram.
        if (USERNAME.startsWith("<TODO") || PASSWORD.startsWith("<TODO")) {
            Log.w(TAG, "Credentials not configured, OTel metrics disabled")
            return
        }

        try {
            // Prefer the host-injected SDK version; fall back to the wrapper version.
            val effectiveSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion
            val baseResource = Resource.getDefault()
            val resourceAttributes =
                Attributes.builder()
                    .put("service.name", "avatarkit")
                    .put("sdk.version", effectiveSdkVersion)
                    .put("sdk.platform", "android")
                    .put("sdk.package", AvatarSDK.sdkPackage)
                    // Wrapper package version, alongside the effective version above.
                    .put("render_sdk_version", sdkVersion)
                    .put("app_id", AvatarSDK.appId)
                    .put("region", AvatarSDK.config.region)
                    .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
                    // Client-context device attributes, added only when present.
                    .apply {
                        // The attribute is added only when the client context holds a value of the
                        // matching LogValue type; a value of any other type is skipped.
                        ClientContext.current["is_emulator"]?.let {
                            if (it is OtelLogger.LogValue.Bool) put(AttributeKey.booleanKey("is_emulator"), it.v)
                        }
                    }
                    .apply {
                        ClientContext.current["device_type"]?.let {
                            if (it is OtelLogger.LogValue.Str) put(AttributeKey.stringKey("device_type"), it.v)
                        }
                    }
                    .build()

            // Attributes from the created resource win over the default resource on equal keys, so
            // service.name here replaces the default value.
            val resource = baseResource.merge(Resource.create(resourceAttributes))
            
            // Create Basic Auth header
            val credentials = "$USERNAME:$PASSWORD"
            // NO_WRAP keeps the encoded credentials on one line, as an HTTP header value must be.
            val authHeader = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
            
            // Build OTLP HTTP exporter with delta temporality.
            val spanExporter = OtlpHttpMetricExporter.builder()
                .setEndpoint(ENDPOINT)
                .addHeader("Authorization", authHeader)
                .setAggregationTemporalitySelector { AggregationTemporality.DELTA }
                .setTimeout(10, TimeUnit.SECONDS)
                .build()

            // Wrap the exporter so export results are observed.
            val exporter = OtelExportObserver.wrap(spanExporter, ENDPOINT)
            
            // Build MeterProvider
            val reader = PeriodicMetricReader.builder(exporter)
                .setInterval(METRIC_EXPORT_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .build()
            
            // The HTTP duration view and the profile views are registered on the same builder
            // before build, because views cannot be added to a provider that already exists.
            val providerBuilder = SdkMeterProvider.builder()
                .setResource(resource)
                .registerMetricReader(reader)
                .registerView(
                    InstrumentSelector.builder().setName(HTTP_CLIENT_DURATION_METRIC).build(),
                    View.builder()
                        .setAggregation(Aggregation.explicitBucketHistogram(HTTP_NETWORK_BUCKETS_MS))
                        .build(),
                )
            BUCKET_PROFILES.forEach { (name, buckets) ->
                providerBuilder.registerView(
                    InstrumentSelector.builder().setName(name).build(),
                    View.builder()
                        .setAggregation(Aggregation.explicitBucketHistogram(buckets))
                        .build(),
                )
            }
            meterProvider = providerBuilder.build()
            
            // Set only after the provider is fully built, so an exception above leaves the object
            // uninitialized and a later init call can try again.
            isInitialized = true
            Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT")
            
        } catch (e: Throwable) {
            // Throwable is caught so that a metrics setup failure is logged and never reaches the
            // host app.
            Log.w(TAG, "Failed to initialize: ${e.message}")
        }
    }
    
    /**
     * Get or create a histogram by name
     */
    private fun getHistogram(name: String): DoubleHistogram? {
        // Returns null before init or after shutdown, which makes recordMetric a no-op in those
        // states.
        val provider = meterProvider ?: return null
        // The builder passes no bucket advice, so the boundaries come from the view registered for
        // this name in init.
        return histograms.getOrPut(name) {
            provider.get(METER_NAME)
                .histogramBuilder(name)
                .build()
        }
    }
    
    /**
     * True when the `operation` attribute names a `/v1/` telemetry-channel path.
     */
    private fun operationIsTelemetryChannel(attributes: Map<String, OtelLogger.LogValue>): Boolean {
        // Only a string-typed operation attribute counts; a missing key or another value type
        // returns false.
        val op = attributes["operation"] as? OtelLogger.LogValue.Str ?: return false
        return op.v.startsWith("/v1/")
    }

    /**
     * Return and reset the business-metric flag. True iff any non-telemetry
     * metric was recorded since the last call.
     */
    internal fun takeBusinessMetricFlag(): Boolean {
        // Read and clear happen under the same lock that recordMetric uses to set the flag, so a
        // sample recorded between the read and the clear cannot be lost. Two records followed by
        // two calls give true, then false.
        return synchronized(this) { hasBusinessMetric.also { hasBusinessMetric = false } }
    }

    /** Integer-valued form of [recordMetric]. */
    fun recordMetric(name: String, value: Number, attributes: Map<String, OtelLogger.LogValue> = emptyMap()) =
        recordMetric(name, value.toDouble(), attributes)

    /** Record a metric with value and optional attributes */
    fun recordMetric(name: String, value: Double, attributes: Map<String, OtelLogger.LogValue> = emptyMap()) {
        // Early return for invalid values (NaN/Inf)
        if (value.isNaN() || value.isInfinite()) return

        // Telemetry-channel HTTP durations do not count as business metrics.
        if (name != HTTP_CLIENT_DURATION_METRIC || !operationIsTelemetryChannel(attributes)) synchronized(this) { hasBusinessMetric = true }

        // The business flag above is raised before this check, so it is set even when no provider
        // exists and the value itself is dropped.
        val histogram = getHistogram(name) ?: return

        try {
            // Attributes.empty avoids building a new empty set for the common no-attribute call.
            val otelAttributes = if (attributes.isEmpty()) {
                Attributes.empty()
            } else {
                Attributes.builder().apply {
                    for ((key, logValue) in attributes) {
                        // Each LogValue subtype maps to the attribute key type of the same kind,
                        // so a Lng value becomes a long attribute, not a double one.
                        when (logValue) {
                            is OtelLogger.LogValue.Str -> put(AttributeKey.stringKey(key), logValue.v)
                            is OtelLogger.LogValue.Bool -> put(AttributeKey.booleanKey(key), logValue.v)
                            is OtelLogger.LogValue.Lng -> put(AttributeKey.longKey(key), logValue.v)
                            is OtelLogger.LogValue.Dbl -> put(AttributeKey.doubleKey(key), logValue.v)
                        }
                    }
                }.build()
            }

            // Failures here are logged and swallowed so that recording never throws into the
            // caller.
            histogram.record(value, otelAttributes)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to record $name: ${e.message}")
        }
    }
    
    /**
     * Record an HTTP client request duration (already in milliseconds). The metric
     * name + attribute keys follow the OpenTelemetry HTTP semantic conventions.
     *
     * An empty operation is recorded as `_OTHER`.
     * A missing `statusCode` signals a transport failure and adds an `error.type` attribute.
     */
    fun recordHttpClientDuration(operation: String, method: String, durationMs: Long, statusCode: Int?, serverAddress: String?) =
        recordHttpClientDuration(operation, method, durationMs.toDouble(), statusCode, serverAddress)

    /**
     * Example: operation "", method "GET", status null and server address null give
     * http.request.method=GET, operation=_OTHER and error.type=transport_error, with no
     * server.address or status code. An operation starting with /v1/ is recorded normally but does
     * not raise the business flag.
     */
    fun recordHttpClientDuration(
        operation: String,
        method: String,
        durationMs: Double,
        statusCode: Int?,
        serverAddress: String?,
    ) {
        val attributes = mutableMapOf<String, OtelLogger.LogValue>(
            "http.request.method" to OtelLogger.LogValue.Str(method),
            "operation" to OtelLogger.LogValue.Str(operation.ifEmpty { "_OTHER" }),
        )
        // Null and empty addresses are both omitted rather than sent as an empty string.
        if (!serverAddress.isNullOrEmpty()) attributes["server.address"] = OtelLogger.LogValue.Str(serverAddress)
        // Exactly one of status code and error.type is present on every sample, so a transport
        // failure is never counted under some status code.
        if (statusCode != null) {
            attributes["http.response.status_code"] = OtelLogger.LogValue.Lng(statusCode.toLong())
        } else {
            attributes["error.type"] = OtelLogger.LogValue.Str("transport_error")
        }
        recordMetric(HTTP_CLIENT_DURATION_METRIC, durationMs, attributes)
    }
    
    /**
     * Shutdown and flush pending metrics
     */
    fun shutdown() {
        // Calling shutdown before init, or twice in a row, does nothing.
        if (!isInitialized) {
            return
        }

        try {
            // Flush first so the samples from the current interval are exported. The waits are
            // bounded at two and five seconds, so shutdown cannot block indefinitely on a slow
            // endpoint.
            meterProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
            meterProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to cleanup: ${e.message}")
        } finally {
            // Runs even when flush or shutdown throws, so state is always reset. Cached histograms
            // are cleared because they belong to the discarded provider; a new init builds fresh
            // ones.
            isInitialized = false
            meterProvider = null
            histograms.clear()
        }
    }
}
