/*
 * Sends the SDK's tracing to an OTLP HTTP endpoint. init builds one SdkTracerProvider with a batch
 * exporter, and the start functions use it to open a root span. Each start function returns a
 * PlaybackTrace handle; the caller adds finished child spans or open groups to it and then ends
 * it. Each start function returns a shared no-op handle when init has not succeeded, when shutdown
 * has run, or when building the root fails. A thread-local, single-use span-id override lets the
 * playback trace's `driven.request` span take an id computed from the conversation id instead of a
 * random one.
 */
package ai.vallavex.avatarkit

import android.util.Base64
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
 * Shared OTel trace helper. Exports the SDK's traces (`playback` under
 * `driven.request`, `sdk_init`, `connect`, `load_avatar`) to an OTLP HTTP endpoint.
 */
object OtelTrace {

    private const val TAG = "OtelTrace"

    // OpenObserve configuration (hard-coded)
    private const val ENDPOINT = "https://traces.example/api/default/v1/traces"
    /**
     * Sent as the `stream-name` header with every export request made by the exporter built in
     * init.
     */
    private const val STREAM_NAME = "prod_traces"
    /**
     * Joined with PASSWORD as "user:password" to form the Basic auth header value, and checked by
     * the guard at the start of init.
     */
    private const val USERNAME = "user@mail.example"
    private const val PASSWORD = "YOUR_PASSWORD"
    /**
     * The instrumentation scope name; init pairs it with the effective SDK version when it asks
     * the provider for a tracer.
     */
    private const val TRACER_NAME = "vallavex-avatarkit"

    /**
     * Set to true only at the end of a successful init and cleared by shutdown; every start
     * function checks it before building spans.
     */
    @Volatile private var isInitialized: Boolean = false
    /**
     * Other code in the module can read this, but only init and shutdown assign it; it is null
     * before init succeeds and after shutdown.
     */
    internal var tracerProvider: SdkTracerProvider? = null
        private set
    /**
     * Stays null until init succeeds; the start functions return the no-op trace while it is null.
     */
    private var tracer: Tracer? = null

    // Pinnable span id: the `driven.request` span of a playback trace is given
    // a pre-computed id by setting `nextSpanId` right before building it.
    // Unpinned spans fall back to random generation.
    private val idGenerator = PinnableIdGenerator()

    /**
     * Shared group returned by NOOP_TRACE.group and whenever building a group span throws. Calls
     * on it do nothing.
     */
    private val NOOP_GROUP: SpanGroup = object : SpanGroup {
        override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {}
        override fun end(endMs: Long) {}
    }

    /**
     * No-op playback trace returned when OTel is not initialized.
     */
    private val NOOP_TRACE: PlaybackTrace = object : PlaybackTrace {
        override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {}
        // Returns the no-op group, so code that nests calls on a disabled trace also does nothing
        // and never builds a span.
        override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup = NOOP_GROUP
        override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {}
    }

    /**
     * Whether OTel has been initialized and voyage spans will be emitted.
     */
    val isEnabled: Boolean
        get() = isInitialized

    /**
     * Initialize the OTel pipeline. Safe to call multiple times - only the first call takes effect.
     *
     * - Resource attributes (service name, SDK version, app and client context)
     * - OTLP HTTP span exporter with Basic auth header and `stream-name`
     * - BatchSpanProcessor
     */
    fun init(sdkVersion: String) {
        // After a successful init this returns at once. Because shutdown clears the flag, a later
        // init builds a whole new pipeline.
        if (isInitialized) {
            Log.i(TAG, "Already initialized, skipping")
            return
        }

        // Guard: credentials not configured
        if (USERNAME.startsWith("<TODO") || PASSWORD.startsWith("<TODO")) {
            Log.w(TAG, "Credentials not configured, OTel traces disabled")
            return
        }

        // Any throwable while building the pipeline is caught and logged, and tracing stays
        // disabled. The provider and tracer fields are assigned only after the exporter and
        // provider have been built.
        try {
            // Resource uses the actual SDK version: injectedSdkVersion (render-side)
            // takes precedence over driving-side sdkVersion.
            val effectiveSdkVersion = AvatarSDK.injectedSdkVersion ?: sdkVersion
            // Resource with base attributes (service name + SDK version + app info)
            val attributes = Attributes.builder()
                .put("service.name", "avatarkit")
                .put("sdk.version", effectiveSdkVersion)
                .put("sdk.platform", "android")
                .put("sdk.package", AvatarSDK.sdkPackage)
                .put("render_sdk_version", sdkVersion)
                .put("app_id", AvatarSDK.appId)
                .put("region", AvatarSDK.config.region)
                .put("dsm", AvatarSDK.config.drivingServiceMode.name.lowercase())
            // Copies each client-context entry onto the resource with a key type that matches the
            // LogValue variant. For example, Lng(42) becomes the long attribute 42; any other
            // variant is stored as its toString text.
            for ((k, v) in ClientContext.current) {
                when (v) {
                    is OtelLogger.LogValue.Str -> attributes.put(AttributeKey.stringKey(k), v.v)
                    is OtelLogger.LogValue.Bool -> attributes.put(AttributeKey.booleanKey(k), v.v)
                    is OtelLogger.LogValue.Lng -> attributes.put(AttributeKey.longKey(k), v.v)
                    else -> attributes.put(AttributeKey.stringKey(k), v.toString())
                }
            }
            // When merging, the attributes of the argument win over those of the default resource
            // on any key conflict, so the service.name set here replaces the default one.
            val effectiveResource = Resource.getDefault().merge(Resource.create(attributes.build()))

            // Build OTLP HTTP exporter with Basic auth and stream name
            val credentials = "$USERNAME:$PASSWORD"
            // NO_WRAP keeps line breaks out of the Base64 text, which would otherwise corrupt the
            // Authorization header value.
            val authToken = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

            // Every batch export request carries both headers and is abandoned after 10 seconds.
            val otlpExporter = OtlpHttpSpanExporter.builder()
                .setEndpoint(ENDPOINT)
                .addHeader("Authorization", "Basic $authToken")
                .addHeader("stream-name", STREAM_NAME)
                .setTimeout(10, TimeUnit.SECONDS)
                .build()

            // TracerProvider with the pinnable span-id generator so the
            // playback trace can set its own `driven.request` span id.
            val provider = SdkTracerProvider.builder()
                .setResource(effectiveResource)
                .setIdGenerator(idGenerator)
                // Wrap the exporter with OtelExportObserver; ENDPOINT is passed along.
                .addSpanProcessor(
                    BatchSpanProcessor.builder(OtelExportObserver.wrap(otlpExporter, ENDPOINT)).build()
                )
                .build()
            // Assigned before the tracer is obtained; shutdown later flushes and closes this same
            // provider.
            tracerProvider = provider

            // The tracer's version is the effective version, so the render-side version takes
            // priority here as well.
            tracer = provider.get(TRACER_NAME, effectiveSdkVersion)
            // Set last, after the tracer has been assigned, so this thread never sees tracing as
            // enabled while the tracer is still null.
            isInitialized = true

            Log.i(TAG, "Initialized successfully - endpoint: $ENDPOINT, stream: $STREAM_NAME")
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to initialize: ${t.message}")
        }
    }

    /**
     * Applies the entries in the map's iteration order. A key that was already set on the builder
     * is replaced by the value applied later.
     */
    private fun applyAttrs(builder: SpanBuilder, attrs: Map<String, Any>) {
        for ((k, v) in attrs) {
            putAttr(builder, k, v)
        }
    }

    /**
     * Picks the attribute type from the runtime type of the value. Int 3 is widened to the long 3,
     * Double 1.5 stays a double, and a Float 1.5f or a Short falls through to the string branch as
     * "1.5" or its digits.
     */
    private fun putAttr(builder: SpanBuilder, k: String, v: Any) {
        when (v) {
            is Long -> builder.setAttribute(AttributeKey.longKey(k), v)
            is Int -> builder.setAttribute(AttributeKey.longKey(k), v.toLong())
            is Double -> builder.setAttribute(AttributeKey.doubleKey(k), v)
            is Boolean -> builder.setAttribute(AttributeKey.booleanKey(k), v)
            else -> builder.setAttribute(AttributeKey.stringKey(k), v.toString())
        }
    }

    /**
     * Start a playback trace: a `driven.request` client span (with an id derived from
     * [conversationId]) and a `playback` root span under it. The trace continues
     * [serverTraceparent] when given, otherwise it uses a trace id derived from [conversationId].
     */
    fun startPlaybackTrace(
        conversationId: String,
        startTimeMs: Long?,
        attrs: Map<String, Any> = emptyMap(),
        serverTraceparent: String? = null
    ): PlaybackTrace {
        // Emits a finished span under [ctx]; failures are swallowed.
        fun emitSpan(
            t: Tracer, ctx: Context, name: String, startMs: Long, endMs: Long,
            a: Map<String, Any>, isError: Boolean
        ) {
            // A child span that fails to build or end is dropped without a log entry, so one bad
            // span cannot break the trace around it.
            try {
                val b = t.spanBuilder(name)
                    .setParent(ctx)
                    .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                // Attributes are put on the builder, so they are already present when the span
                // starts.
                applyAttrs(b, a)
                val s = b.startSpan()
                if (isError) {
                    s.setStatus(StatusCode.ERROR)
                }
                // Every child span is started and ended in this single call with the caller's
                // timestamps, so none of them stays open.
                s.end(endMs, TimeUnit.MILLISECONDS)
            } catch (e: Throwable) {
            }
        }

        // A null tracer means init never succeeded or shutdown has run.
        val t = tracer ?: return NOOP_TRACE
        // An empty conversation id also gives the no-op trace, because both the driven span id and
        // the fallback trace id are derived from that id.
        if (!isInitialized || conversationId.isEmpty()) {
            return NOOP_TRACE
        }
        try {
            // The result is null when there is nothing usable to continue; in that case the trace
            // id and parent id come from the fallback branches below.
            val inbound = TraceId.parseTraceparent(serverTraceparent)
            val traceId = inbound?.traceId ?: TraceId.conversationIdToTraceId(conversationId)
            // Computed from the conversation id alone, so the same conversation id always gives
            // the driven span the same id, whichever branch chose the trace id.
            val drivenSpanId = TraceId.conversationIdToDrivenSpanId(conversationId)
            // Wraps a remote parent as a non-recording span, which is never exported. Its only
            // purpose is to make `driven.request` a child inside the chosen trace id. Sampling
            // follows the inbound flag: if the inbound traceparent says not sampled, the default
            // (unsampled) flags are used; if there is no inbound traceparent, the span is sampled.
            val anchorCtx = Context.root().with(
                Span.wrap(
                    SpanContext.createFromRemoteParent(
                        traceId,
                        inbound?.spanId ?: TraceId.randomHex(16),
                        if (inbound != null && !inbound.sampled) TraceFlags.getDefault() else TraceFlags.getSampled(),
                        TraceState.getDefault()
                    )
                )
            )

            // The pin has to be set just before this span starts, on this same thread. The
            // attribute calls in between start no spans, so the id is consumed by `driven.request`
            // and not by another span.
            idGenerator.nextSpanId = drivenSpanId
            val drivenBuilder = t.spanBuilder("driven.request")
                .setParent(anchorCtx)
                .setSpanKind(SpanKind.CLIENT)
            // These three ids are set on both the driven span and the playback span, so either
            // span can be found by session, connection or conversation.
            putAttr(drivenBuilder, "conversation_id", conversationId)
            putAttr(drivenBuilder, "session_id", SessionId.get())
            putAttr(drivenBuilder, "connection_id", ConnectionId.get())
            // The caller's attrs are applied after the built-in ones, so a caller key such as
            // "conversation_id" replaces the built-in value.
            applyAttrs(drivenBuilder, attrs)
            // When startTimeMs is null, the SDK stamps the span start with its own clock at
            // startSpan.
            if (startTimeMs != null) {
                drivenBuilder.setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
            }
            // Starting this span makes the SDK call generateSpanId, which uses the pinned id and
            // clears the pin.
            val drivenRequest = drivenBuilder.startSpan()
            // Replaces the anchor span in the context with the driven span, so any span parented
            // on drivenCtx becomes a child of `driven.request`.
            val drivenCtx = anchorCtx.with(drivenRequest)

            // The pin has already been used up, so `playback` gets a random span id and is a child
            // of the driven span.
            val rootBuilder = t.spanBuilder("playback").setParent(drivenCtx)
            putAttr(rootBuilder, "conversation_id", conversationId)
            putAttr(rootBuilder, "session_id", SessionId.get())
            putAttr(rootBuilder, "connection_id", ConnectionId.get())
            applyAttrs(rootBuilder, attrs)
            if (startTimeMs != null) {
                rootBuilder.setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
            }
            val root = rootBuilder.startSpan()
            val rootCtx = drivenCtx.with(root)

            // The handle holds the tracer, both open spans and rootCtx. Its span and group calls
            // add children under `playback`, and end closes both open spans.
            return object : PlaybackTrace {
                override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
                    emitSpan(t, rootCtx, name, startMs, endMs, attrs, isError)
                }

                // Opens a span that stays open under `playback`. Its children are added through
                // the returned SpanGroup, which the caller has to end. A span is handed to the
                // batch exporter only when it ends.
                override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup {
                    try {
                        val builder = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(builder, attrs)
                        val groupSpan = builder.startSpan()
                        val groupCtx = rootCtx.with(groupSpan)
                        return object : SpanGroup {
                            override fun span(
                                name: String, startMs: Long, endMs: Long,
                                attrs: Map<String, Any>, isError: Boolean
                            ) {
                                emitSpan(t, groupCtx, name, startMs, endMs, attrs, isError)
                            }

                            override fun end(endMs: Long) {
                                try {
                                    groupSpan.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // If the group span cannot be started, the caller gets the shared no-op
                        // group, so its later span and end calls do nothing.
                        return NOOP_GROUP
                    }
                }

                // Unlike putAttr, this turns every end attribute into a string. For example, 120
                // becomes the string "120", not a long.
                override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
                    try {
                        for ((k, v) in attrs) {
                            root.setAttribute(AttributeKey.stringKey(k), v.toString())
                        }
                        // An ERROR status is set only on `playback`; the driven span's status is
                        // left as it is.
                        if (!ok) {
                            root.setStatus(StatusCode.ERROR)
                        }
                        // The child `playback` is ended first and its parent second, both with the
                        // same timestamp, so the two spans end together.
                        if (endTimeMs != null) {
                            root.end(endTimeMs, TimeUnit.MILLISECONDS)
                            drivenRequest.end(endTimeMs, TimeUnit.MILLISECONDS)
                        } else {
                            // With no end time given, both spans end at the SDK's current clock
                            // time.
                            root.end()
                            drivenRequest.end()
                        }
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
            // If building either span throws, the caller gets the no-op trace. Any span that had
            // already started is not ended.
            Log.w(TAG, "Failed to start playback trace: ${e.message}")
            return NOOP_TRACE
        }
    }

    /**
     * Starts a root span named `sdk_init` with no parent. Because it has no parent, the provider's
     * random generator creates a new trace id for it. The handle works like the playback one, but
     * has only this single root span to end.
     */
    fun startInitTrace(startTimeMs: Long, attrs: Map<String, Any> = emptyMap()): PlaybackTrace {
        val t = tracer ?: return NOOP_TRACE
        if (!isInitialized) {
            return NOOP_TRACE
        }
        try {
            val rootBuilder = t.spanBuilder("sdk_init")
                .setSpanKind(SpanKind.CLIENT)
                .setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
            putAttr(rootBuilder, "session_id", SessionId.get())
            putAttr(rootBuilder, "connection_id", ConnectionId.get())
            applyAttrs(rootBuilder, attrs)
            val root = rootBuilder.startSpan()
            // Starting from Context.root() ignores any span current on the calling thread, so this
            // root never becomes a child of that span.
            val rootCtx = Context.root().with(root)
            return object : PlaybackTrace {
                // Builds and ends a finished child directly under `sdk_init`, using the same
                // pattern as emitSpan; failures are dropped without a log entry.
                override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
                    try {
                        val b = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(b, attrs)
                        val s = b.startSpan()
                        if (isError) {
                            s.setStatus(StatusCode.ERROR)
                        }
                        s.end(endMs, TimeUnit.MILLISECONDS)
                    } catch (e: Throwable) {
                    }
                }

                // The group span stays open until the caller calls end on the returned handle. If
                // building it throws, the no-op group is returned.
                override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup {
                    try {
                        val builder = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(builder, attrs)
                        val groupSpan = builder.startSpan()
                        val groupCtx = rootCtx.with(groupSpan)
                        return object : SpanGroup {
                            override fun span(
                                name: String, startMs: Long, endMs: Long,
                                attrs: Map<String, Any>, isError: Boolean
                            ) {
                                try {
                                    val b = t.spanBuilder(name)
                                        .setParent(groupCtx)
                                        .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                                    applyAttrs(b, attrs)
                                    val s = b.startSpan()
                                    if (isError) {
                                        s.setStatus(StatusCode.ERROR)
                                    }
                                    s.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }

                            override fun end(endMs: Long) {
                                try {
                                    groupSpan.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        return NOOP_GROUP
                    }
                }

                // End attributes are turned into strings, as in the playback handle. Only the
                // single root span is ended here.
                override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
                    try {
                        for ((k, v) in attrs) {
                            root.setAttribute(AttributeKey.stringKey(k), v.toString())
                        }
                        if (!ok) {
                            root.setStatus(StatusCode.ERROR)
                        }
                        if (endTimeMs != null) root.end(endTimeMs, TimeUnit.MILLISECONDS)
                        else root.end()
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to start init trace: ${e.message}")
            return NOOP_TRACE
        }
    }

    /**
     * Builds a `connect` root the same way as startInitTrace: a parentless CLIENT span with the
     * session and connection ids, plus the same child, group and end behaviour.
     */
    fun startConnectTrace(startTimeMs: Long, attrs: Map<String, Any> = emptyMap()): PlaybackTrace {
        val t = tracer ?: return NOOP_TRACE
        if (!isInitialized) {
            return NOOP_TRACE
        }
        // If building the root throws, the failure is logged and the no-op trace is returned.
        try {
            val rootBuilder = t.spanBuilder("connect")
                .setSpanKind(SpanKind.CLIENT)
                .setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
            putAttr(rootBuilder, "session_id", SessionId.get())
            putAttr(rootBuilder, "connection_id", ConnectionId.get())
            applyAttrs(rootBuilder, attrs)
            val root = rootBuilder.startSpan()
            val rootCtx = Context.root().with(root)
            return object : PlaybackTrace {
                override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
                    try {
                        val b = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(b, attrs)
                        val s = b.startSpan()
                        if (isError) {
                            s.setStatus(StatusCode.ERROR)
                        }
                        s.end(endMs, TimeUnit.MILLISECONDS)
                    } catch (e: Throwable) {
                    }
                }

                override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup {
                    try {
                        val builder = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(builder, attrs)
                        val groupSpan = builder.startSpan()
                        val groupCtx = rootCtx.with(groupSpan)
                        return object : SpanGroup {
                            override fun span(
                                name: String, startMs: Long, endMs: Long,
                                attrs: Map<String, Any>, isError: Boolean
                            ) {
                                try {
                                    val b = t.spanBuilder(name)
                                        .setParent(groupCtx)
                                        .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                                    applyAttrs(b, attrs)
                                    val s = b.startSpan()
                                    if (isError) {
                                        s.setStatus(StatusCode.ERROR)
                                    }
                                    s.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }

                            override fun end(endMs: Long) {
                                try {
                                    groupSpan.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        return NOOP_GROUP
                    }
                }

                // Sets an ERROR status on the root when ok is false, then ends it at endTimeMs or,
                // when that is null, at the current clock time.
                override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
                    try {
                        for ((k, v) in attrs) {
                            root.setAttribute(AttributeKey.stringKey(k), v.toString())
                        }
                        if (!ok) {
                            root.setStatus(StatusCode.ERROR)
                        }
                        if (endTimeMs != null) root.end(endTimeMs, TimeUnit.MILLISECONDS)
                        else root.end()
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to start connect trace: ${e.message}")
            return NOOP_TRACE
        }
    }

    /**
     * Builds a parentless `load_avatar` root like the other start functions, and also tags it with
     * avatar_id.
     */
    fun startLoadTrace(avatarId: String, startTimeMs: Long, attrs: Map<String, Any> = emptyMap()): PlaybackTrace {
        val t = tracer ?: return NOOP_TRACE
        if (!isInitialized) {
            return NOOP_TRACE
        }
        try {
            val rootBuilder = t.spanBuilder("load_avatar")
                .setSpanKind(SpanKind.CLIENT)
                .setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
            putAttr(rootBuilder, "avatar_id", avatarId)
            putAttr(rootBuilder, "session_id", SessionId.get())
            putAttr(rootBuilder, "connection_id", ConnectionId.get())
            // The caller's attrs are applied after avatar_id and the session and connection ids,
            // so a caller key with the same name replaces any of them.
            applyAttrs(rootBuilder, attrs)
            val root = rootBuilder.startSpan()
            val rootCtx = Context.root().with(root)
            return object : PlaybackTrace {
                override fun span(name: String, startMs: Long, endMs: Long, attrs: Map<String, Any>, isError: Boolean) {
                    try {
                        val b = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(b, attrs)
                        val s = b.startSpan()
                        if (isError) {
                            s.setStatus(StatusCode.ERROR)
                        }
                        s.end(endMs, TimeUnit.MILLISECONDS)
                    } catch (e: Throwable) {
                    }
                }

                // Group handling matches the other traces: an open child of the root whose
                // children are added through the returned handle, with the no-op group returned on
                // failure.
                override fun group(name: String, startMs: Long, attrs: Map<String, Any>): SpanGroup {
                    try {
                        val builder = t.spanBuilder(name)
                            .setParent(rootCtx)
                            .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                        applyAttrs(builder, attrs)
                        val groupSpan = builder.startSpan()
                        val groupCtx = rootCtx.with(groupSpan)
                        return object : SpanGroup {
                            override fun span(
                                name: String, startMs: Long, endMs: Long,
                                attrs: Map<String, Any>, isError: Boolean
                            ) {
                                try {
                                    val b = t.spanBuilder(name)
                                        .setParent(groupCtx)
                                        .setStartTimestamp(startMs, TimeUnit.MILLISECONDS)
                                    applyAttrs(b, attrs)
                                    val s = b.startSpan()
                                    if (isError) {
                                        s.setStatus(StatusCode.ERROR)
                                    }
                                    s.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }

                            override fun end(endMs: Long) {
                                try {
                                    groupSpan.end(endMs, TimeUnit.MILLISECONDS)
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        return NOOP_GROUP
                    }
                }

                // Ends the single `load_avatar` root; as in the other handles, end attributes are
                // stored as strings.
                override fun end(ok: Boolean, endTimeMs: Long?, attrs: Map<String, Any>) {
                    try {
                        for ((k, v) in attrs) {
                            root.setAttribute(AttributeKey.stringKey(k), v.toString())
                        }
                        if (!ok) {
                            root.setStatus(StatusCode.ERROR)
                        }
                        if (endTimeMs != null) root.end(endTimeMs, TimeUnit.MILLISECONDS)
                        else root.end()
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to start load trace: ${e.message}")
            return NOOP_TRACE
        }
    }

    /**
     * Flush and shut down the tracer provider; tracing is disabled afterwards.
     */
    fun shutdown() {
        // Does nothing when tracing is not active, so calling it twice, or before init, is
        // harmless.
        if (!isInitialized) {
            return
        }
        try {
            // Waits up to 2 seconds for queued spans to be exported before shutting the provider
            // down.
            tracerProvider?.forceFlush()?.join(2, TimeUnit.SECONDS)
            // Waits up to 5 seconds for the provider and its exporter to close.
            tracerProvider?.shutdown()?.join(5, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to cleanup: ${e.message}")
        } finally {
            // Runs even when flushing or shutdown fails. After it, every start function returns
            // the no-op trace until init succeeds again.
            isInitialized = false
            tracerProvider = null
            tracer = null
        }
    }

    /**
     * Span-id generator with a one-shot override: a set `nextSpanId` is returned once on the
     * setting thread, then random ids resume.
     */
    private class PinnableIdGenerator : IdGenerator {
        /**
         * Each thread has its own pin, so a pin set on one thread is never used by a span started
         * on another thread.
         */
        private val pinnedSpanId = ThreadLocal<String?>()

        /** Consumed by the next span-id generation on the same thread, then reset to random ids. */
        var nextSpanId: String?
            get() = pinnedSpanId.get()
            set(value) = pinnedSpanId.set(value)

        private val delegate: IdGenerator = IdGenerator.random()

        /**
         * Returns a pinned id once and clears it, so the next call falls back to random ids. A pin
         * that nothing consumes stays set for the next span started on this thread.
         */
        override fun generateSpanId(): String {
            val pinned = nextSpanId
            if (pinned != null) {
                nextSpanId = null
                return pinned
            }
            return delegate.generateSpanId()
        }

        /**
         * Trace ids are never pinned; the random delegate makes a new one each time the SDK asks
         * for a trace id.
         */
        override fun generateTraceId(): String = delegate.generateTraceId()
    }

    /**
     * Handle for emitting spans and span groups under a trace root.
     */
    interface PlaybackTrace {
        /**
         * Records a child span that is already finished, with the given start and end times;
         * isError marks its status as ERROR.
         */
        fun span(
            name: String,
            startMs: Long,
            endMs: Long,
            attrs: Map<String, Any> = emptyMap(),
            isError: Boolean = false
        )

        /**
         * Opens a child span that the caller later closes through SpanGroup.end; spans added to
         * the group become its children.
         */
        fun group(name: String, startMs: Long, attrs: Map<String, Any> = emptyMap()): SpanGroup

        /**
         * End the trace's root span.
         */
        fun end(ok: Boolean = true, endTimeMs: Long? = null, attrs: Map<String, Any> = emptyMap())
    }

    /**
     * Lightweight handle for emitting nested spans inside a PlaybackTrace group.
     * Safe to call on a noop trace (returns a noop group).
     */
    interface SpanGroup {
        /**
         * Records a finished span under this group's span, using the caller's start and end
         * timestamps.
         */
        fun span(
            name: String,
            startMs: Long,
            endMs: Long,
            attrs: Map<String, Any> = emptyMap(),
            isError: Boolean = false
        )

        /**
         * End this group at [endMs].
         */
        fun end(endMs: Long)
    }
}
