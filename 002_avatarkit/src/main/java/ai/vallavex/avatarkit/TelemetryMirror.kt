/*
 * Serializes OpenTelemetry span, log and metric batches into one JSON object per line and appends
 * them to a single file. Nothing is written until enable gives a file: it empties that file,
 * resets the byte counter and the truncated flag, and only then publishes the target. The three
 * mirror methods convert records to JSON strings, swallow any failure and hand the lines to
 * append. Append writes under the same lock as enable, and once the size cap is crossed it writes
 * one marker line and drops every later batch until enable is called again.
 */
package ai.vallavex.avatarkit

import android.util.Base64
import android.util.Log
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.sdk.logs.data.LogRecordData
import io.opentelemetry.sdk.metrics.data.DoublePointData
import io.opentelemetry.sdk.metrics.data.HistogramPointData
import io.opentelemetry.sdk.metrics.data.LongPointData
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.data.PointData
import io.opentelemetry.sdk.trace.data.SpanData
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mirror of every exported span/log/metric batch into a JSONL file, readable
 * offline. Capped at 32 MiB, truncated-not-rotated.
 */
object TelemetryMirror {
    /**
     * The cap is 33_554_432 and is compared against the running total in written.
     */
    private const val MAX_BYTES = 32L * 1024 * 1024
    /**
     * Null means disabled, and each mirror method reads this without the lock to return before
     * building any JSON.
     */
    @Volatile private var target: File? = null
    private val written = AtomicLong(0)
    /**
     * Once set, this stays true until a later enable with a non-null file clears it.
     */
    @Volatile private var truncated = false
    private val writeLock = Any()

    val isEnabled: Boolean get() = target != null

    /** Point the mirror at [file]; pass null to disable. Truncates on open. */
    fun enable(file: File?) {
        // Holding writeLock keeps the reset from interleaving with an append that is in progress.
        synchronized(writeLock) {
            if (file == null) {
                target = null
                return
            }
            try {
                file.parentFile?.mkdirs()
                file.writeText("")
                written.set(0)
                truncated = false
                // The target is assigned only after the counter and flag are reset, so a batch
                // cannot be counted against the old total.
                target = file
                Log.i("TelemetryMirror", "Mirroring telemetry to ${file.absolutePath}")
            } catch (t: Throwable) {
                target = null
                Log.w("TelemetryMirror", "Failed to open mirror file: ${t.message}")
            }
        }
    }

    fun mirrorSpans(spans: Collection<SpanData>) {
        if (target == null) return
        try {
            append(spans.map { s ->
                JSONObject().apply {
                    put("kind", "span")
                    put("name", s.name)
                    put("trace_id", s.traceId)
                    put("span_id", s.spanId)
                    put("parent_span_id", s.parentSpanId)
                    put("start", s.startEpochNanos / 1_000_000)
                    put("end", s.endEpochNanos / 1_000_000)
                    // The duration is taken from the raw nanosecond difference, not from the
                    // rounded start and end. For example, a start of 1_900_000 and an end of
                    // 3_100_000 give start 1, end 3 and dur_ms 1.
                    put("dur_ms", (s.endEpochNanos - s.startEpochNanos) / 1_000_000)
                    put("status", s.status.statusCode.name)
                    put("attrs", attrsToJson(s.attributes.asMap()))
                }.toString()
            })
        } catch (_: Throwable) {
        }
    }

    fun mirrorLogs(logs: Collection<LogRecordData>) {
        if (target == null) return
        try {
            append(logs.map { r ->
                JSONObject().apply {
                    put("kind", "log")
                    put("time", r.timestampEpochNanos / 1_000_000)
                    put("severity", r.severity.name)
                    // Null severity text and null bodies are written as empty strings, so both
                    // keys are always present.
                    put("severity_text", r.severityText ?: "")
                    put("body", r.bodyValue?.asString() ?: "")
                    put("attrs", attrsToJson(r.attributes.asMap()))
                }.toString()
            })
        } catch (_: Throwable) {
        }
    }

    fun mirrorMetrics(metrics: Collection<MetricData>) {
        if (target == null) return
        try {
            val lines = mutableListOf<String>()
            for (m in metrics) {
                val points = m.data.points
                val pointObjs = if (points.isEmpty()) {
                    listOf<JSONObject>()
                } else {
                    points.map { p ->
                        JSONObject().apply {
                            put("attrs", attrsToJson(p.attributes.asMap()))
                            when (p) {
                                is HistogramPointData -> { put("count", p.count); put("sum", p.sum) }
                                is LongPointData -> put("value", p.value)
                                is DoublePointData -> put("value", p.value)
                                else -> put("value", p.toString())
                            }
                        }
                    }
                }
                // Each point becomes its own line that repeats the metric name and unit, and a
                // metric with no points writes nothing.
                for (p in pointObjs) {
                    lines.add(JSONObject().apply {
                        put("kind", "metric")
                        put("name", m.name)
                        put("unit", m.unit)
                        put("point", p)
                    }.toString())
                }
            }
            append(lines)
        } catch (_: Throwable) {
        }
    }

    private fun attrsToJson(map: Map<AttributeKey<*>, Any?>): JSONObject {
        val obj = JSONObject()
        for ((k, v) in map) {
            // List elements are stringified, with null elements written as "", and byte arrays
            // become unwrapped Base64. JSONObject.put replaces an earlier entry, so two keys with
            // the same name keep the last value.
            val value: Any? = when (v) {
                is List<*> -> JSONArray(v.map { it?.toString() ?: "" })
                is ByteArray -> Base64.encodeToString(v, Base64.NO_WRAP)
                else -> v
            }
            obj.put(k.key, value)
        }
        return obj
    }

    private fun append(lines: List<String>) {
        if (lines.isEmpty()) return
        // The target is read once, so a concurrent enable(null) cannot null it partway through the
        // write.
        val f = target ?: return
        synchronized(writeLock) {
            if (truncated) return
            val payload = buildString {
                for (l in lines) { append(l); append('\n') }
            }
            // The total is counted in string characters and grows even for a rejected batch. With
            // 33_554_000 already counted, a payload of 500 reaches 33_554_500, which is over the
            // cap: that whole batch is dropped and only the marker is written.
            if (written.addAndGet(payload.length.toLong()) > MAX_BYTES) {
                truncated = true
                try {
                    f.appendText("{\"kind\":\"_truncated\",\"reason\":\"mirror exceeded $MAX_BYTES bytes\"}\n")
                } catch (_: Throwable) {}
                return
            }
            try { f.appendText(payload) } catch (_: Throwable) {}
        }
    }
}
