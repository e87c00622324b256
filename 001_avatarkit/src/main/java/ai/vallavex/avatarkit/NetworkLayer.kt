package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.audio.OggPageSplitter
import ai.vallavex.avatarkit.audio.OpusUplinkDecoder
import ai.vallavex.avatarkit.audio.OpusUplinkEncoder
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.model.driveningress.v2.ClientAudioInput
import ai.vallavex.avatarkit.model.driveningress.v2.ClientConfigureSession
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.model.driveningress.v2.MessageType
import ai.vallavex.avatarkit.network.HttpClientProvider
import ai.vallavex.avatarkit.utils.getAndroidId

import android.content.Context

import com.google.protobuf.ByteString

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString.Companion.toByteString

/**
 * Network layer for handling WebSocket communication
 */
class NetworkLayer(
    internal val context: Context,
    internal val controller: AvatarController,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope
) {
    
    // The socket is assigned under this lock, so a listener callback that arrives before the
    // assignment finishes waits for it instead of taking the live socket for a stale one.
    private val webSocketLock = Any()
    internal var webSocket: WebSocket? = null
        get() = synchronized(webSocketLock) { field }
    internal var connectionId: String = ""
        set(value) {
            field = value
            // Every assignment, including resets to "", is also passed to ConnectionId.set.
            ConnectionId.set(value)
        }
    private var connectionJob: kotlinx.coroutines.Job? = null
    @Volatile private var tracedReqId: String? = null

    // Trace context: attach a W3C traceparent to the first ClientAudioInput
    // of each req_id.
    private fun takeTraceContext(reqId: String): ai.vallavex.avatarkit.model.driveningress.v2.TraceContext? {
        // An empty reqId never gets a trace context and leaves tracedReqId unchanged.
        if (reqId.isEmpty()) return null
        // Only the most recent reqId is remembered. Consecutive chunks of one turn carry the
        // traceparent once, but a return to an earlier reqId after another one attaches a fresh
        // traceparent.
        if (tracedReqId == reqId) return null
        // The reqId is marked before buildTraceparent() runs. If that returns null, later chunks
        // of the same reqId still get no trace context.
        tracedReqId = reqId
        val tp = TraceId.buildTraceparent(reqId) ?: return null
        return ai.vallavex.avatarkit.model.driveningress.v2.TraceContext.newBuilder()
            .setTraceparent(tp)
            .build()
    }

    // Fallback mode flag - when true, skip WebSocket and use fallback immediately
    internal var isFallbackMode: Boolean = false

    // Audio messages accumulated while the WebSocket connection is in
    // flight (started, not yet confirmed) or after a drop. Replayed by
    // flushPendingAudioMessages() upon session confirmation.
    private val pendingAudioBuffer = PendingAudioBuffer()

    // Buffered messages that already hold encoded Opus pages (queued by
    // sendOpusPage()), so the replay sends them as they are.
    private val encodedPendingMessages: MutableSet<Message> = ConcurrentHashMap.newKeySet()

    // Opus uplink. Populated by configSession() when the Opus uplink is
    // enabled and an encoder is available.
    //
    // With an Opus input format the host supplies OGG pages, which are
    // re-paginated and forwarded (see forwardOpusPages()). With a PCM input
    // format the PCM is encoded to Opus before transmission. Encoding runs on
    // a dedicated background thread; sendAudioMessage() only posts the work
    // to the executor and returns.
    private var opusEncodeExecutor: ExecutorService? = null
    private var opusEncoder: OpusUplinkEncoder? = null
    private var uplinkIsOpus: Boolean = false

    // Forward-lane state: re-paginates an Opus carrier (which may split a
    // logical ogg page across chunks) into complete pages for the server,
    // and tracks which turn the splitter belongs to.
    private var opusForwardSplitter: OggPageSplitter? = null
    private var opusForwardReqId: String? = null

    // Input decode. Populated by configSession() (or lazily by
    // decodeInputAudio()) when the input audio format is Opus. Pages are
    // decoded on a dedicated background thread.
    private var opusDecodeExecutor: ExecutorService? = null
    private var inputDecoder: OpusUplinkDecoder? = null
    private var inputIsOpus: Boolean = false

    /**
     * Invoked (on the dedicated decode thread) with the decode start time and
     * the `(pcmBytes, time)` of each decoded segment.
     */
    internal var onDecodeSegments: ((Long, List<Pair<Int, Long>>) -> Unit)? = null

    /**
     * Invoked (on the dedicated encode thread) once per ~1 s of encoded
     * uplink PCM with the segment's start time, end time and byte count.
     * The start is the previous segment's end, or the encode start of the
     * current chunk for the first segment of a request.
     */
    internal var onEncodeSegment: ((Long, Long, Int) -> Unit)? = null

    // Per-encode-thread trace accumulator for the ~1 s uplink-encode spans.
    private var encodeSpanReqId: String? = null
    internal var encodeSpanStart: Long? = null
    internal var encodeSpanBytes: Int = 0

    /**
     * Invoked (on the WebSocket receive thread) with the raw serialized
     * bytes of every incoming animation `Message`, before it is validated
     * and forwarded.
     */
    var onRawAnimationData: ((ByteArray) -> Unit)? = null

    // Heartbeat management
    private var heartbeatJob: kotlinx.coroutines.Job? = null
    internal var consecutiveHeartbeatFailureCount = 0

    // Session confirmation tracking (transport-level)
    internal var sessionConfirmed: Boolean = false

    // Connection timing for metrics
    internal var connectionStartTimeMs: Long = 0

    // Guards against double-emitting the connect-failure metric.
    // Reset at each connect() call.
    private var connectFailureReported = false

    // Time of the WebSocket upgrade completion (onOpen), consumed by
    // emitConnectTrace() on session confirmation.
    internal var wsOpenTimeMs: Long = 0

    // WebSocket close details recorded in onClosed and read by
    // checkCloseReason().
    internal var closeCode: Int = 0
    internal var closeReason: String = ""

    internal val avatarId: String
        get() = controller.avatar.id

    private val firstFrame: AnimationFrame
        get() = controller.firstFrame

    companion object {
        private const val TAG = "Network"
        private const val CONNECTION_TIMEOUT_MS = 15000L
        private const val HEARTBEAT_INTERVAL_MS = 3000L
        private const val HEARTBEAT_MAX_FAILURES = 3

        // Custom WebSocket close codes
        private const val CLOSE_CODE_AUTH_FAILURE: Short = 4010
        private const val CLOSE_CODE_INSUFFICIENT_BALANCE: Short = 4001
        private const val CLOSE_CODE_SESSION_TIMEOUT: Short = 4002
        private const val CLOSE_CODE_CONCURRENT_LIMIT: Short = 4003
    }

    /**
     * Whether messages can be sent (WebSocket exists or fallback mode)
     */
    val canSend: Boolean
        get() = isFallbackMode || webSocket != null

    /**
     * Emit the one-per-attempt `ws_connect_latency` metric for a failed
     * attempt. No-ops if the attempt already reported, the session was
     * confirmed, or `connect()` never ran.
     */
    private fun reportConnectFailure(
        result: String,
        closeCode: Int? = null,
        description: String = ""
    ) {
        if (connectFailureReported) return
        if (sessionConfirmed) return
        // connectionStartTimeMs is set only inside connect(), so a value of 0 means no attempt got
        // as far as opening a socket.
        if (connectionStartTimeMs <= 0) return
        // Set before logging so one attempt yields at most one failure metric. The success metric
        // is emitted in handleMessage() under the same name.
        connectFailureReported = true

        val latencyMs = (System.currentTimeMillis() - connectionStartTimeMs).toDouble()
        SPLogger.logMetric(
            "ws_connect_latency",
            latencyMs,
            mapOf("result" to OtelLogger.LogValue.Str(result)),
            mapOf(
                "connection_id" to connectionId,
                "close_code" to (closeCode?.toString() ?: ""),
                "description" to description
            )
        )
    }

    /**
     * Decode a chunk of Opus input audio on the decode thread and hand the
     * resulting PCM to [onPcm]. On a decode error an empty chunk is passed on.
     */
    internal fun decodeInputAudio(
        reqId: String?,
        ogg: ByteArray,
        end: Boolean,
        onPcm: (ByteArray, Boolean) -> Unit
    ) {
        // Decoding can be requested before configSession() has run, so the decoder is set up on
        // first use. When the format is not Opus, setup leaves it null and the chunk is dropped.
        if (inputDecoder == null) {
            setupInputDecoder(AvatarSDK.config.audioFormat)
        }
        val exec = opusDecodeExecutor
        val decoder = inputDecoder
        if (exec == null || decoder == null) {
            SPLogger.w(TAG, "Opus input configured but no decoder available; dropping ${ogg.size}B chunk")
            return
        }
        // A null reqId is treated as "".
        val id = reqId ?: ""
        exec.execute {
            try {
                val decodeStart = ClockSync.monoNow()
                val segments = mutableListOf<Pair<Int, Long>>()
                val pcm = decoder.decode(id, ogg) { bytes ->
                    segments.add(bytes to ClockSync.monoNow())
                }
                // Segment callbacks fire only when the decoder reported at least one segment.
                if (segments.isNotEmpty()) {
                    onDecodeSegments?.invoke(decodeStart, segments)
                }
                onPcm(pcm, end)
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR, "opus_decode_failed",
                    "conversation_id" to id,
                    "connection_id" to connectionId,
                    "description" to e.toString()
                )
                // On failure an empty chunk is still passed on with the original end flag, so the
                // consumer still sees the end of the turn.
                onPcm(ByteArray(0), end)
            }
        }
    }

    /**
     * Connect to server
     */
    fun connect() {

        // The WebSocket is not used in BACKEND mode.
        if (AvatarSDK.config.drivingServiceMode == ai.vallavex.avatarkit.DrivingServiceMode.BACKEND) {
            // BACKEND mode returns before any state reset or Connecting callback.
            return
        }

        // Reset fallback mode on new connection attempt
        isFallbackMode = false
        // Reset per attempt so the close data and the one-shot failure metric of an earlier
        // attempt do not leak into this one.
        sessionConfirmed = false
        connectFailureReported = false
        closeCode = 0
        closeReason = ""

        // Reset connection id
        connectionId = ""
        // Any earlier socket is cancelled so its connection is released.
        webSocket?.cancel()
        webSocket = null

        controller.onConnectionState?.invoke(AvatarController.ConnectionState.Connecting)

        connectionJob = coroutineScope.launch(Dispatchers.IO) {
            try {
                // newWebSocket() returns without waiting for the handshake, so this block yields
                // true once the request is queued. The result of the handshake arrives later
                // through the listener callbacks, not through this value.
                val connected = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
                    val wsUrlString = "wss://${AvatarSDK.serverUrl}/v2/driveningress/websocket?id=$avatarId"
                    val request = Request.Builder()
                        .url(wsUrlString)
                        .header("X-Session-Key", AvatarSDK.sessionToken)
                        .header("X-Device-ID", getAndroidId(context))
                        .header("X-App-ID", AvatarSDK.appId)
                        .build()
                    // Set just before the socket is opened so the latency covers the handshake and
                    // session confirmation.
                    connectionStartTimeMs = System.currentTimeMillis()
                    // Reset so emitConnectTrace() skips this attempt if onOpen never fires.
                    wsOpenTimeMs = 0
                    synchronized(webSocketLock) { webSocket = HttpClientProvider.sharedClient.newWebSocket(
                        request,
                        object : WebSocketListener() {

                            override fun onOpen(webSocket: WebSocket, response: Response) {
                                // Listener callbacks can arrive from a socket that is no longer
                                // current: one replaced by a later connect(), or one that close()
                                // or the timeout path has already nulled. Every callback compares
                                // its socket with the current reference and ignores a mismatch, so
                                // stale events never touch the state of the live connection.
                                if (webSocket != this@NetworkLayer.webSocket) {
                                    SPLogger.w(TAG, "Ignoring onOpen from stale websocket")
                                    return
                                }
                                SPLogger.i(TAG, "WebSocket opened")
                                wsOpenTimeMs = System.currentTimeMillis()
                                // The session configuration goes out right after the upgrade, with
                                // the configured sample rate.
                                configSession(AvatarSDK.config.audioFormat.sampleRate)
                            }

                            override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                                if (webSocket != this@NetworkLayer.webSocket) {
                                    SPLogger.w(TAG, "Ignoring onMessage from stale websocket")
                                    return
                                }
                                try {
                                    val message = ai.vallavex.avatarkit.model.driveningress.v2.Message.parseFrom(bytes.toByteArray())
                                    handleMessage(message)
                                } catch (e: Exception) {
                                    SPLogger.e(TAG, "Failed to parse message", e)
                                }
                            }

                            override fun onMessage(webSocket: WebSocket, text: String) {
                                if (webSocket != this@NetworkLayer.webSocket) {
                                    SPLogger.w(TAG, "Ignoring text frame from stale websocket")
                                    return
                                }
                                SPLogger.i(TAG, "Received a text frame: $text")
                            }

                            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                                if (webSocket != this@NetworkLayer.webSocket) {
                                    SPLogger.w(TAG, "Ignoring onClosing from stale websocket")
                                    return
                                }
                                SPLogger.i(TAG, "WebSocket closing: code=$code, reason=$reason")
                                // Echoing the close completes the closing handshake, after which
                                // onClosed follows.
                                webSocket.close(if (code == 1005) 1000 else code, reason)
                            }

                            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                                if (webSocket != this@NetworkLayer.webSocket) {
                                    SPLogger.w(TAG, "Ignoring onClosed from stale websocket")
                                    return
                                }
                                SPLogger.i(TAG, "WebSocket closed: code=$code, reason=$reason")
                                closeCode = code
                                closeReason = reason
                                // Cleared before the callbacks below so canSend is already false
                                // when the controller reacts.
                                this@NetworkLayer.webSocket = null
                                stopHeartbeat()
                                // code=1000: server dropped us before (or around) confirm.
                                // any other code: unexpected peer close.
                                reportConnectFailure(
                                    result = if (code == 1000) "closed_before_confirm" else "closed_unexpected",
                                    closeCode = code,
                                    description = reason
                                )
                                controller.onConnectionState?.invoke(AvatarController.ConnectionState.Disconnected)
                                // checkCloseReason() reads closeCode/closeReason set just above.
                                // connectionId is cleared only afterwards so its tracked events
                                // still carry the id.
                                checkCloseReason()
                                connectionId = ""
                            }

                            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                                if (webSocket != this@NetworkLayer.webSocket) {
                                    SPLogger.w(TAG, "Ignoring onFailure from stale websocket")
                                    return
                                }
                                val sessionDurationMs = if (connectionStartTimeMs > 0) {
                                    System.currentTimeMillis() - connectionStartTimeMs
                                } else 0
                                val statusCode = response?.code ?: 0
                                SPLogger.e(TAG, "WebSocket failure: ${t.message}, status=$statusCode", t)
                                SPLogger.track(
                                    LogLevel.ERROR, "websocket_closed_abnormally",
                                    "description" to t.toString(),
                                    "connection_id" to connectionId,
                                    "session_duration_ms" to sessionDurationMs.toString()
                                )
                                // Clear the websocket reference immediately so canSend returns false
                                // This ensures new messages will trigger fallback, not buffer
                                this@NetworkLayer.webSocket = null
                                stopHeartbeat()
                                // Only 400, 401 and 404 map to a tracked event and an AvatarError.
                                // Other 4xx statuses report a "handshake_failed" metric only.
                                if (statusCode in 400..499) {
                                    val (trackName, error) = when (statusCode) {
                                        400 -> "session_token_invalid" to AvatarError.SessionTokenInvalid
                                        401 -> "session_token_expired" to AvatarError.SessionTokenExpired
                                        404 -> "avatar_id_unrecognized" to AvatarError.AvatarIDUnrecognized
                                        else -> null to null
                                    }
                                    trackName?.let {
                                        SPLogger.track(
                                            LogLevel.ERROR, it,
                                            "connection_id" to connectionId,
                                            "avatar_id" to avatarId,
                                            "description" to t.toString(),
                                            "session_duration_ms" to sessionDurationMs.toString()
                                        )
                                    }
                                    error?.let { controller.onError?.invoke(it) }
                                    reportConnectFailure(
                                        result = error?.javaClass?.simpleName ?: "handshake_failed",
                                        closeCode = statusCode,
                                        description = t.toString()
                                    )
                                } else {
                                    reportConnectFailure(
                                        result = "handshake_failed",
                                        closeCode = statusCode.takeIf { it > 0 },
                                        description = t.toString()
                                    )
                                }
                                // Enter fallback mode on connection failure
                                if (!isFallbackMode) {
                                    isFallbackMode = true
                                }
                                controller.onConnectionState?.invoke(
                                    AvatarController.ConnectionState.Failed(Exception(t.message ?: "WebSocket failure"))
                                )
                                // Cleared last so the events tracked above still carry the id.
                                connectionId = ""
                            }
                        }
                    ) }
                    true
                }
                // Null only when the block above did not return within CONNECTION_TIMEOUT_MS.
                if (connected == null) {
                    // Timeout occurred
                    isFallbackMode = true
                    SPLogger.w(TAG, "WebSocket connection timeout (${CONNECTION_TIMEOUT_MS}ms) - entering fallback mode")
                    SPLogger.track(
                        LogLevel.WARNING, "websocket_connection_timeout",
                        "avatar_id" to avatarId,
                        "description" to "Connection timeout after ${CONNECTION_TIMEOUT_MS}ms"
                    )
                    reportConnectFailure(
                        result = "timeout",
                        description = "Connection timeout after ${CONNECTION_TIMEOUT_MS}ms"
                    )
                    // Nulling the reference makes any late callback from the cancelled socket fail
                    // the stale check, so it is ignored.
                    webSocket?.cancel()
                    webSocket = null
                    controller.onConnectionState?.invoke(
                        AvatarController.ConnectionState.Failed(Exception("Connection timeout"))
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Re-throw cancellation to properly cancel the coroutine
                throw e
            } catch (e: Exception) {
                if (!isFallbackMode) {
                    isFallbackMode = true
                }
                controller.onConnectionState?.invoke(AvatarController.ConnectionState.Failed(e))
                SPLogger.track(
                    LogLevel.ERROR, "websocket_closed_abnormally",
                    "description" to e.toString(),
                    "connection_id" to connectionId
                )
                SPLogger.e(TAG, "Error in websocket connection, ${e.message}", e)
            }
        }
    }

    /**
     * Disconnect from server
     */
    fun close() {
        // Reset fallback mode flag
        isFallbackMode = false
        // Drop any audio accumulated during connection retry so it cannot
        // be replayed onto the next session upon session confirmation.
        pendingAudioBuffer.clear()
        encodedPendingMessages.clear()
        // Stop the uplink encode and input decode workers before tearing
        // down the WebSocket.
        teardownOpusEncoder()
        teardownInputDecoder()
        stopHeartbeat()
        // webSocket is nulled right after this call, so the listener treats this socket's own
        // onClosing/onClosed as stale. That means checkCloseReason() does not run for a client
        // close, and Disconnected is emitted here instead.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        controller.onConnectionState?.invoke(AvatarController.ConnectionState.Disconnected)
        connectionId = ""
    }
    
    /**
     * Send audio message to server.
     *
     * On the PCM lane the raw bytes are wrapped into `ClientAudioInput` at
     * once and buffered while the session is not yet confirmed. On the Opus
     * uplink lane the bytes are posted to the single-thread encode executor
     * and encoded to Opus pages before transmission. With an Opus input
     * format the host's OGG pages are re-paginated and forwarded.
     */
    fun sendAudioMessage(audioData: ByteArray, conversationId: String?, end: Boolean): Boolean {
        // Check if in fallback mode
        if (isFallbackMode) {
            SPLogger.w(TAG, "Fallback mode: skipping WebSocket send, triggering fallback")
            controller.onServerError(conversationId)
            return false
        }

        // uplinkIsOpus is never true with an Opus input format because setupUplinkEncoder()
        // returns early. The two Opus lanes are therefore exclusive, and the uplink lane is
        // checked first.
        if (uplinkIsOpus) {
            return sendAudioMessageOpus(audioData, conversationId, end)
        }

        // Opus input path: the host supplies OGG pages. Re-paginate and
        // forward them unchanged.
        if (AvatarSDK.config.audioFormat.inputAudioFormat == AudioCodec.OPUS) {
            return forwardOpusPages(audioData, conversationId, end)
        }

        val clientAudioInputData = ClientAudioInput.newBuilder()
            .setAudio(ByteString.copyFrom(audioData))
            .setReqId(conversationId ?: "")
            .setEnd(end)
            .apply {
                // The trace context is consumed when the message is built, even if the message is
                // only buffered. The first buffered chunk of a reqId therefore carries it on
                // replay.
                takeTraceContext(conversationId ?: "")?.let { setTraceContext(it) }
            }
            .build()

        val sendData = Message.newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_AUDIO_INPUT)
            .setClientAudioInput(clientAudioInputData)
            .build()

        // Buffer while the connection is not available — in flight
        // (webSocket != null but session not yet confirmed) or after a drop.
        // close() will drop any residue when the caller tears the session
        // down.
        val ws = webSocket
        // Audio goes out only after SERVER_CONFIRM_SESSION. Until then it is queued, and the call
        // returns false even though the data is kept.
        return if (ws != null && sessionConfirmed) {
            SPLogger.i(TAG, "send audio data, conversationId: ${clientAudioInputData.reqId}")
            try {
                check(ws.send(sendData.toByteArray().toByteString())) { "WebSocket did not accept the audio frame" }
                true
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR, "send_audio_failed",
                    "conversation_id" to (conversationId ?: ""),
                    "connection_id" to connectionId,
                    "description" to e.toString()
                )
                // Drop the dead ref so canSend flips to false and the
                // controller routes subsequent audio to fallback instead
                // of pointing at a closed socket indefinitely.
                webSocket = null
                controller.onServerError(conversationId)
                false
            }
        } else {
            pendingAudioBuffer.enqueue(sendData)
            false
        }
    }

    /**
     * Hand the PCM bytes off to the dedicated encode executor, which
     * encodes, wraps and sends the resulting pages so the calling thread is
     * never blocked. Returns true optimistically — actual transmission is
     * asynchronous.
     */
    private fun sendAudioMessageOpus(audioData: ByteArray, conversationId: String?, end: Boolean): Boolean {
        val exec = opusEncodeExecutor
        val encoder = opusEncoder
        if (exec == null || encoder == null) {
            controller.onServerError(conversationId)
            return false
        }
        val reqId = conversationId ?: ""
        // 2 bytes per int16 sample × sampleRate → bytes/second of PCM input.
        val bytesPerSec = AvatarSDK.config.audioFormat.sampleRate * 2
        exec.execute {
            try {
                // The span accumulators are touched only inside tasks on the single-thread encode
                // executor. They restart whenever the reqId changes.
                if (reqId != encodeSpanReqId) {
                    encodeSpanReqId = reqId
                    encodeSpanStart = null
                    encodeSpanBytes = 0
                }
                val encStart = ClockSync.monoNow()
                // Hold the most recent page so the end flag can be set on
                // it regardless of how many pages one encode call emits.
                var held: ByteArray? = null
                encoder.encode(
                    reqId,
                    audioData,
                    end,
                    { pcmBytes ->
                        encodeSpanBytes += pcmBytes
                        // The count is checked after each callback, so a segment can exceed
                        // bytesPerSec by up to one callback's bytes. The whole count is reported
                        // and then reset to 0.
                        if (encodeSpanBytes >= bytesPerSec) {
                            val chunkEnd = ClockSync.monoNow()
                            onEncodeSegment?.invoke(
                                encodeSpanStart ?: encStart,
                                chunkEnd,
                                encodeSpanBytes,
                            )
                            // The next segment starts exactly where this one ended, so consecutive
                            // segments leave no gaps.
                            encodeSpanStart = chunkEnd
                            encodeSpanBytes = 0
                        }
                    },
                ) { pages ->
                    for (page in pages) {
                        // Each page is held back by one step so the end flag can go on whichever
                        // page turns out to be last. For pages P1, P2, P3 with end=true, P1 and P2
                        // go out with last=false and P3 with last=true.
                        held?.let { sendOpusPage(it, reqId, last = false) }
                        held = page
                    }
                }
                // A final chunk that yields no page still sends an empty page flagged as end.
                if (held == null && end) {
                    // No page emitted for the final chunk — send an empty
                    // terminal page so the end flag still goes out.
                    held = ByteArray(0)
                }
                held?.let { sendOpusPage(it, reqId, last = end) }
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR, "opus_encode_failed",
                    "conversation_id" to reqId,
                    "connection_id" to connectionId,
                    "description" to e.toString()
                )
                controller.onServerError(conversationId)
            }
        }
        // Returns true before any encoding happens. Encode failures surface later through
        // onServerError from the encode thread.
        return true
    }

    /**
     * Forward-lane: re-paginate the host's OGG/Opus bytes into complete
     * pages and send each as its own frame. Pages split across the incoming
     * chunk boundary are reassembled before emit.
     *
     * On `end`, any partial page still buffered is discarded, not flushed,
     * so only whole pages are sent.
     */
    private fun forwardOpusPages(audioData: ByteArray, conversationId: String?, end: Boolean): Boolean {
        val reqId = conversationId ?: ""
        // One splitter per turn.
        val existing = opusForwardSplitter
        // A splitter is reused only while the reqId matches. A new reqId starts a fresh splitter,
        // discarding any partial page left from the previous turn.
        val splitter = if (existing != null && opusForwardReqId == reqId) {
            existing
        } else {
            OggPageSplitter().also {
                opusForwardSplitter = it
                opusForwardReqId = reqId
            }
        }
        val pages = splitter.push(audioData)
        if (end && splitter.pendingByteCount > 0) {
            SPLogger.w(TAG, "Host Opus stream ended mid-page, dropping ${splitter.pendingByteCount} trailing byte(s)")
        }
        // A zero-byte end flush still carries the end flag so the server
        // finalizes the turn.
        if (pages.isEmpty() && !end) return true
        if (pages.isEmpty()) {
            sendOpusPage(ByteArray(0), reqId, last = true)
        } else {
            for ((index, page) in pages.withIndex()) {
                // Only the last page of an end chunk carries the end flag.
                sendOpusPage(page, reqId, last = end && index == pages.lastIndex)
            }
        }
        // Turn done — drop splitter state so a future turn starts clean.
        if (end) {
            // Cleared only on end. A turn that never sends end keeps its splitter until a
            // different reqId arrives.
            opusForwardSplitter = null
            opusForwardReqId = null
        }
        return true
    }

    /** Wrap one Opus page and send it as an `ClientAudioInput` frame (or buffer if not ready). */
    private fun sendOpusPage(page: ByteArray, reqId: String, last: Boolean) {
        val msg = Message.newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_AUDIO_INPUT)
            .setClientAudioInput(
                ClientAudioInput.newBuilder()
                    .setAudio(ByteString.copyFrom(page))
                    .setReqId(reqId)
                    .setEnd(last)
                    .apply {
                        takeTraceContext(reqId)?.let { setTraceContext(it) }
                    }
                    .build()
            )
            .build()
        val ws = webSocket
        if (ws != null && sessionConfirmed) {
            try {
                check(ws.send(msg.toByteArray().toByteString())) { "WebSocket did not accept the audio frame" }
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR, "send_audio_failed",
                    "conversation_id" to reqId,
                    "connection_id" to connectionId,
                    "description" to e.toString()
                )
                webSocket = null
                controller.onServerError(reqId)
            }
        } else {
            encodedPendingMessages.add(msg)
            pendingAudioBuffer.enqueue(msg)
        }
    }

    /**
     * Flush the audio enqueued so far down to the driving service in order.
     * Invoked once the server confirms the session via [handleMessage]
     * `SERVER_CONFIRM_SESSION`, before [startHeartbeat] is kicked off.
     * No-op if there is nothing buffered or no WebSocket.
     */
    private fun flushPendingAudioMessages() {
        if (pendingAudioBuffer.isEmpty) return
        // With no socket, the buffer is kept intact for a later confirmation.
        val ws = webSocket ?: return
        val result = pendingAudioBuffer.flush()
        val dropNote =
            if (result.dropped > 0) " Dropped ${result.dropped} from earlier conversation(s)." else ""
        SPLogger.i(
            TAG,
            "Flushing ${result.toReplay.size} buffered audio message(s) to driving service.$dropNote",
        )
        for (msg in result.toReplay) {
            val reqId = msg.clientAudioInput.reqId
            val audio = msg.clientAudioInput.audio.toByteArray()
            val end = msg.clientAudioInput.end
            // Route through the active uplink lane: PCM replays get
            // Opus-encoded when the uplink lane is on, Opus input is
            // re-paginated and forwarded.
            if (uplinkIsOpus) {
                val exec = opusEncodeExecutor
                if (encodedPendingMessages.remove(msg) && exec != null) {
                    // Already-encoded pages go out as they are, on the encode thread so they stay in order.
                    exec.execute { ws.send(msg.toByteArray().toByteString()) }
                } else {
                    sendAudioMessageOpus(audio, reqId, end)
                }
                continue
            }
            if (AvatarSDK.config.audioFormat.inputAudioFormat == AudioCodec.OPUS) {
                forwardOpusPages(audio, reqId, end)
                continue
            }
            // A failed replay send is logged and the loop continues with the rest. Unlike the live
            // path, the socket reference is left as it is.
            try {
                ws.send(msg.toByteArray().toByteString())
            } catch (exc: Exception) {
                SPLogger.track(
                    LogLevel.ERROR,
                    "send_audio_failed",
                    "conversation_id" to reqId,
                    "connection_id" to connectionId,
                    "description" to exc.toString(),
                    "buffered_replay" to "true",
                )
            }
        }
    }

    /**
     * Check if currently connected
     */
    val isConnected: Boolean
        get() = webSocket != null

    /**
     * Start heartbeat
     */
    private fun startHeartbeat() {
        // Cancelling any earlier job keeps at most one heartbeat loop running.
        stopHeartbeat()
        heartbeatJob = coroutineScope.launch(Dispatchers.IO) {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                // This checks only the local reference and sends nothing on the socket.
                if (webSocket != null) {
                    consecutiveHeartbeatFailureCount = 0
                } else {
                    consecutiveHeartbeatFailureCount++
                    SPLogger.w(TAG, "Heartbeat failed (count: $consecutiveHeartbeatFailureCount)")
                    // With 3 failures at 3000 ms apart, about 9 s without a socket leads to
                    // close().
                    if (consecutiveHeartbeatFailureCount >= HEARTBEAT_MAX_FAILURES) {
                        SPLogger.track(
                            LogLevel.WARNING, "heartbeat_failed",
                            "connection_id" to connectionId,
                            "description" to "Heartbeat failed $HEARTBEAT_MAX_FAILURES consecutive times"
                        )
                        consecutiveHeartbeatFailureCount = 0
                        SPLogger.w(TAG, "Heartbeat failed ${HEARTBEAT_MAX_FAILURES} times, disconnecting")
                        // close() cancels this very job through stopHeartbeat(). The break makes
                        // the loop exit even though cancellation only takes effect at the next
                        // suspension point.
                        close()
                        break
                    }
                }
            }
        }
    }

    /**
     * Stop heartbeat
     */
    internal fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        consecutiveHeartbeatFailureCount = 0
    }

    /**
     * Check close reason and convert to corresponding AvatarError.
     *
     * Reads [closeCode] / [closeReason] recorded by onClosed.
     */
    internal fun checkCloseReason() {
        val code = closeCode
        val reason = closeReason

        SPLogger.i(TAG, "WebSocket closed with code: $code, reason: $reason")

        val sessionDurationMs = if (connectionStartTimeMs > 0) {
            System.currentTimeMillis() - connectionStartTimeMs
        } else 0L

        when (code) {
            // 1000 is a normal close and raises no error.
            1000 -> {
                // Normal closure, no error handling needed
            }

            1012 -> {
                SPLogger.track(
                    LogLevel.WARNING, "service_restarted",
                    "connection_id" to connectionId,
                    "description" to "Server closed connection with code 1012 (service restart)",
                    "session_duration_ms" to sessionDurationMs.toString()
                )
            }

            // The close codes are stored as Short and widened to compare with the Int code.
            CLOSE_CODE_AUTH_FAILURE.toInt() -> {
                // Authentication failure
                SPLogger.track(
                    LogLevel.WARNING, "session_token_invalid",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Authentication failure (code $code): $reason",
                    "session_duration_ms" to sessionDurationMs.toString()
                )
                controller.onError?.invoke(AvatarError.SessionTokenInvalid)
            }

            CLOSE_CODE_INSUFFICIENT_BALANCE.toInt() -> {
                // Insufficient balance
                SPLogger.track(
                    LogLevel.WARNING, "insufficient_balance",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Insufficient balance (code $code): $reason",
                    "session_duration_ms" to sessionDurationMs.toString()
                )
                controller.onError?.invoke(AvatarError.InsufficientBalance)
            }

            CLOSE_CODE_SESSION_TIMEOUT.toInt() -> {
                // Session timeout
                SPLogger.track(
                    LogLevel.WARNING, "session_timeout",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Session timeout (code $code): $reason",
                    "session_duration_ms" to sessionDurationMs.toString()
                )
                controller.onError?.invoke(AvatarError.SessionTimeout)
            }

            CLOSE_CODE_CONCURRENT_LIMIT.toInt() -> {
                // Concurrent connection limit exceeded
                SPLogger.track(
                    LogLevel.WARNING, "concurrent_limit_exceeded",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Concurrent connection limit exceeded (code $code): $reason",
                    "session_duration_ms" to sessionDurationMs.toString()
                )
                controller.onError?.invoke(AvatarError.ConcurrentLimitExceeded)
            }

            else -> {
                // Other abnormal close codes
                SPLogger.track(
                    LogLevel.WARNING, "websocket_closed_unexpected",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "close_code" to code.toString(),
                    "close_reason" to reason,
                    "session_duration_ms" to sessionDurationMs.toString()
                )
                // Any code not listed above becomes a ServerError that carries the raw code.
                controller.onError?.invoke(
                    AvatarError.ServerError(
                        "WebSocket closed unexpectedly (code $code): $reason",
                        code
                    )
                )
            }
        }
    }
    
    /**
     * Configure session.
     *
     * Set up the Opus uplink encoder and (optionally) the input decoder,
     * then send the resulting wire encoding in the session configuration.
     * Order matters: both setups must run before the declaration reads
     * their flags.
     */
    internal fun configSession(sampleRate: Int) {
        SPLogger.i(TAG, "Config session with sample rate $sampleRate")
        val cfg = AvatarSDK.config.audioFormat
        // Both setups must run before wireIsOpus is read.
        setupUplinkEncoder(sampleRate, cfg)
        setupInputDecoder(cfg)

        // One encoding for the whole session: Opus when either lane is
        // Opus, PCM otherwise.
        val wireIsOpus = uplinkIsOpus || inputIsOpus
        val audioFormat = if (wireIsOpus) {
            ai.vallavex.avatarkit.model.driveningress.v2.AudioFormat.AUDIO_FORMAT_OGG_OPUS
        } else {
            ai.vallavex.avatarkit.model.driveningress.v2.AudioFormat.AUDIO_FORMAT_PCM_S16LE
        }
        // Opus bitrate when the SDK encodes the uplink, 0 otherwise.
        val bitrate: Int = if (uplinkIsOpus) cfg.opusBitrate else 0

        // The encoder and decoder are set up even without a socket. Only the configuration message
        // is skipped.
        val ws = webSocket ?: return
        val exchangedMessage = Message
            .newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_CONFIGURE_SESSION)
            .setClientConfigureSession(
                ClientConfigureSession
                    .newBuilder()
                    .setSampleRate(sampleRate)
                    .setBitrate(bitrate)
                    .setAudioFormat(audioFormat)
                    .build()
            )
            .build()
        try {
            ws.send(exchangedMessage.toByteArray().toByteString())
        } catch (e: Exception) {
            SPLogger.e(TAG, "Exception while configuring session", e)
        }
    }

    /**
     * Whether Opus uplink is enabled in the audio format configuration.
     */
    private fun resolveUplinkOpus(): Boolean =
        AvatarSDK.config.audioFormat.opusUplinkEnabled

    /**
     * Create an encoder and a dedicated encode thread so the SDK is ready
     * to encode uplink audio for the session lifetime. Called from
     * [configSession] before the config message is sent; on failure the
     * session stays on the PCM lane.
     */
    private fun setupUplinkEncoder(sampleRate: Int, cfg: AudioFormat) {
        // Reset before the checks so every configSession() decides the lane afresh.
        uplinkIsOpus = false
        // An Opus input format forwards the host's OGG pages
        // (re-paginated in sendAudioMessage()), so the SDK encoder is
        // not needed — uplinkIsOpus stays false.
        if (cfg.inputAudioFormat == AudioCodec.OPUS) return
        if (!resolveUplinkOpus()) return

        val encoder = OpusUplinkEncoder.create(sampleRate, cfg.opusBitrate) ?: run {
            SPLogger.w(TAG, "Opus uplink requested but no encoder available; falling back to PCM")
            return
        }
        // A single thread keeps pages in submission order and makes the encodeSpan* fields
        // single-thread state.
        opusEncodeExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "avatarkit-opus-encode").apply { priority = Thread.NORM_PRIORITY }
        }
        opusEncoder = encoder
        uplinkIsOpus = true
    }

    /**
     * Stop the encode thread and release the encoder once any queued
     * encode work has drained.
     */
    private fun teardownOpusEncoder() {
        val exec = opusEncodeExecutor
        val enc = opusEncoder
        // The fields are cleared first so a concurrent sendAudioMessageOpus() sees no encoder and
        // reports onServerError instead of posting new work.
        opusEncoder = null
        opusEncodeExecutor = null
        uplinkIsOpus = false
        opusForwardSplitter = null
        opusForwardReqId = null
        if (exec != null) {
            // Submit the encoder release onto the executor itself so any
            // in-flight encode call drains first, then release.
            exec.execute { enc?.release() }
            exec.shutdown()
        } else {
            enc?.release()
        }
    }

    /**
     * Create a decoder and a dedicated decode thread for Opus input audio.
     * On failure the input lane stays inactive.
     */
    private fun setupInputDecoder(cfg: AudioFormat) {
        inputIsOpus = false
        if (cfg.inputAudioFormat != AudioCodec.OPUS) return
        // An existing decoder is kept and re-armed rather than created again.
        if (inputDecoder != null) {
            // Decoder already exists — re-arm the lane rather than
            // re-creating it.
            inputIsOpus = true
            return
        }
        // If no decoder can be created, the lane stays off and decodeInputAudio() drops its
        // chunks.
        val decoder = OpusUplinkDecoder.create() ?: return
        opusDecodeExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "avatarkit-opus-decode").apply { priority = Thread.NORM_PRIORITY }
        }
        inputDecoder = decoder
        inputIsOpus = true
    }

    /** Stop the decode thread and release the decoder once queued work has drained. */
    private fun teardownInputDecoder() {
        val exec = opusDecodeExecutor
        val dec = inputDecoder
        inputDecoder = null
        opusDecodeExecutor = null
        inputIsOpus = false
        if (exec != null) {
            // Same drain-then-release ordering as teardownOpusEncoder().
            exec.execute { dec?.release() }
            exec.shutdown()
        } else {
            dec?.release()
        }
    }

    /**
     * Handle incoming messages
     */
    internal fun handleMessage(message: Message) {
        when (message.dataCase) {
            Message.DataCase.SERVER_CONFIRM_SESSION -> {
                // Set first so the metric, the trace and the log lines below all carry the new id.
                connectionId = message.serverConfirmSession.connectionId
                sessionConfirmed = true
                if (connectionStartTimeMs > 0) {
                    val now = System.currentTimeMillis()
                    val latencyMs = (now - connectionStartTimeMs).toDouble()
                    SPLogger.logMetric(
                        "ws_connect_latency",
                        latencyMs,
                        mapOf("result" to OtelLogger.LogValue.Str("success")),
                        mapOf("connection_id" to connectionId)
                    )
                    // Connect trace: ws_handshake (connect_call→ws_open) +
                    // session_confirm (ws_open→confirm).
                    emitConnectTrace(connectionStartTimeMs, now)
                }
                // A confirmation clears fallback mode that an earlier failure of this socket may
                // have set.
                isFallbackMode = false

                // Drain any audio accumulated during the connect handshake
                // before the heartbeat starts.
                controller.onConnectionState?.invoke(AvatarController.ConnectionState.Connected)
                SPLogger.i(TAG, "Connection established, connectionId: $connectionId")
                // sessionConfirmed is already true, so replayed messages go straight to the socket
                // or through the Opus lanes rather than back into the buffer. The flush runs
                // before startHeartbeat().
                flushPendingAudioMessages()
                startHeartbeat()
            }

            Message.DataCase.SERVER_RESPONSE_ANIMATION -> {
                // Tap raw bytes before any SDK-side parsing/forwarding.
                onRawAnimationData?.invoke(message.toByteArray())
                val responseAnimationData = message.serverResponseAnimation

                // Validate avatar ID matches the requested avatar
                val receivedAvatarId = responseAnimationData.avatarId
                // An empty avatar id in the response is accepted as a match.
                if (receivedAvatarId.isNotEmpty() && receivedAvatarId != avatarId) {
                    SPLogger.e(
                        TAG,
                        "Ignoring animation data for mismatched avatar - expected: $avatarId, received: $receivedAvatarId"
                    )
                    SPLogger.track(
                        LogLevel.ERROR, "animation_avatar_id_mismatch",
                        "expected_avatar_id" to avatarId,
                        "received_avatar_id" to receivedAvatarId,
                        "conversation_id" to responseAnimationData.reqId
                    )
                    controller.onError?.invoke(AvatarError.AvatarIDUnrecognized)
                    return
                }

                // Every frame reuses the shape parameters of the controller's first frame, since
                // the message carries none.
                val frames = responseAnimationData.animation.keyframesList.map { it.toFrame() }
                controller.onFramesReceived(
                    flames = frames,
                    conversationId = responseAnimationData.reqId,
                    isEnd = responseAnimationData.end
                )

                SPLogger.d(
                    TAG,
                    "Animation received from websocket, conversationId: ${responseAnimationData.reqId}, count: ${frames.size}, end: ${responseAnimationData.end}"
                )
            }

            Message.DataCase.SERVER_ERROR -> {
                val conversationId = message.serverError.reqId
                // An empty message falls back to the proto's text form, so the description is
                // never blank.
                val errorMessage = message.serverError.message.ifEmpty { message.serverError.toString() }
                val errorCode = message.serverError.code

                val sessionDurationMs = if (connectionStartTimeMs > 0) {
                    System.currentTimeMillis() - connectionStartTimeMs
                } else 0L

                when (errorCode) {
                    400 -> {
                        SPLogger.track(
                            LogLevel.WARNING, "session_token_invalid",
                            "avatar_id" to avatarId,
                            "connection_id" to connectionId,
                            "description" to errorMessage,
                            "session_duration_ms" to sessionDurationMs.toString()
                        )
                    }
                    401 -> {
                        SPLogger.track(
                            LogLevel.WARNING, "session_token_expired",
                            "avatar_id" to avatarId,
                            "connection_id" to connectionId,
                            "description" to errorMessage,
                            "session_duration_ms" to sessionDurationMs.toString()
                        )
                    }
                    404 -> {
                        SPLogger.track(
                            LogLevel.ERROR, "avatar_id_unrecognized",
                            "avatar_id" to avatarId,
                            "connection_id" to connectionId,
                            "description" to errorMessage,
                            "session_duration_ms" to sessionDurationMs.toString()
                        )
                    }
                    else -> {
                        // An empty connectionId means no confirmation has arrived yet, so the
                        // error is reported as a configuration failure.
                        val eventType = if (connectionId.isEmpty()) {
                            "configure_session_failed"
                        } else {
                            "message_error"
                        }
                        SPLogger.track(
                            LogLevel.ERROR, eventType,
                            "conversation_id" to conversationId,
                            "connection_id" to connectionId,
                            "description" to errorMessage
                        )
                    }
                }
                // The controller is told about every server error, whatever the code.
                controller.onServerError(conversationId, errorMessage)
            }

            else -> {
                SPLogger.e(TAG, "Unexpected DataCase: ${message.dataCase}")
            }
        }
    }
    
    /**
     * Emit the connect trace: ws_handshake (connect_call→ws_open) and
     * session_confirm (ws_open→confirm). No-op if wsOpenTimeMs was never
     * set (e.g. connect never reached onOpen).
     */
    private fun emitConnectTrace(connectStartMs: Long, confirmMs: Long) {
        val wsOpenMs = wsOpenTimeMs
        // wsOpenTimeMs is zeroed once used, so each confirmation emits at most one connect trace.
        if (wsOpenMs <= 0) return
        wsOpenTimeMs = 0
        val trace = OtelTrace.startConnectTrace(
            connectStartMs,
            mapOf(
                "connection_id" to connectionId,
                "region" to AvatarSDK.config.region
            )
        )
        // For example, connect at 1000, open at 1300 and confirm at 1450 give ws_handshake 300 ms,
        // session_confirm 150 ms and a total of 450 ms.
        trace.span("ws_handshake", connectStartMs, wsOpenMs, mapOf(
            "dur_ms" to (wsOpenMs - connectStartMs)
        ))
        trace.span("session_confirm", wsOpenMs, confirmMs, mapOf(
            "dur_ms" to (confirmMs - wsOpenMs)
        ))
        trace.end(true, confirmMs, mapOf(
            "dur_ms" to (confirmMs - connectStartMs)
        ))
    }

    /**
     * Convert Flame to AnimationFrame
     */
    private fun Flame.toFrame(): AnimationFrame {
        return AnimationFrame(
            shapeParams = firstFrame.shapeParams,
            exprParams = expressionList.toFloatArray(),
            rotation = rotationList.toFloatArray(),
            translation = translationList.toFloatArray(),
            neckPose = neckPoseList.toFloatArray(),
            jawPose = jawPoseList.toFloatArray(),
            eyesPose = eyePoseList.toFloatArray(),
            eyelid = eyeLidList.toFloatArray()
        )
    }
}
