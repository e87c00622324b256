package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.OtelLogger
import ai.vallavex.avatarkit.SPLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tallies the outcome of each asset download of one load, per host and status (a null status is a
 * transport failure), and reports the tally as telemetry. Several download coroutines may record
 * at once.
 */
internal class AssetOutcomeCollector {
    // (host, status) -> number of downloads with that outcome
    private val counts = ConcurrentHashMap<Pair<String, String>, AtomicInteger>()

    fun record(url: String, host: String?, statusCode: Int?) {
        val status = statusCode?.toString() ?: "transport_error"
        if (statusCode !in 200..299) SPLogger.d("Manager", "Asset download failed: $url ($status)")
        counts.computeIfAbsent((host ?: "unknown") to status) { AtomicInteger() }.incrementAndGet()
    }

    /**
     * One metric sample per (host, status): the value is the number of downloads, labelled
     * success or failure.
     */
    fun report(elapsedMs: Long) {
        for ((key, count) in counts) {
            val (host, status) = key
            val result = if (status.toIntOrNull() in 200..299) "success" else "failure"
            SPLogger.logMetric("download_avatar_asset_outcomes", count.get().toDouble(), mapOf(
                "host" to OtelLogger.LogValue.Str(host),
                "status" to OtelLogger.LogValue.Str(status),
                "result" to OtelLogger.LogValue.Str(result),
            ), mapOf("elapsed_ms" to elapsedMs.toString()))
        }
    }
}
