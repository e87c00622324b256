/*
 * Sends histogram metrics over OTLP/HTTP using the OpenTelemetry SDK, with a fixed bucket layout
 * for each known metric name. init builds a resource from SDK identity and client context, an
 * exporter with delta temporality wrapped by OtelExportObserver, a reader that exports every ten
 * seconds, and one explicit-bucket view per listed name, then publishes the provider. recordMetric
 * creates one histogram per name from that provider on first use, converts LogValue attributes and
 * records finite values. Recording does nothing before init succeeds or after shutdown. shutdown
 * flushes, then resets all state so init can run again.
 */
package ai.vallavex.avatarkit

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
 * OTLP/HTTP metrics sender with per-metric histogram bucket layouts.
 */
internal object OtelMetrics {
    private const val TAG = "OtelMetrics"
    private const val ENDPOINT = "https://metrics.example/v1/metrics"
    private const val METER_NAME = "vallavex-avatarkit"

    /**
     * Gets its own view in init, registered before the profile views. Boundaries are
     * upper-inclusive, so a 250 ms request counts in the (200, 500] bucket, and anything above
     * 120000 lands in the overflow bucket.
     */
    private const val HTTP_CLIENT_DURATION_METRIC = "http.client.request.duration"
    private val HTTP_NETWORK_BUCKETS_MS = listOf(
        100.0, 200.0, 500.0, 1_000.0, 2_000.0, 3_000.0, 4_000.0, 5_000.0,
        10_000.0, 30_000.0, 60_000.0, 120_000.0
    )

    private val FPS_BUCKETS = listOf(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0, 19.0, 20.0, 21.0, 22.0, 23.0, 24.0, 25.0, 26.0, 27.0, 28.0, 30.0)
    private val FRAME_COUNT_BUCKETS = listOf(0.0, 50.0, 125.0, 250.0, 375.0, 500.0, 750.0, 1_500.0)
    private val LOST_FRAME_BUCKETS = listOf(0.0, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 128.0, 256.0)
    private val STALL_COUNT_BUCKETS = listOf(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 10.0, 20.0, 40.0, 80.0, 160.0, 320.0)
    private val PLAYBACK_DURATION_BUCKETS_MS = listOf(0.0, 2_000.0, 5_000.0, 10_000.0, 15_000.0, 20_000.0, 30_000.0, 60_000.0)
    private val STALL_DURATION_BUCKETS_MS = listOf(0.0, 40.0, 80.0, 160.0, 320.0, 640.0, 1_280.0, 2_560.0, 5_120.0, 10_240.0)
    private val AUDIO_LATENCY_BUCKETS_MS = listOf(0.0, 200.0, 400.0, 600.0, 800.0, 1_000.0, 1_200.0, 1_400.0, 1_600.0, 1_800.0, 2_000.0, 2_200.0, 2_400.0, 2_600.0, 2_800.0, 3_000.0, 3_200.0, 3_400.0, 3_600.0, 3_800.0, 4_000.0, 4_200.0, 4_400.0, 4_600.0, 4_800.0, 5_000.0, 5_200.0, 5_400.0, 5_600.0, 5_800.0, 6_000.0)
    private val ANIM_LATENCY_BUCKETS_MS = listOf(0.0, 200.0, 400.0, 800.0, 1_600.0, 3_200.0, 6_400.0, 12_800.0, 25_600.0)
    /**
     * Starts at 5 rather than 0, so every render time at or below 5 ms shares the first bucket.
     */
    private val GPU_RENDER_BUCKETS_MS = listOf(5.0, 10.0, 15.0, 20.0, 25.0, 30.0, 35.0, 40.0, 45.0, 50.0, 55.0, 60.0, 65.0, 70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 100.0)
    private val RATE_PCT_BUCKETS = listOf(0.0, 5.0, 10.0, 15.0, 20.0, 25.0, 30.0, 35.0, 40.0, 45.0, 50.0, 55.0, 60.0, 65.0, 70.0, 75.0, 80.0, 85.0, 90.0, 95.0, 100.0)
    private val TRANSPORT_RTT_BUCKETS_MS = listOf(10.0, 20.0, 30.0, 40.0, 50.0, 75.0, 100.0, 150.0, 200.0, 300.0, 400.0, 600.0, 800.0, 1_000.0)
    private val TRANSPORT_JITTER_BUCKETS_MS = listOf(1.0, 2.0, 3.0, 5.0, 8.0, 12.0, 16.0, 20.0, 25.0, 30.0, 40.0, 60.0, 80.0, 120.0, 200.0)

    /**
     * init registers one view per entry, and a name must match the recordMetric name exactly to
     * get its layout. Names not listed here use the SDK's default histogram boundaries. Several
     * metrics share one boundary list.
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
        "rtc_transport_rtp_packets_lost" to LOST_FRAME_BUCKETS,
        "rtc_transport_rtp_loss_rate_pct" to RATE_PCT_BUCKETS,
        "rtc_transport_rtt_ms" to TRANSPORT_RTT_BUCKETS_MS,
        "rtc_transport_jitter_ms" to TRANSPORT_JITTER_BUCKETS_MS,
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

    // Metrics are batched and exported periodically rather than per event.
    private const val METRIC_EXPORT_INTERVAL_MS = 10_000L

    /**
     * Guards init against running twice and makes shutdown a no-op until a successful init.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Null before init, after a failed init and after shutdown; getHistogram reads it to decide
     * whether anything can be recorded.
     */
    @Volatile
    private var meterProvider: SdkMeterProvider? = null
    /**
     * Caches one histogram per metric name; shutdown clears it so cached instruments never outlive
     * their provider.
     */
    private val histograms = ConcurrentHashMap<String, DoubleHistogram>()

    /**
     * Set by recordMetric for each finite value except HTTP durations of telemetry-channel
     * operations; read and cleared by takeBusinessMetricFlag.
     */
    @Volatile
    private var hasBusinessMetric = false

    /**
     * Returns early while initialized. Any throwable during setup is logged and swallowed with
     * isInitialized still false, so a later call retries.
     */
    fun init(sdkVersion: String) {
        if (isInitialized) {
            Log.i(TAG, "Already initialized, skipping")
            return
        }

        try {
            // An injected version overrides the argument for sdk.version, while render_sdk_version
            // always carries the argument as passed.
            val resolvedSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion
            val defaultResource = Resource.getDefault()
            val attrsBuilder = Attributes.builder()
                .put("service.name", "avatarkit")
                .put("sdk.version", resolvedSdkVersion)
                .put("sdk.platform", "android")
                .put("sdk.package", AvatarSDK.sdkPackage)
                .put("render_sdk_version", sdkVersion)
                .put("app_id", AvatarSDK.appId)
                .put("region", AvatarSDK.config.region)
                .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
            (ClientContext.current["is_emulator"] as? OtelLogger.LogValue.Bool)?.let {
                // Emulator and device type are added only when ClientContext holds them as the
                // expected LogValue variant; a missing entry or another type silently omits the
                // attribute.
                attrsBuilder.put(AttributeKey.booleanKey("is_emulator"), it.v)
            }
            (ClientContext.current["device_type"] as? OtelLogger.LogValue.Str)?.let {
                attrsBuilder.put(AttributeKey.stringKey("device_type"), it.v)
            }
            // When the default resource and these attributes share a key, the merged-in attributes
            // take precedence.
            val resource = defaultResource.merge(Resource.create(attrsBuilder.build()))

            // Delta temporality means each export carries only what was recorded since the
            // previous export, not running totals. Each export request may take up to 10 seconds.
            val exporter = OtlpHttpMetricExporter.builder()
                .setEndpoint(ENDPOINT)
                .setAggregationTemporalitySelector { AggregationTemporality.DELTA }
                .setTimeout(10, TimeUnit.SECONDS)
                .build()

            // Records are batched in memory and collected every 10 seconds; the exporter is handed
            // to OtelExportObserver together with the endpoint.
            val reader = PeriodicMetricReader.builder(
                OtelExportObserver.wrap(exporter, ENDPOINT)
            )
                .setInterval(METRIC_EXPORT_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .build()

            val builder = SdkMeterProvider.builder()
                .setResource(resource)
                .registerMetricReader(reader)
                .registerView(
                    InstrumentSelector.builder().setName(HTTP_CLIENT_DURATION_METRIC).build(),
                    View.builder()
                        .setAggregation(Aggregation.explicitBucketHistogram(HTTP_NETWORK_BUCKETS_MS))
                        .build()
                )

            BUCKET_PROFILES.forEach { (metricName, buckets) ->
                builder.registerView(
                    InstrumentSelector.builder().setName(metricName).build(),
                    View.builder()
                        .setAggregation(Aggregation.explicitBucketHistogram(buckets))
                        .build()
                )
            }

            // Assigned before isInitialized flips, so whenever isInitialized is true a provider is
            // available.
            meterProvider = builder.build()

            isInitialized = true
            Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to initialize: ${t.message}")
        }
    }

    /**
     * Returns null when no provider exists; otherwise builds the histogram under the METER_NAME
     * meter on first use and caches it by name.
     */
    private fun getHistogram(name: String): DoubleHistogram? {
        val provider = meterProvider ?: return null
        return histograms.getOrPut(name) {
            provider.get(METER_NAME)
                .histogramBuilder(name)
                .build()
        }
    }

    /**
     * True only when the operation attribute is a string starting with "/v1/"; a missing or
     * non-string operation counts as not telemetry.
     */
    private fun operationIsTelemetryChannel(attributes: Map<String, OtelLogger.LogValue>): Boolean {
        val op = attributes["operation"] as? OtelLogger.LogValue.Str ?: return false
        return op.v.startsWith("/v1/")
    }

    /**
     * Read and clear happen under one lock, so a flag set between them is not lost. After several
     * records it returns true once, then false until the next business record.
     */
    internal fun takeBusinessMetricFlag(): Boolean = synchronized(this) {
        val v = hasBusinessMetric
        hasBusinessMetric = false
        v
    }

    fun recordMetric(name: String, value: Double, attributes: Map<String, OtelLogger.LogValue> = emptyMap()) {
        // NaN and infinities are dropped before the flag is touched, so they neither count as
        // business metrics nor reach the histogram.
        if (!value.isFinite()) return
        // An HTTP duration with operation "/v1/x" leaves the flag alone, one with "/api/x" sets
        // it, and any other metric name always sets it.
        if (name != HTTP_CLIENT_DURATION_METRIC || !operationIsTelemetryChannel(attributes)) {
            synchronized(this) { hasBusinessMetric = true }
        }
        // The flag has already been set, so it is raised even when no provider exists yet and
        // nothing is recorded.
        val histogram = getHistogram(name) ?: return
        try {
            // An empty map skips the builder. Otherwise each LogValue variant maps to a key of the
            // matching type, with Lng giving a long key and Dbl a double key.
            val attrs: Attributes = if (attributes.isEmpty()) {
                Attributes.empty()
            } else {
                val builder = Attributes.builder()
                attributes.forEach { (k, v) ->
                    when (v) {
                        is OtelLogger.LogValue.Str -> builder.put(AttributeKey.stringKey(k), v.v)
                        is OtelLogger.LogValue.Bool -> builder.put(AttributeKey.booleanKey(k), v.v)
                        is OtelLogger.LogValue.Lng -> builder.put(AttributeKey.longKey(k), v.v)
                        is OtelLogger.LogValue.Dbl -> builder.put(AttributeKey.doubleKey(k), v.v)
                    }
                }
                builder.build()
            }
            // Any failure while building attributes or recording is logged, and that single value
            // is dropped.
            histogram.record(value, attrs)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to record $name: ${t.message}")
        }
    }

    /**
     * Builds the HTTP attribute set. An empty operation becomes "_OTHER", and server.address is
     * added only when non-empty. A status of 404 adds http.response.status_code 404, while a null
     * status adds error.type "transport_error" instead.
     */
    fun recordHttpClientDuration(operation: String, method: String, durationMs: Double, statusCode: Int?, serverAddress: String?) {
        val attrs = mutableMapOf<String, OtelLogger.LogValue>(
            "http.request.method" to OtelLogger.LogValue.Str(method),
            "operation" to OtelLogger.LogValue.Str(operation.ifEmpty { "_OTHER" })
        )
        if (!serverAddress.isNullOrEmpty()) attrs["server.address"] = OtelLogger.LogValue.Str(serverAddress)
        if (statusCode != null) {
            attrs["http.response.status_code"] = OtelLogger.LogValue.Lng(statusCode.toLong())
        } else {
            attrs["error.type"] = OtelLogger.LogValue.Str("transport_error")
        }
        recordMetric(HTTP_CLIENT_DURATION_METRIC, durationMs, attrs)
    }

    /**
     * Flushing waits at most 2 seconds and shutdown at most 5 seconds. The finally block resets
     * the state even if either call throws, so later records are dropped until init runs again.
     */
    fun shutdown() {
        if (!isInitialized) return
        try {
            meterProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
            meterProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to cleanup: ${t.message}")
        } finally {
            isInitialized = false
            meterProvider = null
            histograms.clear()
        }
    }
}
