package ai.vallavex.avatarkit

import android.util.Base64
import android.util.Log
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.logs.Severity
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.data.LogRecordData
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor
import io.opentelemetry.sdk.logs.export.LogRecordExporter
import io.opentelemetry.sdk.resources.Resource
import java.util.concurrent.TimeUnit

/**
 * OpenTelemetry event logger — sends events via OTLP HTTP.
 *
 * Events are delivered through the OTel SDK LogRecord pipeline:
 *   SdkLoggerProvider → BatchLogRecordProcessor → ReliableExporter → OtlpHttpLogRecordExporter
 */
object OtelLogger {

    private const val TAG = "OtelLogger"

    private const val ENDPOINT = "https://logs.example/api/default/v1/logs"
    private const val STREAM_NAME = "avatarkit"
    private const val USERNAME = "user@logs.example"
    private const val PASSWORD = "<PASSWORD>"

    private const val LOGGER_NAME = "vallavex-avatarkit"

    @Volatile
    private var isInitialized = false
    private var loggerProvider: SdkLoggerProvider? = null


    // Queue for events that arrive before init()
    private val eventQueue = mutableListOf<QueuedEvent>()

    private data class QueuedEvent(
        val level: LogLevel,
        val message: String,
        val kv: Array<out Pair<String, String>>,
        val timestamp: Long,
    )

    fun init(context: android.content.Context, sdkVersion: String) {
        if (isInitialized) {
            Log.i(TAG, "Already initialized, skipping")
            return
        }

        if (USERNAME.startsWith("<TODO") || PASSWORD.startsWith("<TODO")) {
            Log.w(TAG, "Credentials not configured, OTel disabled")
            return
        }

        try {
            // Initialize persistent storage.
            OtelEventStore.init(context)

            // Prefer the injected version; fall back to the runtime-derived value.
            val effectiveSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion

            // 1. Build immutable Resource attributes
            val defaultResource = Resource.getDefault()
            val avatarResource = Resource.create(
                Attributes.builder()
                    .put("service.name", "avatarkit")
                    .put("sdk.version", effectiveSdkVersion)
                    .put("sdk.platform", "android")
                    .put("sdk.package", AvatarSDK.sdkPackage)
                    .put("app_id", AvatarSDK.appId)
                    .put("region", AvatarSDK.config.region)
                    .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
                    .build()
            )
            // On a key conflict, the attributes from `avatarResource` win over the SDK defaults.
            val resource = defaultResource.merge(avatarResource)

            // 2. Configure exporter
            val credentials = "$USERNAME:$PASSWORD"
            // Builds the HTTP Basic credential from `USERNAME:PASSWORD`. `NO_WRAP` keeps the
            // header value on a single line.
            val authToken = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

            val httpLogExporter = OtlpHttpLogRecordExporter.builder()
                .setEndpoint(ENDPOINT)
                .addHeader("Authorization", "Basic $authToken")
                .addHeader("stream-name", STREAM_NAME)
                .setTimeout(10, TimeUnit.SECONDS)
                .build()

            // Wrap with ReliableExporter: takes stored events from the store once they are exported
            val logExporter = ReliableExporter(httpLogExporter)

            // 3. Build LoggerProvider
            val sdkLoggerProvider = SdkLoggerProvider.builder()
                .setResource(resource)
                .addLogRecordProcessor(
                    BatchLogRecordProcessor.builder(logExporter)
                        .setScheduleDelay(5, TimeUnit.SECONDS)
                        .build()
                )
                .build()

            loggerProvider = sdkLoggerProvider

            // This is the volatile write that publishes `loggerProvider`, so it must come after
            // that assignment. Once it is true, concurrent `track` calls emit directly while the
            // queue and the replay are still being drained.
            isInitialized = true
            Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT, stream: $STREAM_NAME")

            // Flush events that were tracked before init
            flushEventQueue()

            // Replay events persisted from previous sessions
            replayPersistedEvents()
        } catch (t: Throwable) {
            // `isInitialized` stays false here, so later `track` calls keep persisting or queueing
            // events and `init` can be called again.
            Log.w(TAG, "Failed to initialize: ${t.message}")
        }
    }

    fun track(level: LogLevel, message: String, vararg kv: Pair<String, String>) {
        val timestamp = System.currentTimeMillis()

        // Always persist first
        val dbId = OtelEventStore.add(message, level.name, kv.toMap(), timestamp)

        // A negative `dbId` means the store did not keep the event. Only those events are held in
        // memory; persisted ones are picked up by `replayPersistedEvents` during `init`.
        if (!isInitialized) {
            // SDK not yet initialized — enqueue for flush when init() is called.
            if (dbId < 0) {
                // Not persisted: keep it in memory as a safety net. The flag is checked again under
                // the lock, since init may already have flushed the queue.
                val queued = synchronized(eventQueue) {
                    !isInitialized && eventQueue.add(QueuedEvent(level, message, kv, timestamp))
                }
                if (queued) return
            } else {
                // dbId >= 0: already persisted, wait for replayPersistedEvents on init
                return
            }
        }

        try {
            emit(level, message, timestamp, kv, dbId)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to track event: ${t.message}")
        }
    }

    private fun emit(
        level: LogLevel,
        message: String,
        timestamp: Long,
        kv: Array<out Pair<String, String>>,
        dbId: Long,
    ) {
        val provider = loggerProvider ?: return

        // `ALL` and `OFF` both map to INFO severity.
        val severity = when (level) {
            LogLevel.ALL -> Severity.INFO
            LogLevel.WARNING -> Severity.WARN
            LogLevel.ERROR -> Severity.ERROR
            LogLevel.OFF -> Severity.INFO
        }

        val otelLogger = provider.get(LOGGER_NAME)
        val record = otelLogger.logRecordBuilder()
            .setTimestamp(timestamp, TimeUnit.MILLISECONDS)
            .setSeverity(severity)
            .setSeverityText(severity.name)
            .setBody(message)

        val attrs = Attributes.builder()
        attrs.put("event.name", message)
        attrs.put("user_id", AvatarSDK.userId)
        // Append user-provided kv pairs
        for ((k, v) in kv) {
            attrs.put(AttributeKey.stringKey(k), v)
        }
        // Store id, used by ReliableExporter and stripped before export
        if (dbId >= 0) {
            // Queued events use -1 and carry no `_index`, so the exporter always sends them.
            attrs.put(AttributeKey.longKey("_index"), dbId)
        }
        record.setAllAttributes(attrs.build())

        record.emit()
    }

    /** Emit queued (never-persisted) events after init. These have dbId = -1. */
    private fun flushEventQueue() {
        synchronized(eventQueue) {
            if (eventQueue.isEmpty()) return

            Log.i(TAG, "Flushing ${eventQueue.size} queued events")
            for (event in eventQueue) {
                try {
                    emit(event.level, event.message, event.timestamp, event.kv, dbId = -1)
                } catch (t: Throwable) {
                    Log.w(TAG, "Failed to flush queued event ${event.message}: ${t.message}")
                }
            }
            // The queue is cleared even for events whose emit failed, so those events are dropped
            // rather than retried.
            eventQueue.clear()
        }
    }

    /**
     * Replay unsent events from [OtelEventStore]. These have real dbIds and are
     * taken via [OtelEventStore.take] in [ReliableExporter] once exported.
     */
    private fun replayPersistedEvents() {
        val pendingEntries = OtelEventStore.getAll()
        if (pendingEntries.isEmpty()) return

        Log.i(TAG, "Replaying ${pendingEntries.size} persisted events from previous session")
        for (entry in pendingEntries) {
            try {
                val kvArray = entry.contents.map { (k, v) -> k to v }.toTypedArray()
                emit(parseLevel(entry.level), entry.event, entry.timestamp, kvArray, dbId = entry.id)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to replay event ${entry.event}: ${t.message}")
            }
        }
        // Flush pushes replayed log records to ReliableExporter
        try {
            // Pushes the replayed records through `ReliableExporter` now instead of waiting for
            // the 5-second batch schedule. It waits at most 2 seconds, and a timeout or failure is
            // ignored.
            loggerProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {}
    }

    private fun parseLevel(name: String): LogLevel {
        // An unrecognised stored level name replays as `ALL`, which is sent at INFO severity.
        return try { LogLevel.valueOf(name) } catch (_: Throwable) { LogLevel.ALL }
    }

    /** Flush remaining events and shut down the OTel SDK provider. */
    fun shutdown() {
        if (!isInitialized) return

        try {
            // Blocks the caller for up to 5 seconds while the batch processor drains.
            loggerProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
            Log.i(TAG, "Cleaned up")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to cleanup: ${t.message}")
        } finally {
            // Both fields are reset even if shutdown throws, so a later `init` can build a fresh
            // provider.
            loggerProvider = null
            isInitialized = false
        }
    }

    /**
     * Wraps the OTLP exporter. Stored events are taken via [OtelEventStore.take]
     * once their export succeeds, so each one is sent only once and a failed batch
     * stays stored; the `_index` attribute is stripped from every exported record.
     */
    private class ReliableExporter(
        private val inner: LogRecordExporter,
    ) : LogRecordExporter {

        override fun export(logs: MutableCollection<LogRecordData>): CompletableResultCode {
            // Claim the ids that are still in the store
            val ids = logs.mapNotNull {
                it.attributes.get(AttributeKey.longKey("_index"))?.takeIf { id -> id >= 0 }
            }
            // Only ids still present in the store are claimed, and they are taken from it once the
            // export succeeds, so an event emitted both live and on replay is exported once.
            val claimedIds = if (ids.isEmpty()) emptySet()
                             else OtelEventStore.getAll().mapTo(HashSet()) { it.id }.apply { retainAll(ids.toSet()) }

            // Keep only records whose id this call claimed
            val remaining = claimedIds.toHashSet()
            val filtered = logs.filter {
                val id = it.attributes.get(AttributeKey.longKey("_index"))
                // Records without a valid `_index` were never persisted, so nothing can claim them
                // and they always export. For stored records, `remove` is true only the first time
                // an id is seen, so an id this call did not claim, or a duplicate id within one
                // batch, is dropped.
                if (id == null || id < 0) true  // queued events, always export
                else remaining.remove(id)       // only export if still in store
            }.map { stripIndex(it) }

            // An empty batch is reported as success without calling the inner exporter.
            if (filtered.isEmpty()) {
                return CompletableResultCode.ofSuccess()
            }

            val result = inner.export(filtered)
            if (claimedIds.isNotEmpty()) result.whenComplete { if (result.isSuccess) OtelEventStore.take(claimedIds) }
            return result
        }

        override fun flush(): CompletableResultCode = inner.flush()
        override fun shutdown(): CompletableResultCode = inner.shutdown()

        /** Returns a view of [r] without the internal `_index` attribute. */
        private fun stripIndex(r: LogRecordData): LogRecordData {
            val src = r.attributes
            val builder = Attributes.builder()
            src.forEach { key, value ->
                if (key.key != "_index") {
                    @Suppress("UNCHECKED_CAST")
                    builder.put(key as AttributeKey<Any>, value)
                }
            }
            val cleaned = builder.build()
            // Every other field delegates to the original record. The attribute count is
            // overridden so it matches the stripped set rather than counting `_index`.
            return object : LogRecordData by r {
                override fun getAttributes(): Attributes = cleaned
                override fun getTotalAttributeCount(): Int = cleaned.size()
            }
        }
    }
}
