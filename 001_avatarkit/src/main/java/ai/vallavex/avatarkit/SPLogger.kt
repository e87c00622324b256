package ai.vallavex.avatarkit

import android.content.Context
import android.util.Log

/**
 * The SDK's logger: log lines go to android.util.Log, filtered by the pass-through level
 * (OFF until [setPassThroughLevel] is called); events and metrics go to the OTel channels.
 */
object SPLogger {
    @Volatile
    private var passThroughLevel: LogLevel = LogLevel.OFF

    fun setPassThroughLevel(level: LogLevel) {
        passThroughLevel = level
    }

    fun d(tag: String, msg: String, tr: Throwable? = null) {
        if (passThroughLevel == LogLevel.ALL) Log.d(tag, msg, tr)
    }

    fun i(tag: String, msg: String, tr: Throwable? = null) {
        if (passThroughLevel == LogLevel.ALL) Log.i(tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        if (passThroughLevel == LogLevel.ALL || passThroughLevel == LogLevel.WARNING) Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (passThroughLevel != LogLevel.OFF) Log.e(tag, msg, tr)
    }

    fun track(level: LogLevel, event: String, vararg kv: Pair<String, String>) {
        OtelLogger.track(level, event, *kv)
    }

    fun trackTyped(level: LogLevel, event: String, vararg kv: Pair<String, OtelLogger.LogValue>) {
        OtelLogger.trackTyped(level, event, *kv)
    }

    /** Records [value] in the metric [name] and sends it, with its labels and [logExtra], as an event. */
    fun logMetric(
        name: String,
        value: Double,
        labels: Map<String, OtelLogger.LogValue> = emptyMap(),
        logExtra: Map<String, String> = emptyMap(),
    ) {
        OtelMetrics.recordMetric(name, value, labels)
        val props = listOf("value" to OtelLogger.LogValue.Dbl(value)) + labels.toList() +
            logExtra.map { (k, v) -> k to OtelLogger.LogValue.Str(v) }
        OtelLogger.trackTyped(LogLevel.ALL, name, *props.toTypedArray())
    }

    /** OtelLogger first: it collects the ClientContext that OtelTrace and OtelMetrics read. */
    fun init(context: Context, region: String) {
        val version = AvatarSDK.version
        OtelLogger.init(context, version)
        OtelTrace.init(version)
        OtelMetrics.init(version)
        d("SPLogger", "Telemetry started for region $region")
    }

    fun flushLogsIfNeeded() {
        if (ClockSync.isReady()) OtelLogger.flushPreCalibrationQueue()
    }
}
