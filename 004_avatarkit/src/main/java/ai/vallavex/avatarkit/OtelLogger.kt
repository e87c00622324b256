/*
 * Sends SDK telemetry events as OpenTelemetry log records over OTLP/HTTP, with an on-device store
 * so events survive until they are exported. track first writes each event to OtelEventStore;
 * before init, the event is either left in the store or, if the store returns a negative id, held
 * in an in-memory queue. init builds the resource, the exporter and the batch processor, marks the
 * logger ready, then emits the queued events and replays everything in the store. Stored events
 * carry an _index attribute that ReliableExporter uses to send each one once and delete it only
 * after a successful export.
 */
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

internal object OtelLogger {
    private const val TAG = "OtelLogger"

    private const val ENDPOINT = "https://logs.example/api/default/v1/logs"
    private const val STREAM_NAME = "avatarkit"
    private const val USERNAME = "logger@mail.example"
    private const val PASSWORD = "<PASSWORD>"
    private const val LOGGER_NAME = "vallavex-avatarkit"

    /**
     * Attribute key holding a store id; it links an exported record back to its OtelEventStore row
     * and is removed before the record leaves the process.
     */
    private const val INDEX_KEY = "_index"

    /**
     * Read without a lock on the track path. It is written only after loggerProvider is assigned,
     * so a thread that sees true also sees the provider.
     */
    @Volatile
    private var isInitialized = false
    private var loggerProvider: SdkLoggerProvider? = null

    private data class QueuedEvent(
        val level: LogLevel,
        val message: String,
        val kv: Array<out Pair<String, String>>,
        val timestamp: Long,
    )

    /**
     * Guarded by its own monitor. It only holds events tracked before init whose store id was
     * negative. These are emitted without an _index, so a lost send is not retried.
     */
    private val eventQueue = mutableListOf<QueuedEvent>()


    fun init(context: Context, sdkVersion: String) {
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

            val effectiveSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion

            val resource = Resource.getDefault().merge(
                Resource.create(
                    Attributes.builder()
                        .put("service.name", "avatarkit")
                        .put("sdk.version", effectiveSdkVersion)
                        .put("sdk.platform", "android")
                        .put("sdk.package", AvatarSDK.sdkPackage)
                        .put("app_id", AvatarSDK.appId)
                        .put("region", AvatarSDK.config.region)
                        .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
                        .build(),
                ),
            )

            // NO_WRAP keeps Base64 from adding a line break, which would otherwise end up inside
            // the Authorization header value.
            val auth = Base64.encodeToString(
                "$USERNAME:$PASSWORD".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )

            val httpExporter = OtlpHttpLogRecordExporter.builder()
                .setEndpoint(ENDPOINT)
                .addHeader("Authorization", "Basic $auth")
                .addHeader("stream-name", STREAM_NAME)
                .setTimeout(10, TimeUnit.SECONDS)
                .build()

            val reliableExporter = ReliableExporter(httpExporter)

            // The batch processor hands records to ReliableExporter about every 5 seconds.
            // Emitting a record only enqueues it; the network work happens on the processor's
            // thread.
            loggerProvider = SdkLoggerProvider.builder()
                .setResource(resource)
                .addLogRecordProcessor(
                    BatchLogRecordProcessor.builder(reliableExporter)
                        .setScheduleDelay(5, TimeUnit.SECONDS)
                        .build(),
                )
                .build()

            // Set before the queue is flushed. A track call that then takes the queue lock sees
            // true, emits directly and so adds nothing after the flush has drained the queue.
            isInitialized = true
            Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT, stream: $STREAM_NAME")

            flushEventQueue()
            replayPersistedEvents()
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to initialize: ${t.message}")
        }
    }

    fun track(level: LogLevel, message: String, vararg kv: Pair<String, String>) {
        val timestamp = System.currentTimeMillis()

        // With duplicate keys in kv, toMap keeps the last value, while emit puts every pair and
        // the builder also keeps the last.
        val id = OtelEventStore.add(message, level.name, kv.toMap(), timestamp)

        if (!isInitialized) {
            // A non-negative id means the event is stored; replayPersistedEvents sends it once
            // init runs, so it is not queued as well.
            if (id >= 0) return
            synchronized(eventQueue) {
                // Checked again under the lock so an event cannot be queued after flushEventQueue
                // has already run.
                if (!isInitialized) {
                    eventQueue.add(QueuedEvent(level, message, kv, timestamp))
                    return
                }
            }
        }

        try {
            // After init, a non-negative id makes emit attach _index. The record is then deleted
            // from the store only once ReliableExporter's send succeeds.
            emit(level, message, timestamp, kv, id)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to track event: ${t.message}")
        }
    }

    private fun emit(
        level: LogLevel,
        message: String,
        timestamp: Long,
        kv: Array<out Pair<String, String>>,
        index: Long,
    ) {
        // Returns without emitting when there is no provider, as after shutdown.
        val provider = loggerProvider ?: return
        val severity = severityOf(level)

        val builder = provider.get(LOGGER_NAME)
            .logRecordBuilder()
            .setTimestamp(timestamp, TimeUnit.MILLISECONDS)
            .setSeverity(severity)
            .setSeverityText(severity.name)
            .setBody(message)

        val attrs = Attributes.builder()
        attrs.put("event.name", message)
        attrs.put("user_id", AvatarSDK.userId)
        // Caller pairs are put after event.name and user_id, so a pair with either key replaces
        // that value. For example, ("user_id", "x") sends "x".
        for ((k, v) in kv) {
            attrs.put(AttributeKey.stringKey(k), v)
        }
        // A negative index means the event has no store row, so no _index is added and
        // ReliableExporter sends it without any store check.
        if (index >= 0) {
            attrs.put(AttributeKey.longKey(INDEX_KEY), index)
        }

        builder.setAllAttributes(attrs.build()).emit()
    }


    /**
     * ALL and OFF both map to INFO, so only WARNING and ERROR change the exported severity.
     */
    private fun severityOf(level: LogLevel): Severity = when (level) {
        LogLevel.ALL -> Severity.INFO
        LogLevel.WARNING -> Severity.WARN
        LogLevel.ERROR -> Severity.ERROR
        LogLevel.OFF -> Severity.INFO
    }

    private fun flushEventQueue() {
        synchronized(eventQueue) {
            if (eventQueue.isNotEmpty()) {
                Log.i(TAG, "Flushing ${eventQueue.size} queued events")
                for (evt in eventQueue) {
                    try {
                        emit(evt.level, evt.message, evt.timestamp, evt.kv, index = -1)
                    } catch (t: Throwable) {
                        Log.w(TAG, "Failed to flush queued event ${evt.message}: ${t.message}")
                    }
                }
                // Cleared even when some emits threw; those events are logged and dropped.
                eventQueue.clear()
            }
        }
    }

    private fun replayPersistedEvents() {
        // Returns whatever the store holds at this point, which can include events tracked earlier
        // in this run as well as ones left from before.
        val pending = OtelEventStore.getAll()
        if (pending.isEmpty()) return
        Log.i(TAG, "Replaying ${pending.size} persisted events from previous session")
        for (record in pending) {
            try {
                val kv = record.contents.map { (k, v) -> k to v }.toTypedArray()
                emit(
                    level = parseLevel(record.level),
                    message = record.event,
                    timestamp = record.timestamp,
                    kv = kv,
                    index = record.id,
                )
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to replay event ${record.event}: ${t.message}")
            }
        }
        try {
            // Pushes the replayed batch out, waiting at most 2 seconds; a timeout or error is
            // ignored and the records still go out on the processor's schedule.
            loggerProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
        }
    }

    /**
     * Unknown stored names fall back to ALL. For example, "ERROR" gives ERROR, while "DEBUG" gives
     * ALL and so INFO severity.
     */
    private fun parseLevel(name: String): LogLevel = try {
        LogLevel.valueOf(name)
    } catch (_: Throwable) {
        LogLevel.ALL
    }

    fun shutdown() {
        if (!isInitialized) return
        try {
            // Waits up to 5 seconds for the processor to export what it holds. The finally block
            // resets state either way, so a later init builds a new provider.
            loggerProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
            Log.i(TAG, "Cleaned up")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to cleanup: ${t.message}")
        } finally {
            loggerProvider = null
            isInitialized = false
        }
    }

    /**
     * Wraps the HTTP exporter. Records carrying an `_index` are sent only if they are still in
     * [OtelEventStore], and are taken from it once the send succeeds, so each persisted event goes
     * out once and a failed batch stays stored for the next replay; `_index` is stripped from every
     * record before export.
     */
    private class ReliableExporter(
        private val inner: LogRecordExporter,
    ) : LogRecordExporter {

        override fun export(logs: Collection<LogRecordData>): CompletableResultCode {
            val ids = ArrayList<Long>(logs.size)
            for (record in logs) {
                val idx = record.attributes.get(AttributeKey.longKey(INDEX_KEY))
                if (idx != null && idx >= 0) ids.add(idx)
            }
            // Only ids the store still holds are sent. A record whose id was already taken is
            // dropped from this batch.
            val stored = if (ids.isEmpty()) emptySet() else {
                // The store is read once per batch, and its ids are intersected with the batch's
                // ids.
                OtelEventStore.getAll().mapTo(HashSet()) { it.id }.apply { retainAll(ids.toSet()) }
            }

            // Each stored id is removed from the set when used, so two records with the same index
            // are sent once. For example, indices 3, 3 and 5 with {3, 5} stored send one 3 and one
            // 5.
            val remaining = HashSet(stored)
            val toSend = ArrayList<LogRecordData>(logs.size)
            for (record in logs) {
                val idx = record.attributes.get(AttributeKey.longKey(INDEX_KEY))
                if (idx == null || idx < 0) {
                    toSend.add(stripIndex(record))
                } else if (remaining.remove(idx)) {
                    toSend.add(stripIndex(record))
                }
            }

            // A batch whose records were all dropped reports success, so nothing is exported and
            // the store is not touched.
            return if (toSend.isEmpty()) {
                CompletableResultCode.ofSuccess()
            } else {
                // The store is only changed after a successful send. On failure every stored id
                // stays for the next replay.
                inner.export(toSend).also { result ->
                    if (stored.isNotEmpty()) result.whenComplete { if (result.isSuccess) OtelEventStore.take(stored) }
                }
            }
        }

        override fun flush(): CompletableResultCode = inner.flush()
        override fun shutdown(): CompletableResultCode = inner.shutdown()

        /**
         * The delegate forwards every other getter to the original record. Only attributes and
         * their total count are replaced, so the count matches the reduced set.
         */
        private fun stripIndex(record: LogRecordData): LogRecordData {
            val src = record.attributes
            val cleaned = Attributes.builder().apply {
                // The key type is unknown at this point, so the cast lets each entry be copied
                // with its original type.
                src.forEach { key, value ->
                    if (key.key != INDEX_KEY) put(key as AttributeKey<Any>, value)
                }
            }.build()
            return object : LogRecordData by record {
                override fun getAttributes(): Attributes = cleaned
                override fun getTotalAttributeCount(): Int = cleaned.size()
            }
        }
    }
}
