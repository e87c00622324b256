/*
 * Keeps one WebSocket session to the driving-ingress service, which turns streamed audio into
 * avatar animation frames. connect() opens the socket unless backend driving mode is set. onOpen
 * sends a configure-session message, and the server's confirm message marks the session ready,
 * replays any audio buffered before that point and starts the heartbeat. sendAudioMessage sends
 * straight to the socket once the session is confirmed, buffers before that, and reports to the
 * controller in fallback mode. Incoming animation, error and close events become AnimationFrame
 * lists, AvatarError callbacks and tracked log events. Listener callbacks from any socket other
 * than the current one are ignored.
 */
package ai.vallavex.avatarkit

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

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString.Companion.toByteString

/**
 * The controller supplies the avatar id and the first frame's shape parameters, and it receives
 * connection-state, frame and error callbacks. The mutable fields below are written both from
 * OkHttp listener callbacks and from coroutines on Dispatchers.IO.
 */
class NetworkLayer(
    private val context: Context,
    private val controller: AvatarController,
    private val coroutineScope: CoroutineScope
) {
    companion object {
        private const val TAG = "Network"
        /**
         * Bounds the block that builds the request and calls newWebSocket. OkHttp's newWebSocket
         * returns before the handshake finishes, so a handshake that fails later is reported
         * through onFailure rather than through this timeout.
         */
        private const val CONNECTION_TIMEOUT_MS = 15_000L
        /**
         * The heartbeat ticks every 3000 ms. Three ticks in a row without a socket, about 9 s,
         * lead to close().
         */
        private const val HEARTBEAT_INTERVAL_MS = 3_000L
        private const val HEARTBEAT_MAX_FAILURES = 3

        private const val CLOSE_CODE_AUTH_FAILURE: Short = 4010
        private const val CLOSE_CODE_INSUFFICIENT_BALANCE: Short = 4001
        private const val CLOSE_CODE_SESSION_TIMEOUT: Short = 4002
        private const val CLOSE_CODE_CONCURRENT_LIMIT: Short = 4003
    }

    /**
     * Read from the controller on every access, so the URL and the animation avatar check use the
     * controller's current avatar.
     */
    private val avatarId: String
        get() = controller.avatar.id

    /**
     * Null means there is no live socket, and isConnected() is only this null check. Every
     * listener callback compares its own socket against this field to drop callbacks from sockets
     * that have been replaced or cancelled.
     */
    internal var webSocket: WebSocket? = null
    /**
     * Empty until the first server confirmation and not cleared by connect(). It tags tracked
     * events, and SERVER_ERROR uses it to tell configure failures apart from later message errors.
     */
    internal var connectionId: String = ""
    private var connectionJob: Job? = null

    // Fallback mode state
    internal var isFallbackMode = false

    /**
     * Holds audio messages built before the session is confirmed. flush() returns the messages to
     * replay plus a count of messages dropped from earlier conversations.
     */
    private val pendingAudioBuffer = PendingAudioBuffer()

    // Raw Protobuf message callback: for user custom processing
    var onRawAnimationData: ((ByteArray) -> Unit)? = null

    // Heartbeat detection
    private var heartbeatJob: Job? = null
    /**
     * Counts heartbeat ticks in a row that found no socket. It is reset on any tick with a socket
     * and in stopHeartbeat.
     */
    internal var consecutiveHeartbeatFailureCount = 0

    // Connection state tracking
    internal var sessionConfirmed = false
    /**
     * Set when the session is confirmed. A value of 0 means no confirmation yet, and
     * session_duration_ms is then reported as 0.
     */
    private var connectionStartTimeMs = 0L
    /**
     * closeCode and closeReason are recorded by onClosed and read by checkCloseReason. connect()
     * resets both for each attempt.
     */
    private var closeCode = 0
    private var closeReason = ""

    // Provided by AvatarController to convert protobuf Flame frames.
    private val firstFrame: AnimationFrame
        get() = controller.firstFrame

    /**
     * Returns without emitting any connection state in BACKEND mode. Otherwise it resets
     * per-attempt state, emits Connecting on the caller's thread and opens the socket on
     * Dispatchers.IO.
     */
    fun connect() {
        // In backend driving mode, no WebSocket connection to DrivingIngress is needed.
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.BACKEND) {
            return
        }

        // Per-attempt state is reset. connectionId and connectionStartTimeMs are kept until the
        // next confirmation. Any earlier socket is cancelled so its connection is released.
        webSocket?.cancel()
        // Clearing the field before the new socket is assigned makes late callbacks from the
        // cancelled socket fail the identity check.
        webSocket = null
        isFallbackMode = false
        sessionConfirmed = false
        closeCode = 0
        closeReason = ""
        controller.onConnectionState?.invoke(AvatarController.ConnectionState.Connecting)

        // The coroutine builds the request, starts the socket and handles timeout or setup
        // exceptions. Socket events after that arrive through the listener.
        connectionJob = coroutineScope.launch(Dispatchers.IO) {
            try {
                val result = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
                    // The avatar id goes into the query string. The session token, device id and
                    // app id go in headers.
                    val wsUrl = "wss://${AvatarSDK.serverUrl}/v2/driveningress/websocket?id=${avatarId}"
                    val request = Request.Builder()
                        .url(wsUrl)
                        .header("X-Session-Key", AvatarSDK.sessionToken)
                        .header("X-Device-ID", getAndroidId(context))
                        .header("X-App-ID", AvatarSDK.appId)
                        .build()

                    val client = HttpClientProvider.sharedClient

                    // Assigned to the field so that the listener can recognise its own socket.
                    // Every callback below begins by dropping events from other sockets.
                    webSocket = client.newWebSocket(request, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // Ignore callbacks from stale WebSocket instances
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onOpen from stale websocket")
                                return
                            }

                            SPLogger.i(TAG, "WebSocket opened")
                            // Only the configure message is sent here. Audio goes directly to the
                            // socket once handleMessage sees SERVER_CONFIRM_SESSION, and until
                            // then it is buffered.
                            configSession(AvatarSDK.config.audioFormat.sampleRate)
                        }

                        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                            // Ignore callbacks from stale WebSocket instances
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onMessage from stale websocket")
                                return
                            }

                            try {
                                // A frame that fails to parse, or throws while being handled, is
                                // logged and dropped. The socket stays open.
                                val message = Message.parseFrom(bytes.toByteArray())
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
                            // The protocol here is binary protobuf, so text frames are only
                            // logged.
                            SPLogger.i(TAG, "Received a text frame: $text")
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onClosing from stale websocket")
                                return
                            }

                            SPLogger.i(TAG, "WebSocket closing: code=$code, reason=$reason")
                            // Answering the server's close with the same code completes the close
                            // handshake. OkHttp then delivers onClosed for this socket.
                            webSocket.close(code, reason)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onClosed from stale websocket")
                                return
                            }

                            SPLogger.i(TAG, "WebSocket closed: code=$code, reason=$reason")
                            // A server-initiated close clears the socket and stops the heartbeat.
                            // It emits Disconnected and then maps the code in checkCloseReason.
                            // Unlike onFailure, it does not switch on fallback mode.
                            closeCode = code
                            closeReason = reason
                            this@NetworkLayer.webSocket = null
                            stopHeartbeat()

                            // Emit disconnected state
                            controller.onConnectionState?.invoke(AvatarController.ConnectionState.Disconnected)

                            checkCloseReason()
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // Ignore callbacks from stale WebSocket instances
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onFailure from stale websocket")
                                return
                            }

                            // Measures time since the last session confirmation, or 0 if none has
                            // happened yet.
                            val durationMs = if (connectionStartTimeMs > 0) {
                                System.currentTimeMillis() - connectionStartTimeMs
                            } else 0L

                            SPLogger.e(TAG, "WebSocket failure: ${t.message}, status=${response?.code ?: 0}", t)
                            SPLogger.track(
                                LogLevel.ERROR,
                                "websocket_closed_abnormally",
                                "description" to t.toString(),
                                "connection_id" to connectionId,
                                "session_duration_ms" to durationMs.toString()
                            )
                            this@NetworkLayer.webSocket = null
                            stopHeartbeat()

                            // Only 4xx handshake responses are mapped. For example, 401 tracks
                            // session_token_expired and calls onError(SessionTokenExpired). A 403
                            // matches the else branch, giving a null pair, so it gets no extra
                            // event and no onError. Failures with no response skip this block, and
                            // both cases still fall through to fallback mode and Failed.
                            response?.code?.let { code ->
                                if (code in 400..499) {
                                    val (trackKey, avatarError) = when (code) {
                                        400 -> "session_token_invalid" to AvatarError.SessionTokenInvalid
                                        401 -> "session_token_expired" to AvatarError.SessionTokenExpired
                                        404 -> "avatar_id_unrecognized" to AvatarError.AvatarIDUnrecognized
                                        else -> null to null
                                    }

                                    trackKey?.let {
                                        SPLogger.track(
                                            LogLevel.ERROR,
                                            it,
                                            "connection_id" to connectionId,
                                            "avatar_id" to avatarId,
                                            "description" to t.toString(),
                                            "session_duration_ms" to durationMs.toString()
                                        )
                                    }

                                    avatarError?.let { error ->
                                        controller.onError?.invoke(error)
                                    }
                                }
                            }

                            // In fallback mode, later sendAudioMessage calls go to
                            // controller.onServerError instead of the socket.
                            if (!isFallbackMode) {
                                isFallbackMode = true
                            }

                            // Emit failed state
                            controller.onConnectionState?.invoke(AvatarController.ConnectionState.Failed(Exception(t.message ?: "WebSocket failure")))
                        }
                    })

                    // A non-null result means the block finished within the timeout. Only a
                    // timeout makes withTimeoutOrNull return null.
                    true
                }

                // On timeout, any socket already created is cancelled and cleared, fallback mode
                // is entered and Failed is emitted.
                if (result == null) {
                    isFallbackMode = true
                    SPLogger.w(TAG, "WebSocket connection timeout (${CONNECTION_TIMEOUT_MS}ms) - entering fallback mode")
                    SPLogger.track(
                        LogLevel.WARNING,
                        "websocket_connection_timeout",
                        "avatar_id" to avatarId,
                        "description" to "Connection timeout after ${CONNECTION_TIMEOUT_MS}ms"
                    )
                    webSocket?.cancel()
                    webSocket = null

                    // Emit failed state with timeout error
                    controller.onConnectionState?.invoke(AvatarController.ConnectionState.Failed(Exception("Connection timeout")))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being
                // reported as a connection failure.
                throw e
            } catch (e: Exception) {
                // Covers exceptions thrown while building the request or starting the socket, for
                // example a malformed URL. These enter fallback mode and emit Failed.
                if (!isFallbackMode) {
                    isFallbackMode = true
                }

                // Emit failed state
                controller.onConnectionState?.invoke(AvatarController.ConnectionState.Failed(e))

                SPLogger.track(
                    LogLevel.ERROR,
                    "websocket_closed_abnormally",
                    "description" to e.toString(),
                    "connection_id" to connectionId
                )
                SPLogger.e(TAG, "Error in websocket connection, ${e.message}", e)
            }
        }
    }

    /**
     * Leaves fallback mode, discards buffered audio and stops the heartbeat before sending a
     * normal 1000 close. The field is cleared right away, so the later onClosed for this socket
     * fails the identity check and checkCloseReason does not run for client-initiated closes.
     * Disconnected is emitted here instead.
     */
    fun close() {
        isFallbackMode = false
        pendingAudioBuffer.clear()
        stopHeartbeat()
        webSocket?.close(1000, "Client disconnect")
        webSocket = null

        // Emit disconnected state
        controller.onConnectionState?.invoke(AvatarController.ConnectionState.Disconnected)
    }

    /**
     * True in fallback mode because sends then go to controller.onServerError. Otherwise it needs
     * only a non-null socket, not a confirmed session, since unconfirmed sends are buffered.
     */
    val canSend: Boolean
        get() = isFallbackMode || isConnected()

    /**
     * Returns true only when the socket accepted the frame. It returns false in three cases:
     * fallback mode, which reports to the controller; a failed send; and buffering before
     * confirmation, where the audio is kept for replay rather than lost.
     */
    fun sendAudioMessage(audioData: ByteArray, conversationId: String?, end: Boolean): Boolean {
        if (isFallbackMode) {
            SPLogger.w(TAG, "Fallback mode: skipping WebSocket send, triggering fallback")
            controller.onServerError(conversationId)
            return false
        }

        // A null conversationId is sent as an empty reqId, and end marks the last chunk of a
        // conversation.
        val audioInput = ClientAudioInput.newBuilder()
            .setAudio(ByteString.copyFrom(audioData))
            .setReqId(conversationId ?: "")
            .setEnd(end)
            .build()

        val audioMessage = Message.newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_AUDIO_INPUT)
            .setClientAudioInput(audioInput)
            .build()

        // Read once into a local, so a concurrent clear of the field cannot change the socket
        // between the null check and the send.
        val ws = webSocket
        if (ws != null && sessionConfirmed) {
            SPLogger.i(TAG, "send audio data, conversationId: ${audioInput.reqId}")
            try {
                // OkHttp's send returns false when the socket is closing or closed, or its
                // outgoing queue is full. check turns that false into an IllegalStateException,
                // which the catch below handles like any other send error.
                check(ws.send(audioMessage.toByteArray().toByteString())) { "WebSocket did not accept the audio frame" }
                return true
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR,
                    "send_audio_failed",
                    "conversation_id" to (conversationId ?: ""),
                    "connection_id" to connectionId,
                    "description" to e.toString()
                )
                // Clearing the field makes isConnected() false and sends later calls into the
                // buffer. The controller is told the conversation failed.
                webSocket = null
                controller.onServerError(conversationId)
                return false
            }
        } else {
            pendingAudioBuffer.enqueue(audioMessage)
            return false
        }
    }

    /**
     * Runs on session confirmation. If the buffer is empty or there is no socket, it returns and
     * leaves the buffer untouched.
     */
    private fun flushPendingAudioMessages() {
        if (pendingAudioBuffer.isEmpty) return
        val ws = webSocket ?: return
        val flushResult = pendingAudioBuffer.flush()
        // For example, a flush with dropped = 2 adds " Dropped 2 from earlier conversation(s)." to
        // the log line. With dropped = 0 the suffix is empty.
        val droppedNotice = if (flushResult.dropped > 0) {
            " Dropped ${flushResult.dropped} from earlier conversation(s)."
        } else {
            ""
        }
        SPLogger.i(TAG, "Flushing ${flushResult.toReplay.size} buffered audio message(s) to driving service.$droppedNotice")
        // Messages are replayed in the order returned by flush. An exception on one is tracked
        // with buffered_replay=true, and the rest are still sent.
        flushResult.toReplay.forEach { message ->
            try {
                ws.send(message.toByteArray().toByteString())
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR,
                    "send_audio_failed",
                    "conversation_id" to message.clientAudioInput.reqId,
                    "connection_id" to connectionId,
                    "description" to e.toString(),
                    "buffered_replay" to "true"
                )
            }
        }
    }

    /**
     * True from the moment newWebSocket returns until the socket is cleared, including before the
     * session is confirmed.
     */
    fun isConnected(): Boolean = webSocket != null

    /**
     * Cancels any previous loop first, so only one heartbeat runs. Example: if the socket is
     * cleared just after a tick, the next three ticks count 1, 2 and 3, and the third calls
     * close(). A tick that finds a socket resets the count to 0.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatJob = coroutineScope.launch(Dispatchers.IO) {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)

                val isAlive = webSocket != null

                if (isAlive) {
                    consecutiveHeartbeatFailureCount = 0
                } else {
                    consecutiveHeartbeatFailureCount++
                    SPLogger.w(TAG, "Heartbeat failed (count: $consecutiveHeartbeatFailureCount)")

                    if (consecutiveHeartbeatFailureCount >= HEARTBEAT_MAX_FAILURES) {
                        SPLogger.track(
                            LogLevel.WARNING,
                            "heartbeat_failed",
                            "connection_id" to connectionId,
                            "description" to "Heartbeat failed $consecutiveHeartbeatFailureCount consecutive times"
                        )
                        consecutiveHeartbeatFailureCount = 0
                        SPLogger.w(TAG, "Heartbeat failed $HEARTBEAT_MAX_FAILURES times, disconnecting")
                        // close() emits Disconnected and, through stopHeartbeat, cancels this job.
                        // The return ends the loop in either case.
                        close()
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Also resets the failure count, so a new heartbeat starts from zero.
     */
    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        consecutiveHeartbeatFailureCount = 0
    }

    /**
     * Runs only for server-initiated closes that reach onClosed. A 1000 close does nothing. Codes
     * 4001, 4002, 4003 and 4010 each track an event and raise a specific AvatarError. A 1012 close
     * is tracked without an error. Any other code, for example 1001, raises ServerError carrying
     * that code.
     */
    private fun checkCloseReason() {
        val reasonText = "$closeReason"
        SPLogger.i(TAG, "WebSocket closed with code: $closeCode, reason: $reasonText")

        // The session duration is measured from the last confirmation, matching onFailure and
        // SERVER_ERROR.
        val durationMs = if (connectionStartTimeMs > 0) {
            System.currentTimeMillis() - connectionStartTimeMs
        } else 0L

        when (closeCode) {
            1000 -> {
                // Normal close
            }
            // Maps to AvatarError.InsufficientBalance, the same numeric value as
            // CLOSE_CODE_INSUFFICIENT_BALANCE.
            4001 -> {
                SPLogger.track(
                    LogLevel.WARNING,
                    "insufficient_balance",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Insufficient balance (code ${closeCode}): $reasonText",
                    "session_duration_ms" to durationMs.toString()
                )
                controller.onError?.invoke(
                    AvatarError.InsufficientBalance
                )
            }
            4002 -> {
                SPLogger.track(
                    LogLevel.WARNING,
                    "session_timeout",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Session timeout (code ${closeCode}): $reasonText",
                    "session_duration_ms" to durationMs.toString()
                )
                controller.onError?.invoke(
                    AvatarError.SessionTimeout
                )
            }
            4003 -> {
                SPLogger.track(
                    LogLevel.WARNING,
                    "concurrent_limit_exceeded",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Concurrent connection limit exceeded (code ${closeCode}): $reasonText",
                    "session_duration_ms" to durationMs.toString()
                )
                controller.onError?.invoke(
                    AvatarError.ConcurrentLimitExceeded
                )
            }
            // Maps to AvatarError.SessionTokenInvalid and reuses the session_token_invalid event
            // name that the handshake 400 path uses.
            4010 -> {
                SPLogger.track(
                    LogLevel.WARNING,
                    "session_token_invalid",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Authentication failure (code ${closeCode}): $reasonText",
                    "session_duration_ms" to durationMs.toString()
                )
                controller.onError?.invoke(
                    AvatarError.SessionTokenInvalid
                )
            }
            // A service restart is tracked but raises no onError, so the app sees only the
            // Disconnected state.
            1012 -> {
                SPLogger.track(
                    LogLevel.WARNING,
                    "service_restarted",
                    "connection_id" to connectionId,
                    "description" to "Server closed connection with code 1012 (service restart)",
                    "session_duration_ms" to durationMs.toString()
                )
            }
            else -> {
                // The close code is tracked and also passed into ServerError, so the app can tell
                // unexpected codes apart.
                SPLogger.track(
                    LogLevel.WARNING,
                    "websocket_closed_unexpected",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "close_code" to closeCode.toString(),
                    "close_reason" to reasonText,
                    "session_duration_ms" to durationMs.toString()
                )
                // Emit server error for unexpected close codes
                controller.onError?.invoke(
                    AvatarError.ServerError(
                        "WebSocket closed unexpectedly (code $closeCode): $reasonText",
                        closeCode
                    )
                )
            }
        }
    }

    /**
     * Declares 16-bit signed little-endian PCM at the given sample rate, with bitrate 0. It does
     * nothing if the socket is already gone, and send exceptions are only logged.
     */
    private fun configSession(sampleRate: Int) {
        SPLogger.i(TAG, "Config session with sample rate $sampleRate")

        val ws = webSocket ?: return

        val config = ClientConfigureSession.newBuilder()
            .setSampleRate(sampleRate)
            .setBitrate(0)
            .setAudioFormat(ai.vallavex.avatarkit.model.driveningress.v2.AudioFormat.AUDIO_FORMAT_PCM_S16LE)
            .build()

        val message = Message.newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_CONFIGURE_SESSION)
            .setClientConfigureSession(config)
            .build()

        try {
            ws.send(message.toByteArray().toByteString())
        } catch (e: Exception) {
            SPLogger.e(TAG, "Exception while configuring session", e)
        }
    }

    /**
     * Dispatches on which oneof field is set. Confirm, animation and error messages are handled,
     * and every other case is logged.
     */
    internal fun handleMessage(message: Message) {
        when (message.dataCase) {
            Message.DataCase.SERVER_CONFIRM_SESSION -> {
                // Sets the session as confirmed, so new audio sends go straight to the socket. It
                // records the start time for durations, leaves fallback mode and emits Connected.
                // It then replays buffered audio and starts the heartbeat.
                connectionId = message.serverConfirmSession.connectionId
                sessionConfirmed = true
                connectionStartTimeMs = System.currentTimeMillis()
                isFallbackMode = false

                // Emit connected state
                controller.onConnectionState?.invoke(AvatarController.ConnectionState.Connected)

                SPLogger.i(TAG, "Connection established, connectionId: $connectionId")
                flushPendingAudioMessages()
                startHeartbeat()
            }

            Message.DataCase.SERVER_RESPONSE_ANIMATION -> {
                // Call raw data callback before parsing
                onRawAnimationData?.invoke(message.toByteArray())

                val response = message.serverResponseAnimation

                // Validate avatarId matches if provided
                if (response.avatarId.isNotEmpty() && response.avatarId != avatarId) {
                    SPLogger.e(TAG, "Ignoring animation data for mismatched avatar - expected: $avatarId, received: ${response.avatarId}")
                    SPLogger.track(
                        LogLevel.ERROR,
                        "animation_avatar_id_mismatch",
                        "expected_avatar_id" to avatarId,
                        "received_avatar_id" to response.avatarId,
                        "conversation_id" to response.reqId
                    )
                    controller.onError?.invoke(AvatarError.AvatarIDUnrecognized)
                    return
                }

                // Each Flame becomes one AnimationFrame. With no keyframes the list is empty, and
                // it is still forwarded, so the controller still receives the end flag.
                val flames = response.animation?.keyframesList.orEmpty().map { flame ->
                    toAnimationFrame(flame)
                }
                controller.onFramesReceived(flames, response.reqId, response.end)
                SPLogger.d(TAG, "Animation received from websocket, conversationId: ${response.reqId}, count: ${flames.size}, end: ${response.end}")
            }

            Message.DataCase.SERVER_ERROR -> {
                val reqId = message.serverError.reqId
                // An empty error message falls back to the text form of the whole error message.
                val errorMessage = message.serverError.message?.ifEmpty { null } ?: message.serverError.toString()
                val errorCode = message.serverError.code
                val durationMs = if (connectionStartTimeMs > 0) {
                    System.currentTimeMillis() - connectionStartTimeMs
                } else 0L

                // Codes 400, 401 and 404 are only tracked here, with no onError. Every code, these
                // included, ends in controller.onServerError with the reqId and the message.
                when (errorCode) {
                    400 -> SPLogger.track(
                        LogLevel.WARNING,
                        "session_token_invalid",
                        "avatar_id" to avatarId,
                        "connection_id" to connectionId,
                        "description" to errorMessage,
                        "session_duration_ms" to durationMs.toString()
                    )
                    401 -> SPLogger.track(
                        LogLevel.WARNING,
                        "session_token_expired",
                        "avatar_id" to avatarId,
                        "connection_id" to connectionId,
                        "description" to errorMessage,
                        "session_duration_ms" to durationMs.toString()
                    )
                    404 -> SPLogger.track(
                        LogLevel.ERROR,
                        "avatar_id_unrecognized",
                        "avatar_id" to avatarId,
                        "connection_id" to connectionId,
                        "description" to errorMessage,
                        "session_duration_ms" to durationMs.toString()
                    )
                    else -> {
                        // An empty connectionId means no session confirmation has arrived yet, so
                        // the error is counted as a configure-session failure.
                        if (connectionId.isEmpty()) {
                            SPLogger.track(
                                LogLevel.ERROR,
                                "configure_session_failed",
                                "conversation_id" to reqId,
                                "connection_id" to connectionId,
                                "description" to errorMessage
                            )
                        } else {
                            SPLogger.track(
                                LogLevel.ERROR,
                                "message_error",
                                "conversation_id" to reqId,
                                "connection_id" to connectionId,
                                "description" to errorMessage
                            )
                        }
                    }
                }
                controller.onServerError(reqId, errorMessage)
            }

            else -> {
                SPLogger.e(TAG, "Unexpected DataCase: ${message.dataCase}")
            }
        }
    }

    /**
     * Shape parameters come from the controller's first frame and are shared by every converted
     * frame. The other fields are copied from the proto's repeated floats at whatever length the
     * server sent.
     */
    private fun toAnimationFrame(proto: Flame): AnimationFrame {
        return AnimationFrame(
            shapeParams = firstFrame.shapeParams,
            expression = proto.expressionList.toFloatArray(),
            rotation = proto.rotationList.toFloatArray(),
            translation = proto.translationList.toFloatArray(),
            neckPose = proto.neckPoseList.toFloatArray(),
            jawPose = proto.jawPoseList.toFloatArray(),
            eyePose = proto.eyePoseList.toFloatArray(),
            eyeLid = proto.eyeLidList.toFloatArray()
        )
    }
}
