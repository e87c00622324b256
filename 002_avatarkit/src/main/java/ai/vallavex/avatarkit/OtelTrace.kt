/*
 * Sends OpenTelemetry spans for the SDK over OTLP/HTTP through a single shared tracer and tracer
 * provider. init builds the provider once, with the SDK's identity attributes, a batch processor
 * around an observed exporter, and a span-id generator that can be pinned. Each start*Trace method
 * opens a root span and returns a handle whose span/group/end calls take explicit
 * epoch-millisecond timestamps. init must run first: until it succeeds, and again after shutdown,
 * every start method returns a do-nothing handle. Failures while building or ending spans are
 * caught and do not reach the caller.
 */
package ai.vallavex.avatarkit

import android.util.Log
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.TraceFlags
import io.opentelemetry.api.trace.TraceState
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.IdGenerator
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import java.util.concurrent.TimeUnit

/**
 * OpenTelemetry tracing for AvatarKit SDK.
 *
 * Call [init] once at startup, then open traces via the `start*Trace` methods.
 */
object OtelTrace {
  private const val TAG = "OtelTrace"
  private const val ENDPOINT = "https://traces.example/v1/traces"
  private const val STREAM_NAME = "prod_traces"
  private const val TRACER_NAME = "vallavex-avatarkit"

  /**
   * Read without locking by isEnabled and every start method. It is written last in init, so a
   * thread that reads true also sees the tracer and provider assigned before it.
   */
  @Volatile
  private var isInitialized = false

  /**
   * Handles read this field each time they flush, instead of keeping their own copy, so after
   * shutdown sets it to null their forceFlush calls do nothing.
   */
  internal var tracerProvider: SdkTracerProvider? = null
  private var tracer: Tracer? = null
  /**
   * Created once with the object and kept across shutdown, so a provider built by a later init
   * uses the same generator and the same pin slot.
   */
  private val idGenerator = PinnableIdGenerator()

  /**
   * Handle for a container span under a playback trace; child spans are
   * emitted via [span] and the container is closed via [end].
   */
  interface SpanGroup {
    // Emits a finished child span under the group's container span, with caller-supplied start and
    // end times and optional ERROR status.
    fun span(
      name: String,
      startMs: Long,
      endMs: Long,
      attrs: Map<String, Any> = emptyMap(),
      isError: Boolean = false
    )

    // Ends only the container span; spans already emitted through span() are ended when they are
    // emitted.
    fun end(endMs: Long)
  }

  /** Handle for one trace; timestamps are epoch milliseconds. */
  interface PlaybackTrace {
    /**
     * Emits an already-finished child directly under the trace's root span.
     */
    fun span(
      name: String,
      startMs: Long,
      endMs: Long,
      attrs: Map<String, Any> = emptyMap(),
      isError: Boolean = false
    )

    /**
     * Open a sibling sub-span under the playback root. Caller MUST `end(...)`
     * the returned [SpanGroup]; actual run spans inside the group can be
     * emitted directly via [SpanGroup.span].
     */
    fun group(name: String, startMs: Long, attrs: Map<String, Any> = emptyMap()): SpanGroup

    /**
     * Applies attrs and an OK/ERROR status to the root span and ends it, at endTimeMs if given,
     * otherwise at the SDK clock's current time.
     */
    fun end(ok: Boolean = true, endTimeMs: Long? = null, attrs: Map<String, Any> = emptyMap())
  }

  /** Whether tracing is initialized and active. */
  fun isEnabled(): Boolean = isInitialized

  /**
   * Initialize OpenTelemetry tracing. Call once at app startup.
   *
   * @param sdkVersion SDK version for telemetry metadata
   */
  fun init(sdkVersion: String) {
    // A repeated call returns before doing anything. After shutdown clears the flag, a new init
    // builds a fresh provider.
    if (isInitialized) {
      Log.i(TAG, "Already initialized, skipping")
      return
    }

    // If anything below throws, isInitialized stays false and the tracer stays unset, so every
    // start method keeps returning NOOP_TRACE.
    try {
      // The injected version, when present, replaces the argument for sdk.version and the tracer
      // version, while render_sdk_version always records the argument itself.
      val effectiveSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion
      val baseResource = Resource.getDefault()
      val resourceAttrs = Attributes.builder()
        .put("service.name", "avatarkit")
        .put("sdk.version", effectiveSdkVersion)
        .put("sdk.platform", "android")
        .put("sdk.package", AvatarSDK.sdkPackage)
        .put("render_sdk_version", sdkVersion)
        .put("app_id", AvatarSDK.appId)
        .put("region", AvatarSDK.config.region)
        .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
      // Client context values keep their type when they are Str, Bool or Lng variants; any other
      // variant is recorded as its toString text.
      for ((k, v) in ClientContext.current) {
        when (v) {
          is OtelLogger.LogValue.Str -> resourceAttrs.put(AttributeKey.stringKey(k), v.v)
          is OtelLogger.LogValue.Bool -> resourceAttrs.put(AttributeKey.booleanKey(k), v.v)
          is OtelLogger.LogValue.Lng -> resourceAttrs.put(AttributeKey.longKey(k), v.v)
          else -> resourceAttrs.put(AttributeKey.stringKey(k), v.toString())
        }
      }
      // In Resource.merge the argument's attributes win on a key clash, so service.name and the
      // other keys above override the defaults.
      val resource = baseResource.merge(Resource.create(resourceAttrs.build()))

      // HTTP/protobuf OTLP traces exporter with a 10s timeout.
      val exporter = OtlpHttpSpanExporter.builder()
        .setEndpoint(ENDPOINT)
        .addHeader("stream-name", STREAM_NAME)
        .setTimeout(10, TimeUnit.SECONDS)
        .build()

      val myTracerProvider = SdkTracerProvider.builder()
        .setResource(resource)
        .setIdGenerator(idGenerator)
        // Wrap exporter so each export's outcome is observed.
        .addSpanProcessor(BatchSpanProcessor.builder(OtelExportObserver.wrap(exporter, ENDPOINT)).build())
        .build()
      // The provider and tracer are assigned before the flag, so a failure in get leaves the flag
      // false.
      tracerProvider = myTracerProvider
      tracer = myTracerProvider.get(TRACER_NAME, effectiveSdkVersion)
      isInitialized = true
      Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT, stream: $STREAM_NAME")
    } catch (t: Throwable) {
      Log.w(TAG, "Failed to initialize: ${t.message}")
    }
  }

  /** Apply a flat attribute map to a span builder. Typed by JVM class. */
  private fun SpanBuilder.applyAttrs(attrs: Map<String, Any>) {
    // Values are typed by runtime class, and Int is widened to long. Types with no branch, such as
    // Float or Short, become strings: a Float 1.5f is stored as the string "1.5".
    attrs.forEach { (k, v) ->
      when (v) {
        is Long -> setAttribute(AttributeKey.longKey(k), v)
        is Int -> setAttribute(AttributeKey.longKey(k), v.toLong())
        is Double -> setAttribute(AttributeKey.doubleKey(k), v)
        is Boolean -> setAttribute(AttributeKey.booleanKey(k), v)
        else -> setAttribute(AttributeKey.stringKey(k), v.toString())
      }
    }
  }

  /**
   * Start a per-playback trace.
   *
   * @param conversationId seeds deterministic trace and span IDs.
   * @param startTimeMs start time of the driven.request and playback spans.
   * @param attrs typed span attributes.
   * @param serverTraceparent optional inbound traceparent to join.
   */
  fun startPlaybackTrace(
    conversationId: String,
    startTimeMs: Long?,
    attrs: Map<String, Any> = emptyMap(),
    serverTraceparent: String? = null
  ): PlaybackTrace {
    // Captures the tracer once, so the returned handle keeps using it even if shutdown later
    // clears the field.
    val t = tracer ?: return NOOP_TRACE
    // An empty conversation id gives no trace at all, because both the trace id and the driven
    // span id are derived from it.
    if (!isInitialized || conversationId.isEmpty()) return NOOP_TRACE

    try {
      // serverCtx is null when this yields no context, and then every server-based choice below
      // falls back to a locally derived value.
      val serverCtx = TraceId.parseTraceparent(serverTraceparent)

      // Prefer the server's trace-id when present; otherwise derive it from
      // the conversation id.
      val traceId = serverCtx?.traceId ?: TraceId.conversationIdToTraceId(conversationId)
      // Computed from conversationId alone, before any span exists, so that it can be pinned in
      // the id generator below.
      val drivenSpanId = TraceId.conversationIdToDrivenSpanId(conversationId)

      val rootCtx = Context.root()
      // Synthetic remote parent carrying the chosen trace-id and a parent
      // span_id; sampling follows the server's flag when one is given.
      val parentSpanId = serverCtx?.spanId ?: TraceId.randomHex(16)
      // Only an explicit sampled == false turns sampling off. A missing server context counts as
      // sampled, so a trace with no traceparent is always recorded.
      val traceFlags = if (serverCtx?.sampled == false) TraceFlags.getDefault() else TraceFlags.getSampled()
      // The parent is marked as remote. It is never exported itself; it only gives driven.request
      // its trace id and parent span id.
      val parentSpanCtx = SpanContext.createFromRemoteParent(
        traceId,
        parentSpanId,
        traceFlags,
        TraceState.getDefault()
      )
      val parentCtx = rootCtx.with(Span.wrap(parentSpanCtx))

      // Pin driven.request's span_id BEFORE building it.
      idGenerator.nextSpanId = drivenSpanId
      // The generator hands the pinned id out once, to the next generateSpanId call, which is this
      // builder's startSpan. A span started on another thread in between would take the id
      // instead.
      val drivenReq = t.spanBuilder("driven.request")
        .setParent(parentCtx)
        .setSpanKind(SpanKind.CLIENT)
        .apply { applyAttrs(mapOf("conversation_id" to conversationId, "session_id" to SessionId.get(), "connection_id" to ConnectionId.get())); applyAttrs(attrs); if (startTimeMs != null) setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS) }
        .startSpan()
      val drivenCtx = parentCtx.with(drivenReq)

      // playback is a child of driven.request.
      val rootSpan = t.spanBuilder("playback")
        .setParent(drivenCtx)
        .apply { applyAttrs(mapOf("conversation_id" to conversationId, "session_id" to SessionId.get(), "connection_id" to ConnectionId.get())); applyAttrs(attrs); if (startTimeMs != null) setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS) }
        .startSpan()
      val playbackCtx = drivenCtx.with(rootSpan)

      return object : PlaybackTrace {
        // Unlike the other handles, this does not move endMs forward, so the span ends at exactly
        // the caller's endMs even when that is not after startMs.
        override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
          emitSpan(t, playbackCtx, name, startMs, endMs, attrs, isError)
        }
        override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup {
          // A failure while building the container span gives NOOP_GROUP, so later span and end
          // calls on that group are dropped. PlaybackTrace.end does not close open groups.
          return try {
            val sp = t.spanBuilder(name)
              .setParent(playbackCtx)
              .apply { applyAttrs(attrs); setStartTimestamp(startMs, TimeUnit.MILLISECONDS) }
              .startSpan()
            val groupCtx = playbackCtx.with(sp)
            object : SpanGroup {
              override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
                emitSpan(t, groupCtx, name, startMs, endMs, attrs, isError)
              }

              override fun end(endMs: Long) {
                runCatching { sp.end(endMs, TimeUnit.MILLISECONDS) }
              }
            }
          } catch (_: Throwable) {
            NOOP_GROUP
          }
        }
        // Only the playback span receives attrs. Both spans get the same status and end time, so
        // driven.request never outlasts playback.
        override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
          try {
            attrs.forEach { (k, v) ->
              when (v) {
                is Long -> rootSpan.setAttribute(AttributeKey.longKey(k), v)
                is Int -> rootSpan.setAttribute(AttributeKey.longKey(k), v.toLong())
                is Double -> rootSpan.setAttribute(AttributeKey.doubleKey(k), v)
                is Boolean -> rootSpan.setAttribute(AttributeKey.booleanKey(k), v)
                else -> rootSpan.setAttribute(AttributeKey.stringKey(k), v.toString())
              }
            }
            val status = if (ok) StatusCode.OK else StatusCode.ERROR
            rootSpan.setStatus(status)
            drivenReq.setStatus(status)
            if (endTimeMs != null) {
              rootSpan.end(endTimeMs, TimeUnit.MILLISECONDS)
              drivenReq.end(endTimeMs, TimeUnit.MILLISECONDS)
            } else {
              rootSpan.end()
              drivenReq.end()
            }

            // Pushes the finished spans to the exporter without waiting for the batch schedule.
            // Any exception here or above is swallowed.
            tracerProvider?.forceFlush()
          } catch (_: Throwable) {
          }
        }
      }
    } catch (t: Throwable) {
      Log.w(TAG, "Failed to start playback trace: ${t.message}")
      return NOOP_TRACE
    }
  }

  /** One-shot NOOP shared by every trace handle. */
  private val NOOP_GROUP: SpanGroup = object : SpanGroup {
    override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {}
    override fun end(endMs: Long) {}
  }

  /**
   * Returned when tracing is off, the tracer is missing, or a start method fails; every call on it
   * is ignored.
   */
  private val NOOP_TRACE: PlaybackTrace = object : PlaybackTrace {
    override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {}
    override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup = NOOP_GROUP
    override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {}
  }

  /** Start an `sdk_init` trace. */
  fun startInitTrace(startTimeMs: Long, attrs: Map<String, Any> = emptyMap()): PlaybackTrace {
    // Captures the tracer now, as the playback trace does.
    val t = tracer ?: return NOOP_TRACE
    if (!isInitialized) return NOOP_TRACE

    try {
      // Has no parent context, so this span starts a new trace, and its trace id comes from the
      // generator's delegate.
      val root = t.spanBuilder("sdk_init")
        .setSpanKind(SpanKind.CLIENT)
        .apply { applyAttrs(mapOf("session_id" to SessionId.get(), "connection_id" to ConnectionId.get())); applyAttrs(attrs); setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS) }
        .startSpan()
      val ctx = Context.root().with(root)
      return object : PlaybackTrace {
        override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
          try {
            val sp = t.spanBuilder(name)
              .setParent(ctx)
              .apply { applyAttrs(attrs); setStartTimestamp(startMs, TimeUnit.MILLISECONDS) }
              .startSpan()
            if (isError) sp.setStatus(StatusCode.ERROR)
            // The end is moved to at least 1 ms after the start: startMs=1000 with endMs=1000 or
            // 900 ends at 1001, and endMs=1500 stays 1500.
            sp.end(maxOf(endMs, startMs + 1), TimeUnit.MILLISECONDS)
          } catch (_: Throwable) {
          }
        }
        // This handle does not support groups, so children emitted through the returned group are
        // dropped.
        override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup = NOOP_GROUP
        override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
          try {
            attrs.forEach { (k, v) ->
              when (v) {
                is Long    -> root.setAttribute(AttributeKey.longKey(k), v)
                is Int     -> root.setAttribute(AttributeKey.longKey(k), v.toLong())
                is Double  -> root.setAttribute(AttributeKey.doubleKey(k), v)
                is Boolean -> root.setAttribute(AttributeKey.booleanKey(k), v)
                else       -> root.setAttribute(AttributeKey.stringKey(k), v.toString())
              }
            }
            // Status is set before end, because a span no longer records changes once it has
            // ended.
            root.setStatus(if (ok) StatusCode.OK else StatusCode.ERROR)
            if (endTimeMs != null) root.end(endTimeMs, TimeUnit.MILLISECONDS) else root.end()
            // Flushes right away so the init spans are sent without waiting for the batch
            // schedule.
            tracerProvider?.forceFlush()
          } catch (_: Throwable) {
          }
        }
      }
    } catch (t: Throwable) {
      Log.w(TAG, "Failed to start init trace: ${t.message}")
      return NOOP_TRACE
    }
  }

  /** Start a `connect` trace. */
  fun startConnectTrace(startTimeMs: Long, attrs: Map<String, Any> = emptyMap()): PlaybackTrace {
    val t = tracer ?: return NOOP_TRACE
    if (!isInitialized) return NOOP_TRACE

    try {
      // Same structure as the init trace; only the root span name differs.
      val root = t.spanBuilder("connect")
        .setSpanKind(SpanKind.CLIENT)
        .apply { applyAttrs(mapOf("session_id" to SessionId.get(), "connection_id" to ConnectionId.get())); applyAttrs(attrs); setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS) }
        .startSpan()
      val ctx = Context.root().with(root)
      return object : PlaybackTrace {
        override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
          try {
            val sp = t.spanBuilder(name)
              .setParent(ctx)
              .apply { applyAttrs(attrs); setStartTimestamp(startMs, TimeUnit.MILLISECONDS) }
              .startSpan()
            if (isError) sp.setStatus(StatusCode.ERROR)
            sp.end(maxOf(endMs, startMs + 1), TimeUnit.MILLISECONDS)
          } catch (_: Throwable) {
          }
        }
        // Groups are dropped here as in the init trace.
        override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup = NOOP_GROUP
        override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
          try {
            attrs.forEach { (k, v) ->
              when (v) {
                is Long    -> root.setAttribute(AttributeKey.longKey(k), v)
                is Int     -> root.setAttribute(AttributeKey.longKey(k), v.toLong())
                is Double  -> root.setAttribute(AttributeKey.doubleKey(k), v)
                is Boolean -> root.setAttribute(AttributeKey.booleanKey(k), v)
                else       -> root.setAttribute(AttributeKey.stringKey(k), v.toString())
              }
            }
            root.setStatus(if (ok) StatusCode.OK else StatusCode.ERROR)
            if (endTimeMs != null) root.end(endTimeMs, TimeUnit.MILLISECONDS) else root.end()
            // Flush so the connect spans are exported right away.
            tracerProvider?.forceFlush()
          } catch (_: Throwable) {
          }
        }
      }
    } catch (t: Throwable) {
      Log.w(TAG, "Failed to start connect trace: ${t.message}")
      return NOOP_TRACE
    }
  }

  /**
   * Start a `load_avatar` trace; the caller closes it via [PlaybackTrace.end].
   */
  fun startLoadTrace(avatarId: String, startTimeMs: Long, attrs: Map<String, Any> = emptyMap()): PlaybackTrace {
    val t = tracer ?: return NOOP_TRACE
    if (!isInitialized) return NOOP_TRACE

    try {
      // avatar_id is added to the base attributes, and a caller attrs entry with the same key
      // replaces it.
      val root = t.spanBuilder("load_avatar")
        .setSpanKind(SpanKind.CLIENT)
        .apply { applyAttrs(mapOf("avatar_id" to avatarId, "session_id" to SessionId.get(), "connection_id" to ConnectionId.get())); applyAttrs(attrs); setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS) }
        .startSpan()
      val ctx = Context.root().with(root)
      return object : PlaybackTrace {
        override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
          try {
            val sp = t.spanBuilder(name)
              .setParent(ctx)
              .apply { applyAttrs(attrs); setStartTimestamp(startMs, TimeUnit.MILLISECONDS) }
              .startSpan()
            if (isError) sp.setStatus(StatusCode.ERROR)
            sp.end(maxOf(endMs, startMs + 1), TimeUnit.MILLISECONDS)
          } catch (_: Throwable) {
          }
        }
        // Groups are dropped here as in the other non-playback traces.
        override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup = NOOP_GROUP
        override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
          try {
            attrs.forEach { (k, v) ->
              when (v) {
                is Long    -> root.setAttribute(AttributeKey.longKey(k), v)
                is Int     -> root.setAttribute(AttributeKey.longKey(k), v.toLong())
                is Double  -> root.setAttribute(AttributeKey.doubleKey(k), v)
                is Boolean -> root.setAttribute(AttributeKey.booleanKey(k), v)
                else       -> root.setAttribute(AttributeKey.stringKey(k), v.toString())
              }
            }
            root.setStatus(if (ok) StatusCode.OK else StatusCode.ERROR)
            // Unlike the other end methods, this one does not call forceFlush, so these spans
            // leave with the batch processor's next scheduled export.
            if (endTimeMs != null) root.end(endTimeMs, TimeUnit.MILLISECONDS) else root.end()
          } catch (_: Throwable) {
          }
        }
      }
    } catch (t: Throwable) {
      Log.w(TAG, "Failed to start load trace: ${t.message}")
      return NOOP_TRACE
    }
  }

  /** Cleanup resources. Call on app termination. */
  fun shutdown() {
    // Does nothing if init never succeeded or shutdown has already run.
    if (!isInitialized) return

    try {
      // Drain queued spans for up to 2s.
      tracerProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
      // Both joins block the calling thread, for up to about 7 seconds in total.
      tracerProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
    } catch (t: Throwable) {
      Log.w(TAG, "Failed to cleanup: ${t.message}")
    } finally {
      // Reset in finally, so that even a failed cleanup lets init run again. Handles created
      // earlier still hold the old tracer.
      isInitialized = false
      tracerProvider = null
      tracer = null
    }
  }

  /**
   * Emit a retrospective span under [parentCtx], using `setStartTimestamp`
   * so the span starts at [startMs].
   */
  private fun emitSpan(
    t: Tracer,
    parentCtx: Context,
    name: String,
    startMs: Long,
    endMs: Long,
    attrs: Map<String, Any>,
    isError: Boolean
  ) {
    // Builds and ends the span in one step, so the span is complete before this returns. Errors
    // are swallowed, and endMs is used as given.
    try {
      val sp = t.spanBuilder(name)
        .setParent(parentCtx)
        .apply { applyAttrs(attrs); setStartTimestamp(startMs, TimeUnit.MILLISECONDS) }
        .startSpan()
      if (isError) sp.setStatus(StatusCode.ERROR)
      sp.end(endMs, TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
    }
  }

  /**
   * IdGenerator that delegates trace-ids to the SDK but lets `startPlaybackTrace`
   * pin a deterministic span_id for the `driven.request` span (first span
   * built per trace). Don't use concurrently across traces.
   */
  private class PinnableIdGenerator : IdGenerator {
    /**
     * Supplies every trace id and every span id that is not pinned.
     */
    private val delegate = IdGenerator.random()
    /**
     * A single slot, not a queue: pinning again before the next generateSpanId call replaces the
     * earlier value.
     */
    @Volatile var nextSpanId: String? = null

    /**
     * Returns the pinned id once and clears the slot, so every later call falls back to the
     * delegate until the next pin.
     */
    override fun generateSpanId(): String {
      nextSpanId?.let {
        nextSpanId = null
        return it
      }
      return delegate.generateSpanId()
    }

    /**
     * Pinning never affects trace ids. The playback trace id comes from its remote parent, so only
     * the other traces use these ids.
     */
    override fun generateTraceId(): String = delegate.generateTraceId()
  }
}
