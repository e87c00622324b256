package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.performance.FrameRateMonitor
import ai.vallavex.avatarkit.player.AnimationPlayer
import ai.vallavex.avatarkit.player.AvatarAnimation
import ai.vallavex.avatarkit.utils.uuid

import android.content.Context
import android.media.AudioTrack

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The main controller for managing an avatar's lifecycle, network communication, and animation playback.
 */
class AvatarController(
    val context: Context,
    val avatar: Avatar,
    private val coroutineScope: CoroutineScope,
    internal val audioTrackProvider: (() -> AudioTrack)? = null
) {

    // --- Constants ---

    companion object {
        private const val TAG = "Controller"
    }

    private val avatarCore: AvatarCore = AvatarSDK.avatarCore
    private val characterHandler = avatarCore.loadCharacter(avatar.id, avatar.characterData)

    // Idle animation handle; released together with the character in cleanup().
    private val animationHandler = avatarCore.loadAnimation("idle_${System.nanoTime()}", avatar.idleAnimationData)

    private val idleAnimation: AvatarAnimation =
        avatar.createIdleAnimation(avatarCore, animationHandler)

    /**
     * IDLE is inserted first. An IDLE entry in animationDataMap would replace it.
     */
    private val animationMap: Map<AnimationType, AvatarAnimation> = mutableMapOf<AnimationType, AvatarAnimation>().apply {
        put(AnimationType.IDLE, idleAnimation)
        avatar.animationDataMap.forEach { (animationType, animationData) ->
            val handler = avatarCore.loadAnimation("${animationType.name.lowercase()}_${System.nanoTime()}", animationData)
            put(animationType, Avatar.AvatarCoreBackedAnimation(avatarCore, handler, animationType.name))
        }
    }

    private var networkLayer: NetworkLayer? = null
    var onRawAnimationData: ((ByteArray) -> Unit)? = null
        set(value) {
            field = value
            networkLayer?.onRawAnimationData = value
        }
    private val animationPlayer =
        AnimationPlayer(context, avatar, coroutineScope, animationMap, characterHandler, avatarCore, audioTrackProvider)
    /**
     * Supplies the fixed shape parameters for frames built from host keyframes.
     */
    internal val firstFrame: AnimationFrame = idleAnimation.getFrameAt(0)

    private var conversationId: String? = null
    private var activeTraceJob: Job? = null

    private val frameRateMonitor = FrameRateMonitor()
    private var avatarView: AvatarView? = null
    private val isCleanedUp = AtomicBoolean(false) // first-caller-wins guard for idempotent cleanup

    /// Callback invoked when the connection state changes.
    var onConnectionState: ((ConnectionState) -> Unit)? = null

    /// Callback invoked when the conversation state changes.
    var onConversationState: ((AnimationPlayer.ConversationState) -> Unit)? = null
        set(value) {
            field = value
            updateAvatarStateCallback()
        }

    /// Callback invoked when the animation type changes.
    var onAnimationState: ((AnimationType) -> Unit)? = null

    /// Callback invoked when an error occurs.
    var onError: ((AvatarError) -> Unit)? = null

    /// Frame starvation handling mode (default: AUDIO_INDEPENDENT)
    var frameStarvationMode: FrameStarvationMode = FrameStarvationMode.AUDIO_INDEPENDENT
        set(value) {
            field = value
            animationPlayer.frameStarvationMode = value
        }

    /// Playback stall callback (triggered when entering/exiting stalled state)
    var onPlaybackStall: ((Boolean) -> Unit)? = null
        set(value) {
            field = value
            animationPlayer.onPlaybackStall = value
        }

    /// Whether frame rate monitoring is enabled; also toggles GPU timing on the attached view.
    var frameRateMonitorEnabled: Boolean
        get() = frameRateMonitor.enabled
        set(value) {
            frameRateMonitor.enabled = value
            avatarView?.setGpuTimingEnabled(value)
        }

    /// Callback for frame rate information
    var onFrameRateInfo: ((FrameRateMonitor.FrameRateInfo) -> Unit)? = null
        set(value) {
            field = value
            frameRateMonitor.onFrameRateInfo = value
        }

    /// Whether the current conversation qualifies for playback stats reporting
    private var shouldReportPlaybackStats = false

    // Tracks whether the hosting activity is paused; gates playback stats and the active trace job.
    internal var activityPaused: Boolean = false
        set(value) {
            field = value
            if (value) {
                // Stats collected while paused would be misleading
                shouldReportPlaybackStats = false
                activeTraceJob?.cancel()
                setActiveTraceJob(null)
            } else {
                // Restart the periodic active trace (no-op if it is already running)
                startActiveTraceJob()
            }
        }

    val hasMonoAnimation: Boolean
        get() = animationMap.containsKey(AnimationType.MONO) // true when a MONO animation is loaded

    /**
     * The previous job is always cancelled first, so at most one trace job runs.
     */
    private fun setActiveTraceJob(value: Job?) {
        activeTraceJob?.cancel()
        activeTraceJob = value
    }

    var volume: Float
        get() = animationPlayer.volume
        set(value) {
            animationPlayer.volume = value
        }

    init {
        animationPlayer.onFrame = { info ->
            frameRateMonitor.newFrame(info, avatarView?.presentationFps ?: 0f)
        }
        // Installed here so state changes are handled even if onConversationState is never
        // assigned. The setter reinstalls it, replacing the previous callback.
        updateAvatarStateCallback()
        animationPlayer.onAnimationState = { type ->
            onAnimationState?.invoke(type)
        }
        // The network layer is created only in DIRECT mode. In every other mode it stays null, and
        // calls through it are skipped.
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
            networkLayer = NetworkLayer(context, this, coroutineScope).also {
                // This copies any callback assigned before construction finished. The setter
                // forwards later assignments.
                it.onRawAnimationData = onRawAnimationData
            }
        }
    }

    private fun updateAvatarStateCallback() {
        animationPlayer.setOnAvatarState { newState, isFallback ->
            when (newState) {
                AnimationPlayer.ConversationState.Playing -> {
                    frameRateMonitor.resetPlaybackStats()
                    // Stats restart on every entry to Playing. Fallback playback is never
                    // reported.
                    shouldReportPlaybackStats = !isFallback
                }
                AnimationPlayer.ConversationState.Paused -> {
                    // Paused playback is not reported
                    shouldReportPlaybackStats = false
                }
                AnimationPlayer.ConversationState.Idle -> {
                    // Conversation ended
                    val endedConvId = this.conversationId
                    this.conversationId = null

                    // Report and drain starvation events collected during the conversation
                    val events = animationPlayer.consumeFrameStarvationEvents()
                    if (events.isNotEmpty()) {
                        // req_end is added if any starvation happened after the input had ended.
                        val reqEnd = events.any { it.reqEnd }
                        val props = mutableListOf(
                            "avatar_id" to avatar.id,
                            "conversation_id" to (endedConvId ?: ""),
                            "starvation_count" to events.size.toString(),
                            "starvation_times" to "[${events.joinToString(", ") { "%.3f".format(it.audioTime) }}]"
                        )
                        if (reqEnd) props.add("req_end" to "true")
                        SPLogger.track(LogLevel.WARNING, "frame_starvation", *props.toTypedArray())
                    }

                    // Playback stats report
                    if (shouldReportPlaybackStats) {
                        val stats = frameRateMonitor.getPlaybackStats()
                        // Stats are reported only for playback of at least 2000 ms with at least
                        // one frame. Only about 30% of such conversations are sampled, unless
                        // sampling is bypassed.
                        if (stats.durationMs >= 2000 && stats.frameCount > 0 && (AvatarSDK.bypassTelemetrySampling || Math.random() < 0.30)) {
                            val props = mutableListOf(
                                "avg_fps" to "%.1f".format(stats.avgFps),
                                "frame_count" to stats.frameCount.toString(),
                                "duration_ms" to stats.durationMs.toString(),
                                "jank_ratio" to "%.2f".format(stats.jankRatio),
                                "fps_cv" to "%.3f".format(stats.fpsCv)
                            )
                            AvatarSDK.getCachedDeviceScore()?.let { scores ->
                                props.add("cpu_score" to scores.cpuScore.toString())
                                props.add("gpu_score" to scores.gpuScore.toString())
                            }
                            SPLogger.track(LogLevel.ALL, "avatar_playback_fps", *props.toTypedArray())
                        }
                    }

                    // Reset flag after use
                    shouldReportPlaybackStats = false
                }
                else -> {}
            }
            // The user callback runs after the internal bookkeeping, for every state, including
            // ones not handled above.
            onConversationState?.invoke(newState)
        }
    }

    internal fun setup(surfaceView: AvatarView) {
        this.avatarView = surfaceView
        // The enable setter reaches only an attached view, so a newly attached view takes the
        // current setting here.
        surfaceView.setGpuTimingEnabled(frameRateMonitor.enabled)
        animationPlayer.setup(surfaceView)
        animationPlayer.onError = { error ->
            onError?.invoke(error)
        }
        // The player starts before the trace job, after the view and error forwarding are in
        // place.
        animationPlayer.start()
        startActiveTraceJob()
    }

    /// Delivers animation frames received for a conversation
    internal fun onFramesReceived(flames: List<AnimationFrame>, conversationId: String?, isEnd: Boolean = false) {
        // Callbacks that arrive after cleanup are dropped so they never reach the released player.
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Dropping late flame callback after cleanup, conversationId: $conversationId")
            return
        }
        animationPlayer.framesReceived(flames, conversationId, isEnd)
    }

    /// Handles a server error - triggers fallback mode
    internal fun onServerError(conversationId: String?, errorMessage: String? = null) {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Dropping late server error callback after cleanup, conversationId: $conversationId")
            return
        }
        SPLogger.w(TAG, "Server error for conversation: $conversationId, triggering fallback mode")
        // Only notify user if error message is provided
        errorMessage?.let {
            onError?.invoke(AvatarError.ServerError(it))
        }
        // Errors for an older or unknown conversation only notify. They do not switch the current
        // one to fallback.
        if (conversationId != null && conversationId == this.conversationId) {
            // The connection id is empty when there is no network layer.
            animationPlayer.enableFallbackMode(conversationId, "connection_failed", networkLayer?.getConnectionId() ?: "")
        }
    }

    /// Pauses the render loop
    internal fun pauseRenderLoop() {
        // Paused rendering would distort frame stats, so the current conversation is no longer
        // reported.
        shouldReportPlaybackStats = false
        animationPlayer.pauseRenderLoop()
    }

    /// Resumes the render loop
    internal fun resumeRenderLoop() {
        animationPlayer.resumeRenderLoop()
    }

    /// Renders a specific idle frame
    fun renderIdleFrameAt(frameIndex: Int) {
        animationPlayer.renderIdleFrameAt(frameIndex)
    }

    /// Renders a specific frame for benchmark
    fun renderFrameForBenchmark(frame: AnimationFrame) {
        animationPlayer.renderFrameForBenchmark(frame)
    }

    /// Renders a specific idle animation frame by index for benchmark
    fun renderIdleFrameForBenchmark(frameIndex: Int) {
        animationPlayer.renderIdleFrameForBenchmark(frameIndex)
    }

    /// Enables pure rendering mode
    internal var isPureRenderingMode: Boolean
        get() = animationPlayer.isPureRenderingMode
        set(value) {
            animationPlayer.isPureRenderingMode = value
        }

    /// Renders a frame for RTC
    internal fun renderFrameForRTC(frame: AnimationFrame) {
        animationPlayer.renderFrameForRTC(frame)
    }

    /// Returns the current flame frame
    internal fun getCurrentFrame(): AnimationFrame {
        return animationPlayer.getCurrentFrame()
    }

    /// Returns the idle animation start frame
    internal fun getIdleStartFrame(): AnimationFrame {
        return animationPlayer.getIdleStartFrame()
    }

    /// Resets the idle animation loop to restart from the beginning
    internal fun resetIdleLoop() {
        animationPlayer.resetIdleLoop()
    }

    /// Starts the avatar runtime by connecting to the server.
    fun start() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring start() after cleanup")
            return
        }
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "start() should only be called in SDK driving service mode")
            return
        }
        networkLayer?.connect()
    }

    /// Closes the connection and resets conversation state.
    /// Use cleanup() to fully release resources if needed.
    /// Call start() to re-establish connection.
    fun close() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring close() after cleanup")
            return
        }
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "close() should only be called in SDK driving service mode")
            return
        }
        // Interrupt ongoing conversation to clear frames and return to IDLE state
        animationPlayer.interruptConversation()
        conversationId = null
        networkLayer?.close()
    }

    /// The total number of points in the character model.
    val pointCount: Int
        get() = avatarCore.nativeGetPointCount(characterHandler)

    /// Current audio playback time in seconds.
    val audioTime: Double
        get() = animationPlayer.audioTime

    /// Resets first frame state - call this when AvatarController is reused.
    internal fun resetFirstFrameState() {
        animationPlayer.resetFirstFrameState()
    }

    /// Performs full cleanup of all resources.
    /// Call this to release all JNI resources, timers, and internal state.
    /// After cleanup, the controller should not be used again.
    /// Idempotent: a second or concurrent call returns immediately, so the
    /// native character cannot be released twice.
    internal fun cleanup() {
        // Only the first caller flips the flag and continues. Every later or concurrent call
        // returns here, so the native release below runs at most once.
        if (!isCleanedUp.compareAndSet(false, true)) return

        avatarView = null
        setActiveTraceJob(null)
        animationPlayer.interruptConversation()
        conversationId = null
        networkLayer?.close()
        networkLayer = null
        animationPlayer.cleanup()
        // This blocks the calling thread until the player's computation has stopped. The character
        // and idle animation are released only after that, so no computation still uses their
        // handles.
        runBlocking { animationPlayer.awaitComputationShutdown() }

        // Release the character and idle animation from the shared AvatarCore instance.
        try {
            // A failure here is logged and swallowed so cleanup() never throws. The flag is
            // already set, so the release is not retried.
            avatarCore.nativeReleaseCharacter(avatarCore.handle, characterHandler, animationHandler)
        } catch (e: Throwable) {
            SPLogger.w(TAG, "nativeReleaseCharacter failed during cleanup: ${e.message}")
        }
    }

    /// Interrupts the current conversation.
    fun interrupt() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring interrupt() after cleanup")
            return
        }
        animationPlayer.interruptConversation()
        SPLogger.i(TAG, "Interrupt conversation: $conversationId")
        conversationId = null
    }

    /// Pauses audio and animation playback.
    fun pause() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring pause() after cleanup")
            return
        }
        // Pause applies only from Playing. resume() below applies only from Paused and returns
        // silently otherwise.
        if (animationPlayer.getCurrentState() != AnimationPlayer.ConversationState.Playing) {
            SPLogger.w(TAG, "Pause ignored: not in Playing state (current=${animationPlayer.getCurrentState()})")
            return
        }
        SPLogger.i(TAG, "Pause playback")
        animationPlayer.pausePlayback()
    }

    /// Resumes audio and animation playback from where it was paused.
    fun resume() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring resume() after cleanup")
            return
        }
        if (animationPlayer.getCurrentState() != AnimationPlayer.ConversationState.Paused) return
        SPLogger.i(TAG, "Resume playback")
        animationPlayer.resumePlayback()
    }

    /// Sends audio data and returns immediately. Creates new conversation only if needed.
    ///
    /// - Note: This is for SDK driving service mode only.
    suspend fun send(audioData: ByteArray, end: Boolean = false): String? {
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "send() should only be called in SDK driving service mode")
            // In the wrong mode this returns an empty id, not null.
            return ""
        }
        return sendInternal(audioData, end, null)
    }

    /// Sends audio data to drive the avatar.
    ///
    /// Creates new conversation only if needed.
    /// - Note: This is for HOST driving service mode only.
    suspend fun yieldAudioData(audioData: ByteArray, end: Boolean = false, audioFormat: AudioFormat? = null): String? {
        // Only BACKEND mode may push audio through this path.
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.BACKEND) {
            SPLogger.w(TAG, "yieldAudioData() should only be called in HOST driving service mode")
            return ""
        }
        return sendInternal(audioData, end, audioFormat)
    }

    /// Provides animation data directly (for HOST driving scenarios).
    ///
    /// - Parameters:
    ///   - animations: An array of serialized `Message` objects (protobuf format).
    ///   - conversationId: The ID of the conversation these animations belong to.
    /// - Returns: `true` once the conversation has ended; `false` otherwise.
    /// - Note: This is for HOST driving service mode only.
    fun yieldFramesData(animations: List<ByteArray>, conversationId: String): Boolean {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Dropping host-mode animation after cleanup, conversationId: $conversationId")
            return false
        }
        // Any mode other than DIRECT is accepted here.
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "yieldFramesData() should only be called in HOST driving service mode")
            return false
        }
        // Frames are accepted only for the conversation started by the last audio send. With no
        // active conversation or another id, they are dropped and false is returned.
        if (this.conversationId.isNullOrEmpty() || conversationId != this.conversationId) {
            SPLogger.w(TAG, "Ignoring mismatched animation - expected: ${this.conversationId}, received: $conversationId")
            SPLogger.track(
                LogLevel.WARNING, "keyframes_conversation_id_mismatch",
                "avatar_id" to avatar.id,
                "expected_conversation_id" to (this.conversationId ?: ""),
                "received_conversation_id" to conversationId
            )
            return false
        }

        // Empty animations check - trigger fallback mode immediately
        if (animations.isEmpty()) {
            SPLogger.w(TAG, "Empty animations received, triggering fallback mode, conversationId: $conversationId")
            SPLogger.track(
                LogLevel.WARNING, "animation_empty_keyframes",
                "avatar_id" to avatar.id,
                "conversation_id" to conversationId
            )
            animationPlayer.enableFallbackMode(conversationId, "empty_animation", networkLayer?.getConnectionId() ?: "")
            return false
        }

        // Decode, keep only animation responses, and drop data meant for another avatar
        var parseFailed = false
        // Unparseable entries are dropped and tracked by parseAnimation. Messages that are not
        // animation responses are skipped.
        val validMessages = animations
            .mapNotNull { data ->
                val message = parseAnimation(data)
                if (message == null) parseFailed = true
                message
            }
            .filter { it.dataCase == Message.DataCase.SERVER_RESPONSE_ANIMATION }
            .filter { animation ->
                val receivedAvatarId = animation.serverResponseAnimation.avatarId
                // An empty avatar id is accepted. Only a non-empty id that differs from this
                // avatar is rejected.
                if (receivedAvatarId.isNotEmpty() && receivedAvatarId != avatar.id) {
                    SPLogger.e(TAG, "Ignoring animation data for mismatched avatar - expected: ${avatar.id}, received: $receivedAvatarId")
                    SPLogger.track(
                        LogLevel.ERROR, "animation_avatar_id_mismatch",
                        "expected_avatar_id" to avatar.id,
                        "received_avatar_id" to receivedAvatarId,
                        "conversation_id" to conversationId
                    )
                    onError?.invoke(AvatarError.AvatarIDUnrecognized)
                    false
                } else true
            }
        val flameFrames = validMessages.flatMap { it.serverResponseAnimation.animation.keyframesList }
            .map { it.toAnimationFrame(firstFrame) }
        // One end flag in any accepted message marks the whole batch as the end.
        val isEnd = validMessages.any { it.serverResponseAnimation.end }

        // This covers batches whose every entry failed to parse or was filtered out.
        if (flameFrames.isEmpty()) {
            SPLogger.w(TAG, "No valid animation frames after decode/filter, triggering fallback mode, conversationId: $conversationId")
            animationPlayer.enableFallbackMode(conversationId, "empty_animation", networkLayer?.getConnectionId() ?: "")
            return false
        }

        SPLogger.i(TAG, "Animation received, conversationId: $conversationId, count: ${flameFrames.size}, end: $isEnd")
        animationPlayer.framesReceived(flameFrames, conversationId, isEnd)
        // The caller learns whether this batch closed the conversation.
        return isEnd
    }

    @Deprecated("Use yieldAudioData instead", ReplaceWith("yieldAudioData(audioData, end, audioFormat)"))
    suspend fun yield(audioData: ByteArray, end: Boolean = false, audioFormat: AudioFormat? = null): String? {
        return yieldAudioData(audioData, end, audioFormat)
    }

    @Deprecated("Use yieldFramesData instead", ReplaceWith("yieldFramesData(animations, conversationId)"))
    fun yield(animations: List<ByteArray>, conversationId: String): Boolean {
        return yieldFramesData(animations, conversationId)
    }

    // --- Private Methods ---

    private suspend fun sendInternal(audioData: ByteArray, end: Boolean, audioFormat: AudioFormat?): String {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring audio send after cleanup")
            return ""
        }
        // A conversation whose input already ended but is still playing is interrupted
        // so the new audio starts a fresh conversation.
        val currentState = animationPlayer.getCurrentState()
        val isActiveState = currentState == AnimationPlayer.ConversationState.Playing ||
                currentState == AnimationPlayer.ConversationState.Paused
        // If input has already ended (reqEnd) but the conversation is still Playing or Paused, new
        // audio must not join it. The old conversation is interrupted, and the id is cleared so a
        // fresh one is created below.
        if (animationPlayer.reqEnd && isActiveState && conversationId != null) {
            animationPlayer.interruptConversation()
            conversationId = null
        }

        if (conversationId == null) {
            val newConversationId = uuid()
            conversationId = newConversationId
            // reqEnd is cleared before the new conversation starts so the next send does not
            // interrupt it at once.
            animationPlayer.reqEnd = false
            animationPlayer.newConversation(newConversationId)
            SPLogger.i(TAG, "New conversation started. ConversationId: $conversationId")

            val format = audioFormat ?: AvatarSDK.config.audioFormat
            // The sample rate comes from the per-call format when given, otherwise from the SDK
            // config. It is set only when a conversation starts, so later calls in the same
            // conversation cannot change it.
            animationPlayer.resetSampleRate(format.sampleRate)
        }

        // Without a network layer the send counts as successful
        val sendSuccess = networkLayer?.sendAudioMessage(audioData, conversationId, end) ?: true
        // Audio goes to the player even when the network send failed. Fallback mode then animates
        // it locally.
        animationPlayer.audioReceived(audioData, conversationId, end)
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
            val isConnected = networkLayer?.isConnected ?: false
            // In DIRECT mode, a missing connection or a failed send switches this conversation to
            // fallback animation.
            if (!isConnected || !sendSuccess) {
                animationPlayer.enableFallbackMode(conversationId, "send_failed", networkLayer?.getConnectionId() ?: "")
            }
        }

        val currentConversationId = conversationId ?: ""
        if (end) {
            // This is set after the audio is queued. A later send while still Playing or Paused
            // then starts a new conversation.
            animationPlayer.reqEnd = true
        }
        return currentConversationId
    }

    private fun parseAnimation(data: ByteArray): Message? {
        return try {
            Message.parseFrom(data)
        } catch (e: Exception) {
            // The failure is tracked with the conversation that is current when parsing.
            SPLogger.track(LogLevel.ERROR, "yield_animation_failed", "conversation_id" to (conversationId ?: ""), "description" to e.toString())
            null
        }
    }

    private fun startActiveTraceJob() {
        // This is a no-op while a job exists, so resuming or calling setup again does not start a
        // second loop.
        if (activeTraceJob == null) {
            setActiveTraceJob(coroutineScope.launch {
                // Report the avatar as active every 10 minutes
                while (true) {
                    // The first report is sent as soon as the job starts. Later ones follow every
                    // 600,000 ms (10 minutes).
                    SPLogger.track(LogLevel.ALL, "avatar_active", "avatar_id" to avatar.id)
                    delay(600_000L)
                }
            })
        }
    }

    /**
     * Flame carries no shape parameters, so every frame reuses those of the first idle frame. All
     * other arrays come from the keyframe.
     */
    private fun Flame.toAnimationFrame(firstFrame: AnimationFrame): AnimationFrame {
        return AnimationFrame(
            firstFrame.shapeParams,
            this.expressionList.toFloatArray(),
            this.rotationList.toFloatArray(),
            this.translationList.toFloatArray(),
            this.neckPoseList.toFloatArray(),
            this.jawPoseList.toFloatArray(),
            this.eyePoseList.toFloatArray(),
            this.eyeLidList.toFloatArray()
        )
    }

    sealed class ConnectionState {
        /// Connection is disconnected.
        object Disconnected : ConnectionState()

        /// Currently attempting to establish a connection.
        object Connecting : ConnectionState()

        /// Connection is established and active.
        object Connected : ConnectionState()

        /// Connection failed with an exception.
        data class Failed(val exception: Exception) : ConnectionState()
    }
}
