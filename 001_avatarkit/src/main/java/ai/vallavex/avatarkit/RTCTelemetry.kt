package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.model.driveningress.v2.Message

/**
 * Telemetry namespace for the Realtime-Conversational (RTC) pipeline.
 *
 * - [track]: fire-and-forget analytics / log event.
 * - [metric]: point-in-time numeric measurement.
 * - [startPlaybackTrace]: open a playback trace (parented to the server's
 *   `traceparent` if given); child spans are emitted through the returned handle.
 * - [peekTraceparent]: extract the server's `traceparent` off a raw v2
 *   message.
 */
object RTCTelemetry {
    /**
     * Dispatch a discrete named event (fire-and-forget).
     */
    fun track(level: Level, event: String, vararg props: Pair<String, String>) {
        val internalLevel = when (level) {
            // INFO maps to LogLevel.ALL rather than an info-specific level, so informational
            // events go out at the broadest internal level.
            Level.INFO -> LogLevel.ALL
            Level.WARNING -> LogLevel.WARNING
            Level.ERROR -> LogLevel.ERROR
        }
        SPLogger.track(internalLevel, event, *props)
    }

    /**
     * Record a point-in-time numeric measurement. [labels] uses the sealed
     * [LabelValue] type to keep string and numeric label values apart.
     */
    fun metric(
        name: String,
        value: Double,
        labels: Map<String, LabelValue> = emptyMap(),
        logExtra: Map<String, String> = emptyMap(),
    ) {
        SPLogger.logMetric(name, value, labels.mapValues { it.value.toLogValue() }, logExtra)
    }

    enum class Level { INFO, WARNING, ERROR }

    /**
     * Typed telemetry label value.
     */
    sealed class LabelValue {
        data class Str(val v: String) : LabelValue()
        data class Bool(val v: Boolean) : LabelValue()
        data class Lng(val v: Long) : LabelValue()
        data class Dbl(val v: Double) : LabelValue()

        /**
         * The when is exhaustive over the sealed subclasses; a new subclass needs its own branch
         * here.
         */
        internal fun toLogValue(): OtelLogger.LogValue = when (this) {
            is Str -> OtelLogger.LogValue.Str(v)
            is Bool -> OtelLogger.LogValue.Bool(v)
            is Lng -> OtelLogger.LogValue.Lng(v)
            is Dbl -> OtelLogger.LogValue.Dbl(v)
        }
    }

    /**
     * Lightweight `traceparent` extraction from a raw message body.
     * Returns null on parse failure or when the value is absent or empty.
     */
    fun peekTraceparent(rawMessage: ByteArray): String? {
        // Any parse exception yields null, so a malformed body never throws out of this method.
        val msg = try {
            Message.parseFrom(rawMessage)
        } catch (e: Exception) {
            return null
        }
        val tc = msg.serverResponseAnimation?.traceContext?.traceparent
        // An empty traceparent is treated as absent, so callers get either a non-empty string or
        // null.
        return if (tc.isNullOrEmpty()) null else tc
    }

    /**
     * Open a playback-turn trace.
     * The returned [PlaybackTrace] lets the caller emit child spans.
     */
    fun startPlaybackTrace(
        conversationId: String,
        startTimeMs: Long?,
        attrs: Map<String, Any> = emptyMap(),
        serverTraceparent: String? = null,
    ): PlaybackTrace {
        return object : PlaybackTrace {
            /**
             * The inner trace opens when this handle is built, so the trace starts at the
             * startPlaybackTrace call, not at the first span.
             */
            private val inner = OtelTrace.startPlaybackTrace(
                conversationId, startTimeMs, attrs, serverTraceparent
            )

            override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
                inner.span(name, startMs, endMs, attrs, isError)
            }

            override fun end(endTimeMs: Long?, attrs: Map<String, Any>) {
                // The handle always passes true as the first argument to the inner end; callers of
                // this interface cannot choose that value.
                inner.end(true, endTimeMs, attrs)
            }
        }
    }

    /**
     * Lifecycle handle for a single playback-turn trace.
     * Child spans are emitted via [span]; [end] closes the trace.
     */
    interface PlaybackTrace {
        fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any> = emptyMap(), isError: Boolean = false)
        fun end(endTimeMs: Long? = null, attrs: Map<String, Any> = emptyMap())
    }
}
