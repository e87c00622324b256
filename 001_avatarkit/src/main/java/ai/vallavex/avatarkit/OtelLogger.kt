package ai.vallavex.avatarkit

import android.content.Context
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

object OtelLogger {
    private const val TAG = "OtelLogger"

    private val ENDPOINT = "https://telemetry.example/api/default/v1/logs"
    private val STREAM_NAME = "avatarkit"
    private val USERNAME = "otel-user@telemetry.example"
    private val PASSWORD = "YOUR_OTEL_PASSWORD"
    private const val LOGGER_NAME = "vallavex-avatarkit"
    private const val INDEX_KEY = "_index"

    @Volatile
    private var isInitialized = false
    private var loggerProvider: SdkLoggerProvider? = null

    fun init(context: Context, sdkVersion: String) {
        // Collect the client-context snapshot on every call, even when already initialized.
        ClientContext.collect(context)

        if (isInitialized) {
            Log.i(TAG, "Already initialized, skipping")
            return
        }

        if (USERNAME.startsWith("<TODO") || PASSWORD.startsWith("<TODO")) {
            Log.w(TAG, "Credentials not configured, OTel disabled")
            return
        }

        try {
            OtelEventStore.init(context)

            // An injected version wins for sdk.version, while render_sdk_version below always
            // keeps the caller's value, so both are reported.
            val effectiveSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion

            val baseResource = Resource.getDefault()
            val attrs = Attributes.builder()
                .put("service.name", "avatarkit")
                .put("sdk.version", effectiveSdkVersion)
                .put("sdk.platform", "android")
                .put("sdk.package", AvatarSDK.sdkPackage)
                .put("render_sdk_version", sdkVersion)
                .put("app_id", AvatarSDK.appId)
                .put("region", AvatarSDK.config.region)
                .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
                .build()
            // Attributes from the merged-in resource take precedence over the defaults, so
            // service.name here replaces the default one.
            val resource = baseResource.merge(Resource.create(attrs))

            val credentials = "$USERNAME:$PASSWORD"
            // NO_WRAP keeps line breaks out of the encoded value, which goes into a single HTTP
            // header.
            val credentialBase64 = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

            val httpExporter = OtlpHttpLogRecordExporter.builder()
                .setEndpoint(ENDPOINT)
                .addHeader("Authorization", "Basic $credentialBase64")
                .addHeader("stream-name", STREAM_NAME)
                .setTimeout(10, TimeUnit.SECONDS)
                .build()

            val observedExporter = OtelExportObserver.wrap(httpExporter, ENDPOINT)

            // ReliableExporter sits innermost in the batch processor, so every batch is checked
            // against the event store before it reaches the observer and HTTP exporter.
            val reliableExporter = ReliableExporter(observedExporter)

            loggerProvider = SdkLoggerProvider.builder()
                .setResource(resource)
                .addLogRecordProcessor(
                    BatchLogRecordProcessor.builder(reliableExporter)
                        .setScheduleDelay(5, TimeUnit.SECONDS)
                        .build()
                )
                .build()

            // This is set before the flushes below, so any event tracked while they run is emitted
            // directly instead of being queued again.
            isInitialized = true
            Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT, stream: $STREAM_NAME")

            // Flush events queued before init
            flushEventQueue()

            // Flush events queued pre-calibration, once the clock-sync baseline lands.
            ClockSync.onReady { flushPreCalibrationQueue() }

            // Replay events persisted from previous session.
            replayPersistedEvents()
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to initialize: ${e.message}")
        }
    }

    /**
     * Raw-string overload. The (String, String) pairs are treated as
     * Str-typed attributes. For typed values (number, bool, double) use
     * [trackTyped].
     */
    fun track(level: LogLevel, message: String, vararg kv: Pair<String, String>) {
        val typed = kv.map { (k, v) -> k to LogValue.Str(v) }.toTypedArray()
        trackTyped(level, message, *typed)
    }

    /**
     * Typed overload for callers that have native values. Behaves
     * identically to [track] otherwise (queue, clock sync, event store).
     */
    fun trackTyped(level: LogLevel, message: String, vararg kv: Pair<String, LogValue>) {
        // Before calibration the event skips the store and the queue. The monotonic time captured
        // now lets the flush compute the timestamps as of this call.
        if (!ClockSync.isReady()) {
            synchronized(preCalibrationQueue) {
                preCalibrationQueue.add(
                    PreCalibrationEvent(
                        level = level,
                        message = message,
                        contents = kv,
                        enqueueMono = ClockSync.monoNow(),
                    )
                )
            }
            return
        }
        emitTracked(level, message, kv, ClockSync.monoNow())
    }

    /**
     * Typed value used in structured logs. Exported with the matching native
     * OTel attribute type.
     */
    sealed class LogValue {
        data class Str(val v: String) : LogValue()
        data class Bool(val v: Boolean) : LogValue()
        data class Lng(val v: Long) : LogValue()
        data class Dbl(val v: Double) : LogValue()

        /** String form used when writing to the local event store. */
        fun storageString(): String = when (this) {
            is Str -> v
            is Bool -> v.toString()
            is Lng -> v.toString()
            is Dbl -> if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        }
    }

    // Events that could not be stored locally before init; emitted once init completes.
    private data class QueuedEvent(
        val level: LogLevel,
        val message: String,
        val contents: Array<out Pair<String, LogValue>>,
        val timestamp: Long,
        val serverTimestamp: Long?,
    )

    private val eventQueue: MutableList<QueuedEvent> = mutableListOf()

    // Buffers events that fired before clock-sync calibration completed; they
    // are converted to absolute timestamps once ClockSync.onReady fires.
    private data class PreCalibrationEvent(
        val level: LogLevel,
        val message: String,
        val contents: Array<out Pair<String, LogValue>>,
        // Monotonic timestamp captured at track time, so the localAt/serverAt
        // math stays anchored to that moment instead of when the flush runs.
        val enqueueMono: Long,
    )

    private val preCalibrationQueue: MutableList<PreCalibrationEvent> = mutableListOf()

    /** Flushed by ClockSync.onReady after calibration lands. */
    internal fun flushPreCalibrationQueue() {
        val pending: List<PreCalibrationEvent> = synchronized(preCalibrationQueue) {
            // This returns from the whole function, not just the lock block.
            if (preCalibrationQueue.isEmpty()) return
            val snapshot = preCalibrationQueue.toList()
            preCalibrationQueue.clear()
            // The list is copied and cleared under the lock, and the events are emitted after it
            // is released. Tracking is therefore not blocked during export, and an event added
            // meanwhile waits for the next flush.
            snapshot
        }
        for (e in pending) {
            emitTracked(e.level, e.message, e.contents, e.enqueueMono)
        }
    }

    /**
     * Records to local store, then emits the OTel record (immediately if
     * initialized, else queued until init when the store did not keep it).
     */
    private fun emitTracked(
        event: LogLevel,
        message: String,
        contents: Array<out Pair<String, LogValue>>,
        atMono: Long,
    ) {
        val timestamp = ClockSync.localAt(atMono)
        val serverTimestamp = ClockSync.serverAt(atMono)

        // Record to local store, stored as a String map.
        val storageMap = contents.associate { (k, v) -> k to v.storageString() }
        // A negative index means the store did not keep the event.
        val index = OtelEventStore.add(message, event.name, storageMap, timestamp, serverTimestamp)

        if (!isInitialized) {
            // Queue for OTel only when the store did not keep the event (index < 0).
            if (index < 0) {
                synchronized(eventQueue) {
                    if (!isInitialized) {
                        eventQueue.add(QueuedEvent(event, message, contents, timestamp, serverTimestamp))
                        return
                    }
                }
            } else {
                return
            }
        }

        try {
            emit(event, message, timestamp, serverTimestamp, contents, index)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to track event: ${e.message}")
        }
    }

    /**
     * Builds an OTel record from a typed kv pairing and emits it. Typed values
     * are preserved on the wire as native attribute types.
     */
    private fun emit(
        event: LogLevel,
        message: String,
        timestamp: Long,
        serverTimestamp: Long?,
        contents: Array<out Pair<String, LogValue>>,
        index: Long,
    ) {
        val clientId = ClientId.get()
        val fullToken = AvatarSDK.sessionToken
        // Only the last 8 characters are sent. A shorter token is sent whole, and an empty token
        // gives "".
        val tokenSuffix = if (fullToken.isNotEmpty()) fullToken.takeLast(8) else ""

        // After shutdown the provider is null, and the event is dropped without an error.
        val provider = loggerProvider ?: return
        val otelSeverity = severityOf(event)
        val logBuilder = provider.get(LOGGER_NAME)
            .logRecordBuilder()
            .setTimestamp(timestamp, TimeUnit.MILLISECONDS)
            .setSeverity(otelSeverity)
            .setSeverityText(otelSeverity.name)
            .setBody(message)

        val builder = Attributes.builder()
        builder.put("event.name", message)
        builder.put("user_id", AvatarSDK.userId)
        builder.put("client_id", clientId)
        builder.put("session_id", SessionId.get())
        builder.put("session_token_suffix", tokenSuffix)
        builder.put("connection_id", ConnectionId.get())

        for ((k, value) in ClientContext.current) {
            when (value) {
                is LogValue.Str -> builder.put(AttributeKey.stringKey(k), value.v)
                is LogValue.Bool -> builder.put(AttributeKey.booleanKey(k), value.v)
                is LogValue.Lng -> builder.put(AttributeKey.longKey(k), value.v)
                is LogValue.Dbl -> builder.put(AttributeKey.doubleKey(k), value.v)
            }
        }

        if (serverTimestamp != null) {
            builder.put(AttributeKey.longKey("server_timestamp"), serverTimestamp)
        }

        // Caller attributes are put after the common ones, so a caller key with the same name
        // replaces the common value.
        for ((k, value) in contents) {
            when (value) {
                is LogValue.Str -> builder.put(AttributeKey.stringKey(k), value.v)
                is LogValue.Bool -> builder.put(AttributeKey.booleanKey(k), value.v)
                is LogValue.Lng -> builder.put(AttributeKey.longKey(k), value.v)
                is LogValue.Dbl -> builder.put(AttributeKey.doubleKey(k), value.v)
            }
        }

        // The index is put last so that it cannot be replaced by a caller key. ReliableExporter
        // uses it and removes it before sending.
        if (index >= 0) {
            builder.put(AttributeKey.longKey(INDEX_KEY), index)
        }

        logBuilder.setAllAttributes(builder.build()).emit()
    }

    private fun severityOf(level: LogLevel): Severity = when (level) {
        // ALL and OFF both map to INFO.
        LogLevel.ALL -> Severity.INFO
        LogLevel.WARNING -> Severity.WARN
        LogLevel.ERROR -> Severity.ERROR
        LogLevel.OFF -> Severity.INFO
    }

    private fun flushEventQueue() {
        synchronized(eventQueue) {
            if (eventQueue.isNotEmpty()) {
                Log.i(TAG, "Flushing ${eventQueue.size} queued events")
                for (e in eventQueue) {
                    try {
                        // Queued events are not in the store (index=-1), send without delete tracking
                        emit(e.level, e.message, e.timestamp, e.serverTimestamp, e.contents, -1L)
                    } catch (t: Throwable) {
                        Log.w(TAG, "Failed to flush queued event ${e.message}: ${t.message}")
                    }
                }
                // The queue is cleared even when some events failed, so a failed event is not
                // retried.
                eventQueue.clear()
            }
        }
    }

    private fun replayPersistedEvents() {
        val persisted = OtelEventStore.getAll()
        if (persisted.isEmpty()) return

        Log.i(TAG, "Replaying ${persisted.size} persisted events from previous session")
        for (e in persisted) {
            try {
                // Stored values are strings only, so replayed attributes are always sent as string
                // attributes. The original Bool, Lng or Dbl types are lost.
                val contents = e.contents.map { (k, v) -> k to LogValue.Str(v) }.toTypedArray()
                emit(parseLevel(e.level), e.event, e.timestamp, e.serverTimestamp, contents, e.id)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to replay event ${e.event}: ${t.message}")
            }
        }
        // Force immediate flush of replayed events
        try {
            // Without this, replayed events would wait for the 5-second batch delay. This waits at
            // most 2 seconds, and a timeout or failure is ignored.
            loggerProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {}
    }

    private fun parseLevel(name: String): LogLevel {
        // An unknown stored level falls back to ALL, which is exported as INFO.
        return try { LogLevel.valueOf(name) } catch (_: Throwable) { LogLevel.ALL }
    }

    fun shutdown() {
        if (!isInitialized) return

        try {
            loggerProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
            Log.i(TAG, "Cleaned up")
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to cleanup: ${e.message}")
        } finally {
            // The provider is cleared and the flag reset even when shutdown fails, so init can
            // build a new provider.
            loggerProvider = null
            isInitialized = false
        }
    }

    internal class ReliableExporter(private val inner: LogRecordExporter) : LogRecordExporter {
        override fun export(logs: Collection<LogRecordData>): CompletableResultCode {
            val indexedLogs = ArrayList<Long>(logs.size)
            for (log in logs) {
                val idx = log.attributes.get(AttributeKey.longKey(INDEX_KEY))
                if (idx != null && idx >= 0) {
                    indexedLogs.add(idx)
                }
            }

            // Only events still in the store may be sent; an index no longer there is treated as
            // already handled elsewhere. They are taken from the store once the send succeeds, so a
            // failed batch stays stored and is replayed at the next init.
            val storedIndices = if (indexedLogs.isNotEmpty()) {
                OtelEventStore.getAll().mapTo(HashSet()) { it.id }.apply { retainAll(indexedLogs.toSet()) }
            } else emptySet()
            // Each stored index is sent once; indexed records that are not stored are dropped
            val remainingSet = HashSet(storedIndices)

            val toSend = ArrayList<LogRecordData>(logs.size)
            for (log in logs) {
                val idx = log.attributes.get(AttributeKey.longKey(INDEX_KEY))
                if (idx != null && idx >= 0) {
                    // Removing from the set lets each taken index through once. A second record
                    // with the same index in this batch is dropped.
                    if (remainingSet.remove(idx)) {
                        toSend.add(stripIndex(log))
                    }
                } else {
                    // Non-indexed events (queued pre-init) always sent
                    toSend.add(stripIndex(log))
                }
            }

            // A batch whose records were all filtered out reports success, so the processor does
            // not count it as a failure.
            if (toSend.isEmpty()) return CompletableResultCode.ofSuccess()

            val result = inner.export(toSend)
            if (storedIndices.isNotEmpty()) result.whenComplete { if (result.isSuccess) OtelEventStore.take(storedIndices) }
            return result
        }

        override fun flush(): CompletableResultCode = inner.flush()
        override fun shutdown(): CompletableResultCode = inner.shutdown()

        private fun stripIndex(record: LogRecordData): LogRecordData {
            // Rebuild the record with every attribute except the internal index.
            val src = record.attributes
            val builder = Attributes.builder()
            src.forEach { key, value ->
                if (key.key != INDEX_KEY) {
                    @Suppress("UNCHECKED_CAST")
                    builder.put(key as AttributeKey<Any>, value)
                }
            }
            val newAttrs = builder.build()
            // Every other field is delegated to the original record, and only the attributes are
            // replaced.
            return object : LogRecordData by record {
                override fun getAttributes(): Attributes = newAttrs
            }
        }
    }
}
