/*
 * Runs the client side of a binary protobuf WebSocket session that streams audio chunks to a
 * service and receives animation frames back, and switches to a fallback mode when the link is
 * unavailable. connect() opens an authenticated socket, onOpen sends the session configuration,
 * and the server's confirm message marks the session live, stores connectionId and starts the
 * heartbeat loop. sendAudioMessage wraps audio into client messages, handleMessage routes confirm,
 * animation and error messages to the controller, and closes and failures are turned into tracked
 * events and AvatarError callbacks. The webSocket field is the shared state: callbacks from any
 * other socket are ignored, and clearing it is what marks the link lost for canSend, sending and
 * the heartbeat.
 */
package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.AvatarController.ConnectionState
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.model.driveningress.v2.AudioFormat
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

/**
 * Manages WebSocket connections, message handling, and fallback mode management.
 *
 * Internal implementation of network and fallback mode management.
 */
internal class NetworkLayer(
    private val context: Context,
    private val controller: AvatarController,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Codes 4000–4999 are the range the WebSocket standard leaves to applications; the four values
     * here are the same numbers checkCloseReason matches as literal cases.
     */
    companion object {
        /** Log tag for network events */
        private const val TAG = "Network"
        
        /** Connection timeout in milliseconds (15 seconds) */
        private const val CONNECTION_TIMEOUT_MS = 15000L
        
        /** Heartbeat interval in milliseconds (3 seconds) */
        private const val HEARTBEAT_INTERVAL_MS = 3000L
        
        /** Maximum consecutive heartbeat failures before disconnect */
        private const val HEARTBEAT_MAX_FAILURES = 3
        
        /** WebSocket close code for authentication failure */
        private const val CLOSE_CODE_AUTH_FAILURE: Short = 4010
        
        /** WebSocket close code for insufficient balance */
        private const val CLOSE_CODE_INSUFFICIENT_BALANCE: Short = 4001
        
        /** WebSocket close code for session timeout */
        private const val CLOSE_CODE_SESSION_TIMEOUT: Short = 4002
        
        /** WebSocket close code for concurrent connection limit exceeded */
        private const val CLOSE_CODE_CONCURRENT_LIMIT: Short = 4003
    }
    /** Avatar ID of the controller's avatar */
    private val avatarId: String get() = controller.avatar.id
    
    /** First frame from the controller */
    private val firstFrame: AnimationFrame get() = controller.firstFrame
    
    /** Current active WebSocket connection */
    internal var webSocket: WebSocket? = null
    
    /** Server-assigned connection ID */
    internal var connectionId: String = ""
    
    /** WebSocket connection task for timeout management */
    private var connectionJob: Job? = null
    
    /** Whether the SDK is in fallback mode */
    internal var isFallbackMode: Boolean = false
    
    /** Callback for raw animation data */
    var onRawAnimationData: ((ByteArray) -> Unit)? = null
    
    /** Heartbeat monitoring job */
    private var heartbeatJob: Job? = null
    
    /** Consecutive heartbeat failure count */
    internal var consecutiveHeartbeatFailureCount = 0
    
    /** Whether the server has confirmed the session config */
    internal var sessionConfirmed = false
    
    /** Timestamp when the WebSocket connection was established (for duration tracking) */
    private var connectionStartTimeMs: Long = 0
    
    /** WebSocket close reason from server (for instrumentation) */
    private var closeCode: Int = 0
    /**
     * Paired with closeCode: both are written in onClosed just before checkCloseReason reads them,
     * and connect() resets them to 0 and "" so an earlier session's close is never reported again.
     */
    private var closeReason: String = ""
    
    /** Current connection state */
    val isConnected: Boolean
        get() = webSocket != null
    
    /** Whether data can be sent */
    val canSend: Boolean
        get() = isFallbackMode || isConnected
    
    /**
     * Establishes WebSocket connection to the avatar service.
     * 
     * This method attempts to connect to the service and enters fallback
     * mode if the connection fails or times out.
     */
    fun connect() {
        // In BACKEND driving mode no socket is opened and the method returns before the resets
        // below, so flags such as isFallbackMode keep whatever value an earlier session left.
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.BACKEND) {
            return
        }
        // Per-session state is cleared before the attempt so an old connectionId, close code or
        // start time is not attributed to the new connection; a start time of 0 makes every
        // duration computed below report 0 until the server confirms the session.
        isFallbackMode = false
        sessionConfirmed = false
        closeCode = 0
        closeReason = ""
        connectionId = ""
        connectionStartTimeMs = 0

        // Notify connection state change
        controller.onConnectionState?.invoke(ConnectionState.Connecting)

        // The attempt runs on the IO dispatcher in the caller's scope, so connect() returns at
        // once and every outcome reaches the caller only through onConnectionState and onError.
        connectionJob = coroutineScope.launch(Dispatchers.IO) {
            try {
                // withTimeoutOrNull yields the block's final true when it finishes within 15000 ms
                // and null when the limit is hit, which selects the timeout branch after the
                // block.
                val connected = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
                    // The avatar id goes into the query string, while the session token, device id
                    // and app id travel as request headers that the server can check during the
                    // handshake.
                    val websocketURL = "wss://${AvatarSDK.serverUrl}/v2/driveningress/websocket?id=${avatarId}"
                    val request: Request = Request.Builder().url(
                        url = websocketURL
                    ).header(
                        name = "X-Session-Key",
                        value = AvatarSDK.sessionToken
                    ).header(
                        name = "X-Device-ID",
                        value = getAndroidId(context)
                    ).header(
                        name = "X-App-ID",
                        value = AvatarSDK.appId
                    ).build()

                    // OkHttp's newWebSocket queues the handshake and returns the socket object
                    // right away; storing it here is what lets the listener's guards tell the
                    // current socket from older ones.
                    webSocket = HttpClientProvider.sharedClient.newWebSocket(request, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            // Each callback compares its socket with the current field, so events
                            // from a socket that a later connect() replaced, or that close() or a
                            // failed send already cleared, change no state.
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onOpen from stale websocket")
                                return
                            }
                            SPLogger.i(TAG, "WebSocket opened")
                            // Configuring the session is the first message on a new socket; the
                            // session counts as live only once the server answers with the confirm
                            // message handled in handleMessage.
                            configSession(AvatarSDK.config.audioFormat.sampleRate)
                        }

                        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onMessage from stale websocket")
                                return
                            }
                            try {
                                // Every binary frame must parse as a Message; a frame that fails
                                // to parse is logged and dropped while the connection stays open.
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
                            // Text frames carry nothing this client uses, so they are only logged.
                            SPLogger.i(TAG, "Received a text frame: $text")
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onClosing from stale websocket")
                                return
                            }
                            SPLogger.i(TAG, "WebSocket closing: code=$code, reason=$reason")
                            // Code 1005 means the peer sent no status, and the WebSocket standard
                            // forbids sending 1005 in a close frame, so the reply uses 1000; any
                            // other code is echoed back to complete the closing handshake.
                            webSocket.close(if (code == 1005) 1000 else code, reason)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onClosed from stale websocket")
                                return
                            }
                            SPLogger.i(TAG, "WebSocket closed: code=$code, reason=$reason")
                            
                            // Store close details for instrumentation
                            closeCode = code
                            // The close details must be stored before checkCloseReason runs,
                            // because that method reads the fields, not the callback arguments.
                            closeReason = reason
                            
                            // Clearing the field makes isConnected false and makes
                            // sendAudioMessage return false; Disconnected is reported before
                            // checkCloseReason, so observers see the state change before any
                            // onError from the close code.
                            this@NetworkLayer.webSocket = null
                            stopHeartbeat()
                            
                            // Notify disconnection
                            controller.onConnectionState?.invoke(ConnectionState.Disconnected)
                            
                            // Handle specific close codes for instrumentation
                            checkCloseReason()
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (webSocket != this@NetworkLayer.webSocket) {
                                SPLogger.w(TAG, "Ignoring onFailure from stale websocket")
                                return
                            }
                            // Duration is measured from the server's confirmation; if the session
                            // was confirmed at 10000 ms and fails at 25000 ms this gives 15000,
                            // and a failure before confirmation gives 0.
                            val sessionDuration = if (connectionStartTimeMs > 0) {
                                System.currentTimeMillis() - connectionStartTimeMs
                            } else 0L
                            // The response is null when the failure happened without an HTTP
                            // reply, for example an I/O error; the resulting 0 skips the
                            // status-code branch.
                            val statusCode = response?.code ?: 0
                            
                            SPLogger.e(TAG, "WebSocket failure: ${t.message}, status=$statusCode", t)
                            
                            // Track WebSocket failure
                            SPLogger.track(
                                LogLevel.ERROR,
                                "websocket_closed_abnormally",
                                "description" to t.toString(),
                                "connection_id" to connectionId,
                                "session_duration_ms" to sessionDuration.toString()
                            )
                            
                            this@NetworkLayer.webSocket = null
                            stopHeartbeat()
                            
                            // Use error callback for authentication failures
                            if (statusCode in 400..499) {
                                // Only 400, 401 and 404 map to a tracked event and an onError; any
                                // other 4xx status, such as 403, falls through and is reported
                                // only by the Failed state below.
                                when (statusCode) {
                                    400 -> {
                                        SPLogger.track(
                                            LogLevel.ERROR,
                                            "session_token_invalid",
                                            "connection_id" to connectionId,
                                            "avatar_id" to avatarId,
                                            "description" to t.toString(),
                                            "session_duration_ms" to sessionDuration.toString()
                                        )
                                        controller.onError?.invoke(AvatarError.SessionTokenInvalid)
                                    }
                                    401 -> {
                                        SPLogger.track(
                                            LogLevel.ERROR,
                                            "session_token_expired",
                                            "connection_id" to connectionId,
                                            "avatar_id" to avatarId,
                                            "description" to t.toString(),
                                            "session_duration_ms" to sessionDuration.toString()
                                        )
                                        controller.onError?.invoke(AvatarError.SessionTokenExpired)
                                    }
                                    404 -> {
                                        SPLogger.track(
                                            LogLevel.ERROR,
                                            "avatar_id_unrecognized",
                                            "connection_id" to connectionId,
                                            "avatar_id" to avatarId,
                                            "description" to t.toString(),
                                            "session_duration_ms" to sessionDuration.toString()
                                        )
                                        controller.onError?.invoke(AvatarError.AvatarIDUnrecognized)
                                    }
                                }
                            }
                            
                            // Enter fallback mode on connection failure
                            if (!isFallbackMode) {
                                // Fallback mode is set on every failure, so from here on each
                                // sendAudioMessage call is answered at once through
                                // controller.onServerError until a later confirm message clears
                                // the flag.
                                isFallbackMode = true
                            }
                            
                            // Notify connection failure
                            controller.onConnectionState?.invoke(
                                ConnectionState.Failed(Exception(t.message ?: "WebSocket failure"))
                            )
                        }
                    })

                    true
                }

                // Handle connection timeout
                if (connected == null) {
                    // Timeout path: fallback mode is entered, and any socket created so far is
                    // cancelled and the field cleared, so its later callbacks fail the stale
                    // check.
                    isFallbackMode = true
                    SPLogger.w(TAG, "WebSocket connection timeout (${CONNECTION_TIMEOUT_MS}ms) - entering fallback mode")

                    SPLogger.track(
                        LogLevel.WARNING,
                        "websocket_connection_timeout",
                        "avatar_id" to avatarId,
                        "description" to "Connection timeout after ${CONNECTION_TIMEOUT_MS}ms"
                    )

                    // Cancel WebSocket connection attempt
                    webSocket?.cancel()
                    // After cancel() the field no longer refers to that socket, so the onFailure
                    // that OkHttp reports for the cancelled socket is ignored instead of reporting
                    // a second Failed state.
                    webSocket = null

                    // Notify connection failed due to timeout
                    controller.onConnectionState?.invoke(
                        ConnectionState.Failed(Exception("Connection timeout"))
                    )
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation
                throw e
            } catch (e: Exception) {
                // Enter fallback mode on WebSocket creation error
                if (!isFallbackMode) {
                    // Reached for exceptions other than cancellation, for example a malformed URL
                    // rejected by Request.Builder; cancellation is rethrown above so cancelling
                    // connectionJob still ends the coroutine.
                    isFallbackMode = true
                }

                controller.onConnectionState?.invoke(
                    ConnectionState.Failed(e)
                )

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
     * Closes the WebSocket connection.
     */
    fun close() {
        // Reset fallback mode when closing the session
        isFallbackMode = false

        // Stop heartbeat
        stopHeartbeat()

        // Code 1000 marks a normal client close; clearing the field straight after means this
        // socket's own onClosing and onClosed fail the stale check, so checkCloseReason does not
        // run for client-initiated closes and Disconnected is reported here instead.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null

        // Notify disconnection
        controller.onConnectionState?.invoke(ConnectionState.Disconnected)
    }
    
    /**
     * Sends audio data to the service via WebSocket.
     * 
     * @param audioData Raw audio data to be processed
     * @param conversationId Unique identifier for the conversation
     * @param end Whether this is the final audio chunk
     * @return True if successfully sent, false otherwise
     */
    fun sendAudioMessage(audioData: ByteArray, conversationId: String?, end: Boolean): Boolean {
        // Check if in fallback mode first
        if (isFallbackMode) {
            // In fallback mode every chunk is refused without touching the socket, and the
            // controller is told through onServerError with the conversation id so it can take its
            // own fallback path.
            SPLogger.w(TAG, "Fallback mode: skipping WebSocket send, triggering fallback")
            controller.onServerError(conversationId)
            return false
        }

        // With no socket and no fallback mode the chunk is dropped with false and no callback.
        val ws = webSocket ?: return false

        // A null conversation id is sent as an empty request id; ByteString.copyFrom copies the
        // array, so the caller may reuse its buffer after this call.
        val clientAudioInputData = ClientAudioInput.newBuilder()
            .setAudio(ByteString.copyFrom(audioData))
            .setReqId(conversationId ?: "")
            .setEnd(end)
            .build()

        val message = Message.newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_AUDIO_INPUT)
            .setClientAudioInput(clientAudioInputData)
            .build()

        SPLogger.i(TAG, "send audio data, conversationId: ${clientAudioInputData.reqId}")

        return try {
            // OkHttp's send returns false when the socket is closing or its outgoing buffer is
            // full; turning that into an exception sends both failure kinds through the same catch
            // block.
            if (!ws.send(okio.ByteString.of(*message.toByteArray()))) {
                throw IllegalStateException("WebSocket send was not accepted")
            }
            true
        } catch (e: Exception) {
            SPLogger.track(
                LogLevel.ERROR,
                "send_audio_failed",
                "conversation_id" to (conversationId ?: ""),
                "connection_id" to connectionId,
                "description" to e.toString()
            )
            // The field is cleared without closing the socket, so canSend reports false (unless
            // fallback is on), later callbacks from that socket are ignored by the stale check,
            // and the running heartbeat loop starts counting failures.
            webSocket = null
            controller.onServerError(conversationId)
            false
        }
    }
    
    // MARK: - Heartbeat

    /**
     * Starts heartbeat monitoring for WebSocket connection health
     */
    private fun startHeartbeat() {
        // Stopping first guarantees that only one heartbeat loop runs, even when a second confirm
        // message arrives.
        stopHeartbeat()
        
        heartbeatJob = coroutineScope.launch(Dispatchers.IO) {
            // Every 3000 ms the loop checks only whether the webSocket field is set and sends
            // nothing; it exits only through the break below or when stopHeartbeat cancels the
            // job.
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                
                val currentWs = this@NetworkLayer.webSocket
                if (currentWs != null) {
                    // Connection is alive, reset failure count
                    consecutiveHeartbeatFailureCount = 0
                } else {
                    // Connection is dead
                    consecutiveHeartbeatFailureCount++
                    SPLogger.w(TAG, "Heartbeat failed (count: $consecutiveHeartbeatFailureCount)")
                    
                    // With the field cleared just after a tick, the count reaches 1, 2 and 3 on
                    // the next three ticks, so close() runs about 9000 ms after the loss; one
                    // non-null reading in between resets the count to 0.
                    if (consecutiveHeartbeatFailureCount >= HEARTBEAT_MAX_FAILURES) {
                        SPLogger.track(
                            LogLevel.WARNING,
                            "heartbeat_failed",
                            "connection_id" to connectionId,
                            "description" to "Heartbeat failed $consecutiveHeartbeatFailureCount consecutive times"
                        )
                        // close() calls stopHeartbeat, which cancels this very job, and break
                        // leaves the loop directly so no further tick runs.
                        consecutiveHeartbeatFailureCount = 0  // Reset before close
                        SPLogger.w(TAG, "Heartbeat failed $HEARTBEAT_MAX_FAILURES times, disconnecting")
                        close()
                        break
                    }
                }
            }
        }
    }
    
    /**
     * Stops the heartbeat monitoring task
     */
    private fun stopHeartbeat() {
        // Cancelling also resets the failure count, so a new loop started by a later confirm
        // begins counting from 0.
        heartbeatJob?.cancel()
        heartbeatJob = null
        consecutiveHeartbeatFailureCount = 0
    }
    
    // MARK: - Close Reason Handling
    
    /**
     * Checks the WebSocket close code and reason to determine the disconnection cause.
     */
    private fun checkCloseReason() {
        // Reads the values stored by onClosed; it is called only from there, so the code is always
        // one received from the server's close handshake.
        val code = closeCode
        val reason = closeReason
        
        SPLogger.i(TAG, "WebSocket closed with code: $code, reason: $reason")
        
        // Calculate session duration
        val sessionDuration = if (connectionStartTimeMs > 0) {
            System.currentTimeMillis() - connectionStartTimeMs
        } else 0L
        
        // Classify close reason
        when (code) {
            // 1012 is the standard code for a service restart; it is only tracked, with no error
            // callback.
            1012 -> {
                SPLogger.track(
                    LogLevel.WARNING,
                    "service_restarted",
                    "connection_id" to connectionId,
                    "description" to "Server closed connection with code 1012 (service restart)",
                    "session_duration_ms" to sessionDuration.toString()
                )
                // No callback for service restart
            }
            1000 -> {
                // Normal close - no action needed
            }
            // The 4xxx cases each track an event with the close reason and raise a matching
            // AvatarError; for example code 4001 with reason "low" raises InsufficientBalance and
            // tracks "Insufficient balance (code 4001): low".
            4010 -> {
                // Authentication failure
                SPLogger.track(
                    LogLevel.WARNING,
                    "session_token_invalid",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Authentication failure (code $code): $reason",
                    "session_duration_ms" to sessionDuration.toString()
                )
                controller.onError?.invoke(AvatarError.SessionTokenInvalid)
            }
            4001 -> {
                // Insufficient balance
                SPLogger.track(
                    LogLevel.WARNING,
                    "insufficient_balance",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Insufficient balance (code $code): $reason",
                    "session_duration_ms" to sessionDuration.toString()
                )
                controller.onError?.invoke(AvatarError.InsufficientBalance)
            }
            4002 -> {
                // Session timeout
                SPLogger.track(
                    LogLevel.WARNING,
                    "session_timeout",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Session timeout (code $code): $reason",
                    "session_duration_ms" to sessionDuration.toString()
                )
                controller.onError?.invoke(AvatarError.SessionTimeout)
            }
            4003 -> {
                // Concurrent connection limit exceeded
                SPLogger.track(
                    LogLevel.WARNING,
                    "concurrent_limit_exceeded",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "description" to "Concurrent connection limit exceeded (code $code): $reason",
                    "session_duration_ms" to sessionDuration.toString()
                )
                controller.onError?.invoke(AvatarError.ConcurrentLimitExceeded)
            }
            else -> {
                // Other abnormal closes
                SPLogger.track(
                    LogLevel.WARNING,
                    "websocket_closed_unexpected",
                    "connection_id" to connectionId,
                    "avatar_id" to avatarId,
                    "close_code" to code.toString(),
                    "close_reason" to reason,
                    "session_duration_ms" to sessionDuration.toString()
                )
                // Any code not listed above, such as 1001, raises ServerError carrying the numeric
                // code, so callers can still tell the closes apart.
                controller.onError?.invoke(AvatarError.ServerError("WebSocket closed unexpectedly (code $code): $reason", code))
            }
        }
    }
    
    // region Message Handling

    private fun configSession(sampleRate: Int) {
        SPLogger.i(TAG, "Config session with sample rate $sampleRate")

        // Without a current socket the configuration is silently skipped, and no confirm message
        // will follow.
        val ws = webSocket ?: return

        // The sample rate comes from the SDK's audio format, while the sample encoding is fixed to
        // signed 16-bit little-endian PCM whatever that format says.
        val config = ClientConfigureSession.newBuilder()
            .setSampleRate(sampleRate)
            .setBitrate(0)
            .setAudioFormat(AudioFormat.AUDIO_FORMAT_PCM_S16LE)
            .build()

        val message = Message.newBuilder()
            .setType(MessageType.MESSAGE_CLIENT_CONFIGURE_SESSION)
            .setClientConfigureSession(config)
            .build()

        try {
            // The boolean from send is not checked and exceptions are only logged, so a lost
            // configure message shows up only as a missing confirm.
            ws.send(okio.ByteString.of(*message.toByteArray()))
        } catch (e: Exception) {
            SPLogger.e(TAG, "Exception while configuring session", e)
        }
    }
    
    /**
     * Dispatches on the oneof case of each parsed server message; it runs on OkHttp's listener
     * thread, and every controller callback below is invoked from that thread.
     */
    internal fun handleMessage(message: Message) {
        when (message.dataCase) {
            Message.DataCase.SERVER_CONFIRM_SESSION -> {
                // The confirm message is the point where the session becomes usable: it supplies
                // the connectionId used in all later tracking events.
                connectionId = message.serverConfirmSession.connectionId
                sessionConfirmed = true
                // Durations in onFailure, checkCloseReason and server errors count from this
                // moment, not from the socket opening.
                connectionStartTimeMs = System.currentTimeMillis()
                
                // Exit fallback mode on successful connection
                isFallbackMode = false
                
                // Connected is reported only after confirmation, and confirmation also clears
                // fallback mode, so a session that recovers stops routing audio to the fallback
                // path.
                controller.onConnectionState?.invoke(ConnectionState.Connected)
                SPLogger.i(TAG, "Connection established, connectionId: $connectionId")
                
                // Start heartbeat monitoring
                startHeartbeat()
            }

            Message.DataCase.SERVER_RESPONSE_ANIMATION -> {
                // Forward raw response bytes
                onRawAnimationData?.invoke(message.toByteArray())

                val responseAnimationData = message.serverResponseAnimation

                // Validate avatar ID to prevent processing animation for incorrect avatars
                val receivedAvatarId = responseAnimationData.avatarId
                // An empty avatar id in the response is accepted; only a non-empty id that differs
                // from the controller's avatar drops the whole message and raises
                // AvatarIDUnrecognized.
                if (receivedAvatarId.isNotEmpty() && receivedAvatarId != avatarId) {
                    SPLogger.e(TAG, "Ignoring animation data for mismatched avatar - expected: $avatarId, received: $receivedAvatarId")
                    
                    SPLogger.track(
                        LogLevel.ERROR,
                        "animation_avatar_id_mismatch",
                        "expected_avatar_id" to avatarId,
                        "received_avatar_id" to receivedAvatarId,
                        "conversation_id" to responseAnimationData.reqId
                    )
                    
                    controller.onError?.invoke(AvatarError.AvatarIDUnrecognized)
                    return
                }

                // Convert Flame proto to AnimationFrame for avatar controller
                val frames = responseAnimationData.animation.keyframesList.map { flame ->
                    flame.toAnimationFrame()
                }

                // Frames are handed over in server order together with the request id and the end
                // flag, which marks the last batch for that conversation.
                controller.onFramesReceived(frames, responseAnimationData.reqId, responseAnimationData.end)

                SPLogger.d(TAG, "Animation received from websocket, conversationId: ${responseAnimationData.reqId}, count: ${frames.size}, end: ${responseAnimationData.end}")
            }

            Message.DataCase.SERVER_ERROR -> {
                val conversationId = message.serverError.reqId
                // When the server error carries no text, the whole error message rendered as a
                // string becomes the description passed to tracking and to onServerError.
                val messageDescription = if (message.serverError.message.isEmpty()) {
                    message.serverError.toString()
                } else {
                    message.serverError.message
                }

                // Calculate session duration if connection was established
                val sessionDuration = if (connectionStartTimeMs > 0) {
                    System.currentTimeMillis() - connectionStartTimeMs
                } else 0L

                // Track authentication errors (codes 400, 401, 404)
                when (message.serverError.code) {
                    // Codes 400, 401 and 404 here are only tracked; unlike the handshake failures
                    // in onFailure they raise no onError, and every branch ends in the same
                    // onServerError call.
                    400 -> {
                        // Session token invalid
                        SPLogger.track(
                            LogLevel.WARNING,
                            "session_token_invalid",
                            "avatar_id" to avatarId,
                            "connection_id" to connectionId,
                            "description" to messageDescription,
                            "session_duration_ms" to sessionDuration.toString()
                        )
                    }
                    401 -> {
                        // Session token expired
                        SPLogger.track(
                            LogLevel.WARNING,
                            "session_token_expired",
                            "avatar_id" to avatarId,
                            "connection_id" to connectionId,
                            "description" to messageDescription,
                            "session_duration_ms" to sessionDuration.toString()
                        )
                    }
                    404 -> {
                        // Avatar ID not found
                        SPLogger.track(
                            LogLevel.ERROR,
                            "avatar_id_unrecognized",
                            "avatar_id" to avatarId,
                            "connection_id" to connectionId,
                            "description" to messageDescription,
                            "session_duration_ms" to sessionDuration.toString()
                        )
                    }
                    else -> {
                        // For other error codes, determine error type based on connection state
                        if (connectionId.isEmpty()) {
                            // An empty connectionId means no confirm has arrived yet, so an
                            // unclassified error is tracked as a failed session configuration
                            // rather than a message error.
                            SPLogger.track(
                                LogLevel.ERROR,
                                "configure_session_failed",
                                "conversation_id" to conversationId,
                                "connection_id" to connectionId,
                                "description" to messageDescription
                            )
                        } else {
                            SPLogger.track(
                                LogLevel.ERROR,
                                "message_error",
                                "conversation_id" to conversationId,
                                "connection_id" to connectionId,
                                "description" to messageDescription
                            )
                        }
                    }
                }

                // The controller receives each server error with its conversation id, so it can
                // end or redirect that conversation.
                controller.onServerError(conversationId, messageDescription)
            }

            else -> {
                // Any other case, including a message with no data set, is logged and otherwise
                // ignored.
                SPLogger.e(TAG, "Unexpected DataCase: ${message.dataCase}")
            }
        }
    }

    /**
     * Shape parameters come from the controller's first frame for every converted frame, while
     * each pose and expression array is copied element by element from the matching repeated
     * field; an empty field gives an empty array.
     */
    private fun Flame.toAnimationFrame(): AnimationFrame {
        return AnimationFrame(
            shapeParams = firstFrame.shapeParams,
            expression = this.expressionList.toFloatArray(),
            rotation = this.rotationList.toFloatArray(),
            translation = this.translationList.toFloatArray(),
            neckPose = this.neckPoseList.toFloatArray(),
            jawPose = this.jawPoseList.toFloatArray(),
            eyePose = this.eyePoseList.toFloatArray(),
            eyeLid = this.eyeLidList.toFloatArray()
        )
    }

    // endregion
}
