/*
 * Wraps OTel log, span and metric exporters. Each export copies its batch to TelemetryMirror, then
 * times the inner export. The timing is not recorded right away: when the inner result completes,
 * a PendingExport is queued. flushPending then sends the queued entries to OtelMetrics at the
 * start of the next observed export, from any wrapper. One bounded queue is shared by all three
 * wrapper kinds. Metric exports also depend on OtelMetrics.takeBusinessMetricFlag.
 */
package ai.vallavex.avatarkit

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.logs.data.LogRecordData
import io.opentelemetry.sdk.logs.export.LogRecordExporter
import io.opentelemetry.sdk.metrics.InstrumentType
import io.opentelemetry.sdk.metrics.data.AggregationTemporality
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.export.MetricExporter
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.net.URI
import java.util.concurrent.ConcurrentLinkedQueue

/** Wraps OTel exporters to record the duration of each export as an HTTP
 *  client metric. Completed exports are queued and recorded at the start
 *  of the next observe() call. */
object OtelExportObserver {

    private const val OP_LOGS = "/v1/logs"
    private const val OP_TRACES = "/v1/traces"
    private const val OP_METRICS = "/v1/metrics"

    /**
     * durationMs runs from the call into the inner exporter until its result completes; it is not
     * the network time alone.
     */
    internal data class PendingExport(val operation: String, val durationMs: Double, val success: Boolean, val serverAddress: String)

    /**
     * Filled from completion callbacks and drained by later export calls, which can run on
     * different threads.
     */
    private val pending = ConcurrentLinkedQueue<PendingExport>()
    // When full, drop the oldest entry before appending.
    private const val PENDING_LIMIT = 256

    internal fun enqueue(p: PendingExport) {
        // Drops the oldest entries first: at 256 queued, one is polled and the new one is added,
        // so the size stays at 256.
        while (pending.size >= PENDING_LIMIT) pending.poll()
        pending.add(p)
    }

    /**
     * Drains until the queue is empty. Each record's failure is caught separately, so one bad
     * entry does not stop the rest. Success is reported as status 200 and failure as no status.
     */
    internal fun flushPending() {
        while (true) {
            val p = pending.poll() ?: break
            try {
                OtelMetrics.recordHttpClientDuration(p.operation, "POST", p.durationMs, if (p.success) 200 else null, p.serverAddress)
            } catch (_: Throwable) {}
        }
    }

    /** Host name from the OTLP endpoint, used as server.address on export metrics. */
    private fun hostOf(endpoint: String): String =
        try {
            URI(endpoint).host ?: "_OTHER"
        } catch (_: Throwable) {
            "_OTHER"
        }

    private fun observe(op: String, serverAddress: String, doExport: () -> CompletableResultCode): CompletableResultCode {
        try {
            // Entries from earlier exports are recorded before t0 is taken, so that work does not
            // count toward this export's duration.
            flushPending()
        } catch (_: Throwable) {}
        val t0 = System.nanoTime()
        // This call is outside any try, so an exception from the inner exporter reaches the caller
        // and no timing is queued.
        val result = doExport()
        try {
            // The callback runs at once if the result is already complete; otherwise it runs
            // later, on whatever thread completes it.
            result.whenComplete { enqueue(PendingExport(op, (System.nanoTime() - t0) / 1e6, result.isSuccess, serverAddress)) }
        } catch (_: Throwable) {}
        return result
    }

    fun wrap(inner: LogRecordExporter, endpoint: String): LogRecordExporter {
        // The host is resolved once per wrapper, not on every export.
        val host = hostOf(endpoint)
        return object : LogRecordExporter {
            override fun export(logs: Collection<LogRecordData>): CompletableResultCode {
                // The batch is mirrored before the export starts, whatever the export's outcome.
                TelemetryMirror.mirrorLogs(logs)
                return observe(OP_LOGS, host) { inner.export(logs) }
            }
            // flush and shutdown are passed straight through and are not timed.
            override fun flush(): CompletableResultCode = inner.flush()
            override fun shutdown(): CompletableResultCode = inner.shutdown()
        }
    }

    fun wrap(inner: SpanExporter, endpoint: String): SpanExporter {
        val host = hostOf(endpoint)
        return object : SpanExporter {
            override fun export(spans: Collection<SpanData>): CompletableResultCode {
                TelemetryMirror.mirrorSpans(spans)
                return observe(OP_TRACES, host) { inner.export(spans) }
            }
            override fun flush(): CompletableResultCode = inner.flush()
            override fun shutdown(): CompletableResultCode = inner.shutdown()
        }
    }

    fun wrap(inner: MetricExporter, endpoint: String): MetricExporter {
        val host = hostOf(endpoint)
        return object : MetricExporter {
            // Delegated, so the SDK aggregates metrics the way the inner exporter expects.
            override fun getAggregationTemporality(instrumentType: InstrumentType): AggregationTemporality =
                inner.getAggregationTemporality(instrumentType)
            // takeBusinessMetricFlag is called once per export. When it returns false, the batch
            // is not mirrored or sent, and nothing is queued.
            override fun export(metrics: Collection<MetricData>): CompletableResultCode {
                // Skip the export and report success when the business-metric flag is not set.
                if (!OtelMetrics.takeBusinessMetricFlag()) return CompletableResultCode.ofSuccess()
                TelemetryMirror.mirrorMetrics(metrics)
                return observe(OP_METRICS, host) { inner.export(metrics) }
            }
            override fun flush(): CompletableResultCode = inner.flush()
            override fun shutdown(): CompletableResultCode = inner.shutdown()
        }
    }
}
