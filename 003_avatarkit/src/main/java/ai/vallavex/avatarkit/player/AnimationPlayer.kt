/*
 * Plays an avatar's animation in step with streamed conversation audio. Audio chunks pass through
 * an unbounded channel to a coroutine loop that writes them into a streaming AudioTrack. Animation
 * frames are appended to a keyframes list that is indexed by audio position at 25 frames per
 * second. A Choreographer callback on a dedicated HandlerThread renders at about 30 fps, choosing
 * pending transition frames first, then the keyframe under the AudioTrack playback head while
 * Playing, and otherwise the active clip. Each published frame goes through currentFrame to splat
 * computation and then to the AvatarView. A conversation runs newConversation, then
 * audioReceived/framesReceived, and ends through the end marker, the end-tail wait or
 * interruptConversation, each of which tears down through stopPlay.
 */
package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.AnimationType
import ai.vallavex.avatarkit.Avatar
import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.AvatarView
import ai.vallavex.avatarkit.DrivingServiceMode
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.TransitionType
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.avatar.AvatarSplatPointArray
import ai.vallavex.avatarkit.performance.FrameRateMonitor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Choreographer

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Constructing the player fails unless animationMap holds AnimationType.IDLE. It also registers
 * itself as the AudioTrack position listener, so the end-of-audio marker arrives through
 * onMarkerReached. setup must run before any rendering reaches surfaceView.
 */
@Suppress("DEPRECATION")
internal class AnimationPlayer(
    private val context: Context,
    private val avatar: Avatar,
    private val coroutineScope: CoroutineScope,
    private val animationMap: Map<AnimationType, AvatarAnimation>,
    private val characterHandler: Long,
    private val avatarCore: AvatarCore,
    /**
     * Optional provider for AudioTrack instances. When null, a real AudioTrack is created.
     */
    internal val audioTrackProvider: (() -> AudioTrack?)? = null,
): AudioTrack.OnPlaybackPositionUpdateListener {
    /**
     * The audio write loop and the coroutines that ingest audio and frames run here, and they
     * update conversationDataState counters.
     */
    private val playerDispatcher: CoroutineDispatcher = Dispatchers.Default
    /**
     * The sample rate used for every conversion between samples, bytes, seconds and frame indices.
     * It must be initialized before audioTrack on the next line, because createAudioTrack reads
     * it.
     */
    private var audioSampleRate = AvatarSDK.config.audioFormat.sampleRate
    /**
     * This track is replaced in newConversation and stopPlay. onMarkerReached compares incoming
     * tracks against this reference so that callbacks from released instances are ignored.
     */
    private var audioTrack: AudioTrack = newAudioTrack()
    /**
     * Kept so that createAudioTrack can apply the same volume to each track it builds.
     */
    private var currentVolume = 1.0f

    /**
     * A non-null value means the write loop is running, and startAudioLoop does nothing while it
     * is set. It is cleared when play fails and in stopPlay.
     */
    private var audioLoopJob: Job? = null
    /**
     * The callback checks its own identity against this field on every vsync. Nulling the field
     * therefore ends the repost chain even before removeFrameCallback has run.
     */
    @Volatile
    private var choreographerCallback: Choreographer.FrameCallback? = null

    /**
     * The earliest vsync time at which the next render may happen. It is set to 0 on start, so the
     * first vsync always renders.
     */
    private var nextRenderTimeNanos = 0L

    /**
     * Choreographer.getInstance() belongs to the looper thread that calls it. Posting through
     * renderHandler makes the frame callbacks run on this thread rather than on the main thread.
     */
    private val renderThread = HandlerThread("RenderLoop-${System.identityHashCode(this)}").apply { start() }
    private val renderHandler = Handler(renderThread.looper)

    /**
     * A FIFO of frames that the render loop consumes one per tick before anything else. It is
     * guarded by synchronized(transitionFrames), replaced by playAnimation, and cleared when the
     * first flames arrive and when fallback recovery succeeds.
     */
    internal val transitionFrames: MutableList<AnimationFrame> = mutableListOf()

    /**
     * frameIndex is mutable and may run past animation.frameCount. Indices beyond the last frame
     * count ticks of the loop-back blend from the last frame to frame 0.
     */
    private data class ActiveAnimationState(
        val type: AnimationType,
        val animation: AvatarAnimation,
        val loop: Boolean,
        val transition: TransitionType,
        val transitionDuration: Float,
        var frameIndex: Int = 0,
    )

    private val idleAnimation: AvatarAnimation =
        animationMap[AnimationType.IDLE] ?: error("AnimationType.IDLE must be present in animationMap")

    /**
     * The player starts on the idle clip, looping with no loop-back blend.
     */
    private var activeAnimation = ActiveAnimationState(
        type = AnimationType.IDLE,
        animation = idleAnimation,
        loop = true,
        transition = TransitionType.NONE,
        transitionDuration = 0f,
        frameIndex = 0,
    )

    /** Whether audio playback is deferred until the pending transition frames have been rendered. */
    @Volatile
    internal var playbackPending = false

    /**
     * This job and the next one hold the two collectors started in setup. cleanup cancels them and
     * awaitComputationShutdown joins them.
     */
    private var flameCollectJob: Job? = null
    private var splatCollectJob: Job? = null

    /**
     * Set by the first render tick so that onFirstRendering fires once. resetFirstFrameState
     * re-arms it.
     */
    private var firstFrameRendered = false

    /**
     * onAvatarState fires from setState only when the state actually changes. The Boolean is true
     * only when enableFallbackMode starts playback from Idle.
     */
    var onAvatarState: ((ConversationState, Boolean) -> Unit)? = null
    /**
     * Fires from playAnimation only when the animation type differs from the previous one.
     */
    var onAnimationState: ((AnimationType) -> Unit)? = null
    /**
     * Reports an AudioTrack play() failure from the audio loop, wrapped as
     * AvatarError.ServerError.
     */
    var onError: ((AvatarError) -> Unit)? = null
    var onFirstRendering: (() -> Unit)? = null
    var onFrame: ((FrameRateMonitor.FrameRenderInfo) -> Unit)? = null

    // Sample position at which the conversation audio ends; 0 when not known yet.
    @Volatile
    private var endAudioSamples = 0

    /**
     * audioTime is the playback position in seconds when frames ran out. reqEnd is the value of
     * the reqEnd flag at that moment.
     */
    data class StarvationEvent(val audioTime: Double, val reqEnd: Boolean)

    enum class ConversationState {
        Idle,
        Playing,
        Paused,
    }

    /**
     * offset and size describe a slice of data. This lets the loop requeue the unwritten tail of a
     * partial write while reusing the same array.
     */
    class AudioData(
        val conversationId: String,
        val data: ByteArray,
        val offset: Int = 0,
        val size: Int = data.size,
    )

    /**
     * Records wall-clock timestamps for first audio sent, 1 s sent, 2 s sent, end and first flame,
     * and reports them as one latency event.
     */
    inner class AudioSendMeasure(
        val conversationId: String,
    ) {
        var bytesSent = 0

        /**
         * Converts bytes to seconds of audio. For example, at 16000 Hz with 2 bytes per sample in
         * mono, 32000 bytes is 1.0 s.
         */
        val secondsSent: Float
            get() = 1f * bytesSent / audioSampleRate / AUDIO_BYTES_PER_SAMPLE / AUDIO_CHANNELS

        var endTime = 0L
        var tap0 = 0L
        var tap1 = 0L
        var tap2 = 0L
        var firstFlame = 0L

        /**
         * tap0 is stamped before the bytes are counted, on the first call. tap1 and tap2 are
         * stamped on the first call whose running total reaches 1 s and 2 s. A single large chunk
         * can set both in one call.
         */
        fun onAudioSent(
            bytes: Int,
            end: Boolean,
        ) {
            if (tap0 == 0L) {
                tap0 = System.currentTimeMillis()
                tryLog()
            }
            if (end) {
                endTime = System.currentTimeMillis()
            }
            bytesSent += bytes
            if (tap1 == 0L && secondsSent >= 1.0f) {
                tap1 = System.currentTimeMillis()
                tryLog()
            }
            if (tap2 == 0L && secondsSent >= 2.0f) {
                tap2 = System.currentTimeMillis()
                tryLog()
            }
        }

        /**
         * Called once per conversation, from the non-fallback first-flame path in framesReceived.
         */
        fun firstFlameReceived() {
            firstFlame = System.currentTimeMillis()
            tryLog()
        }

        /**
         * The event is emitted only in DIRECT driving mode and only when all four timestamps are
         * non-zero. In practice, whichever call fills the last missing timestamp emits it.
         */
        fun tryLog() {
            if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
                if (tap0 != 0L && tap1 != 0L && tap2 != 0L && firstFlame != 0L) {
                    SPLogger.track(
                        LogLevel.ALL,
                        "driving_service_latency",
                        "dsm" to "direct",
                        "tap_0" to tap0.toString(),
                        "tap_1" to tap1.toString(),
                        "tap_2" to tap2.toString(),
                        "tap_f" to firstFlame.toString(),
                        "conversation_id" to conversationId,
                    )
                }
            }
        }
    }

    /**
     * Per-conversation counters. audioFramePushed counts samples queued, including leading
     * silence, and flameFramePushed counts frames stored, including transition frames. An id of ""
     * means no conversation, so audio and frames tagged with any real id are dropped until
     * newConversation runs.
     */
    inner class ConversationDataState(
        val id: String,
        val audioSendMeasure: AudioSendMeasure = AudioSendMeasure(id),
        var audioFramePushed: Int = 0,
        var flameFramePushed: Int = 0,
        var playingFlameIndex: Int = 0,
    ) {
        /**
         * Becomes true once audioReceived has seen the end flag for this conversation.
         */
        val ended: Boolean
            get() = audioSendMeasure.endTime != 0L
    }

    /**
     * Only setState changes this value, so every change notifies onAvatarState.
     */
    @Volatile
    internal var currentState: ConversationState = ConversationState.Idle
        private set

    /**
     * StateFlow conflates values, so the collector in setup computes splats only for the latest
     * frame. Intermediate frames are skipped when computation lags, and a value equal to the
     * current one does not emit again.
     */
    internal val currentFrame = MutableStateFlow(idleAnimation.getFrameAt(0))
    /**
     * The splat array for the latest frame, forwarded to surfaceView by the second collector. It
     * is reset to null in awaitComputationShutdown.
     */
    private val currentSplat = MutableStateFlow<AvatarSplatPointArray?>(null)

    private lateinit var surfaceView: AvatarView

    /**
     * Unbounded capacity means send never suspends, so the UNDISPATCHED launches that send finish
     * synchronously on the caller's thread. This keeps chunks in call order. flushState drains the
     * channel.
     */
    private val audioChannel = Channel<AudioData>(Int.MAX_VALUE)

    /**
     * Keyframes indexed by playback position. Every read, write and cleanup
     * happens under `synchronized(keyframes)`.
     */
    internal val keyframes = ArrayList<AnimationFrame>()

    /**
     * Absolute start index of [keyframes]. Incremented during cleanup when old
     * elements are removed. Absolute index = keyframesOffset + list position.
     */
    private var keyframesOffset = 0

    /** Absolute index of the last frame shown on screen. -1 = nothing rendered yet. */
    private var lastRenderedFrameIndex = -1

    @Volatile
    internal var isFallbackMode = false
    /**
     * Starvation events collect here until consumeFrameStarvationEvents takes them. isFrameStarved
     * makes sure each run of missing frames is recorded only once.
     */
    private val frameStarvationEvents = mutableListOf<StarvationEvent>()
    private var isFrameStarved = false
    @Volatile
    internal var reqEnd = false
    private var conversationDataState = defaultConversationDataState()

    // AudioTrack playback-head tracking state.
    private var lastAudioTrackPositionRaw = -1
    private var lastAudioTrackReadTimeMs = 0L  // SystemClock.elapsedRealtime() when position was last read
    /**
     * The smoothed playback position in samples that trackPlaybackPosition returns.
     */
    private var estimatedPlaybackPosition = 0.0
    private var coarseStepDetectedLogged = false

    /**
     * Two threads host the frame-to-splat collector and the splat-to-view collector, so splat
     * computation stays off the render thread. awaitComputationShutdown closes them.
     */
    private val computationDispatcher: ExecutorCoroutineDispatcher = newFixedThreadPoolContext(2, "AvatarComputation")

    private var lastFrameEndTime = 0L
    private var lastRenderStartTime = 0L

    /**
     * When the provider is absent or returns null, a real track is built with the current sample
     * rate.
     */
    private fun newAudioTrack(): AudioTrack {
        return audioTrackProvider?.invoke() ?: createAudioTrack()
    }

    /** Reset first-frame callback for a new conversation. */
    fun resetFirstFrameState() { firstFrameRendered = false }

    /**
     * Returns a snapshot of the events and clears the list. It also clears isFrameStarved, so the
     * next gap in frames can be recorded again.
     */
    internal fun consumeFrameStarvationEvents(): List<StarvationEvent> {
        if (frameStarvationEvents.isEmpty()) return emptyList()
        val events = frameStarvationEvents.toList()
        frameStarvationEvents.clear()
        isFrameStarved = false
        return events
    }

    /**
     * Builds zero-filled PCM for the given duration. For example, 16000 × 2 × 1 × 0.2 gives 6400
     * bytes, which is 3200 samples or 0.2 s of silence.
     */
    private fun emptyTransitionAudioData(duration: Float): ByteArray {
        val size = (audioSampleRate * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS * duration).roundToInt()
        return ByteArray(size)
    }

    companion object {
        /**
         * Keyframes are spaced at this rate against audio time, so one keyframe covers
         * audioSampleRate / 25 samples (640 at 16 kHz). Rendering happens at about 30 fps.
         */
        private const val FLAME_FRAME_RATE = 25
        private const val RENDER_FRAME_INTERVAL_NANOS = 33_333_333L
        private const val MIN_FRAME_INTERVAL_MS = 33L
        /**
         * 0.2 s matches the silence queued by newConversation, so 5 start-transition frames cover
         * the 5 frame slots of that silence.
         */
        private const val START_TRANSITION_DURATION = 0.2f
        private const val END_TRANSITION_DURATION = 1.6f
        // Frames of new source to include per interpolated run during recovery.
        // At 25 fps, 5 frames ≈ 200ms crossfade.
        private val FALLBACK_RECOVERY_LOOKAHEAD_FRAMES =
            (FLAME_FRAME_RATE * 0.2f).roundToInt()
        private const val AUDIO_BYTES_PER_SAMPLE = 2
        private const val AUDIO_CHANNELS = 1
        /**
         * Cleanup runs only when more than 5000 frames (200 s at 25 fps) are buffered. It keeps
         * 3000 frames (120 s) behind the playback position.
         */
        private const val MAX_KEYFRAMES = 5000
        private const val KEYFRAMES_CLEANUP_THRESHOLD = 3000
        /**
         * A raw playback-head jump of at least this many samples (about 56 ms at 16 kHz) triggers
         * smoothing. It is scaled to the actual sample rate by largeAudioStepThresholdSamples.
         */
        private const val LARGE_AUDIO_STEP_SAMPLES_AT_16K = 900
        private const val TAG = "Player"

        /**
         * Produces round(25 × duration) frames, at least 2, with progress i/(n−1), so the first
         * frame is exactly start and the last is exactly end. For example, 0.2 s gives 5 frames at
         * t = 0, 0.25, 0.5, 0.75 and 1, and 1.6 s gives 40 frames. Because the render loop takes
         * one per ~30 fps tick, 40 frames last about 1.33 s on screen.
         */
        private fun genTransitionFlames(
            start: AnimationFrame,
            end: AnimationFrame,
            duration: Float,
            useBezier: Boolean = true,
        ): List<AnimationFrame> {
            val transitionFrames = (25f * duration).roundToInt().coerceAtLeast(2)
            val progresses = (0 until transitionFrames).map { i -> i.toFloat() / (transitionFrames - 1) }
            return progresses.map { t ->
                when {
                    useBezier -> AnimationFrame.bezierLerp(start, end, t)
                    else -> AnimationFrame.lerp(start, end, t)
                }
            }
        }
    }

    /**
     * Runs on the render thread. It renders only when the throttle time has passed and reposts
     * itself every vsync while it is the registered callback.
     */
    private inner class AnimationPlayerStartRenderLoopCallback : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback that stopRenderLoop has replaced or cleared returns here without
            // reposting, which ends its chain.
            if (choreographerCallback !== this) return
            // The throttle works like this: at 60 Hz, vsyncs come every ~16.7 ms, and the next
            // allowed time is frameTime + 33.3 ms, so roughly every second vsync renders.
            if (frameTimeNanos >= nextRenderTimeNanos) {
                nextRenderTimeNanos = frameTimeNanos + RENDER_FRAME_INTERVAL_NANOS
                renderCurrentFrame()
                if (!firstFrameRendered) {
                    firstFrameRendered = true
                    onFirstRendering?.invoke()
                }
            }
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Chains the frame pipeline. Each new currentFrame value is turned into splat data by
     * avatarCore on computationDispatcher, and each new splat array is then handed to the view.
     */
    fun setup(surfaceView: AvatarView) {
        this.surfaceView = surfaceView

        flameCollectJob =
            coroutineScope.launch(computationDispatcher) {
                currentFrame.collect { frame ->
                    currentSplat.value = avatarCore.computeFrameAsFloatArray(
                        characterHandler,
                        frame.toAvatarFrameParams(),
                    )
                }
            }
        splatCollectJob =
            coroutineScope.launch(computationDispatcher) {
                currentSplat.collect { splatArray ->
                    surfaceView.setSplat(splatArray)
                }
            }
    }

    /**
     * Each point occupies 13 floats, and the first three are its x, y and z. When the array is not
     * exactly count × 13 long, two leading floats are skipped. For example, 1000 points in 13000
     * floats use offset 0, while 13002 floats use offset 2.
     */
    private fun extractAndSaveIdlePositions(splatArray: AvatarSplatPointArray, view: AvatarView) {
        val stride = 13
        val count = splatArray.pointCount
        val pts = splatArray.points
        val offset = if (pts.size == count * stride) 0 else 2

        val positions = FloatArray(count * 3)
        for (i in 0 until count) {
            val base = offset + i * stride
            positions[i * 3] = pts[base]
            positions[i * 3 + 1] = pts[base + 1]
            positions[i * 3 + 2] = pts[base + 2]
        }

        view.setIdlePositions(positions)
    }

    /**
     * Returns the raw, unsmoothed playback head in seconds, or 0.0 when the track throws
     * IllegalStateException.
     */
    internal fun getAudioTime(): Double {
        return try {
            val position = audioTrack.playbackHeadPosition
            position.toDouble() / audioSampleRate
        } catch (e: IllegalStateException) {
            0.0
        }
    }

    /**
     * Changes the rate on the existing track and sizes its buffer to half of
     * getAudioTrackBufferSize. Because that size is in bytes and 16-bit mono uses 2 bytes per
     * frame, dividing by 2 converts it to frames; at 16000 Hz that is 32000 bytes, or 16000
     * frames, which is 1 s.
     */
    internal fun resetSampleRate(sampleRate: Int) {
        if (audioSampleRate == sampleRate) {
            return
        }
        SPLogger.i(TAG, "Reset sample rate from $audioSampleRate to $sampleRate")
        audioSampleRate = sampleRate
        audioTrack.setPlaybackRate(sampleRate)
        audioTrack.setAudioTrackCallback()
        audioTrack.setBufferSizeInFrames(getAudioTrackBufferSize(AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2)
    }

    /**
     * Starts a new conversation: ends any running one, records the new id, and queues 0.2 s of
     * silence ahead of the conversation audio.
     */
    fun newConversation(id: String) {
        interruptConversation()

        // interruptConversation goes through stopPlay, which ends in Idle, so a running
        // conversation reaches this branch too and the track is replaced once more here.
        if (currentState == ConversationState.Idle) {
            audioTrack.release()
            audioTrack = newAudioTrack()
        }

        SPLogger.track(
            LogLevel.ALL,
            "conversation_started",
            "avatar_id" to avatar.id,
            "conversation_id" to id,
        )

        // The id must be set before the silence is queued, so that the silent chunk carries the
        // new id and the audio loop does not skip it.
        conversationDataState = ConversationDataState(id)
        // Positions from the fresh track start at 0, so the smoothing history must be cleared as
        // well.
        resetPlaybackHeadTracking()

        // UNDISPATCHED together with a non-suspending send enqueues the silence before this call
        // returns, ahead of any audio from a later audioReceived.
        coroutineScope.launch(playerDispatcher, CoroutineStart.UNDISPATCHED) {
            sendEmptyTransitionAudioData(START_TRANSITION_DURATION)
        }
    }

    /**
     * Queues conversation audio for the current id only. Chunks with a null or stale id are
     * dropped with a warning.
     */
    internal fun audioReceived(
        audioData: ByteArray,
        conversationId: String?,
        end: Boolean,
    ) {
        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "Audio data dropped because of different conversation, conversationId: $conversationId, currentConversationId: ${conversationDataState.id}.")
            return
        }
        coroutineScope.launch(playerDispatcher, CoroutineStart.UNDISPATCHED) {
            audioChannel.send(AudioData(conversationDataState.id, audioData))
            // Bytes divided by 2 gives samples, which for mono equals AudioTrack frames. For
            // example, silence of 3200 plus three 6400-byte chunks gives 12800.
            conversationDataState.audioFramePushed += audioData.size / AUDIO_BYTES_PER_SAMPLE
            conversationDataState.audioSendMeasure.onAudioSent(audioData.size, end)
            if (end) {
                // The marker is placed at the total number of samples queued, so onMarkerReached
                // fires when playback reaches the end of the real audio. endAudioSamples keeps the
                // same value for the end-tail logic in the audio loop.
                audioTrack.setNotificationMarkerPosition(conversationDataState.audioFramePushed)
                endAudioSamples = conversationDataState.audioFramePushed
            }
        }
    }

    /**
     * The silence counts toward audioFramePushed, so the end marker and keyframe positions include
     * it.
     */
    private suspend fun sendEmptyTransitionAudioData(duration: Float) {
        val audioData = emptyTransitionAudioData(duration)
        audioChannel.send(AudioData(conversationDataState.id, audioData))
        conversationDataState.audioFramePushed += audioData.size / AUDIO_BYTES_PER_SAMPLE
    }

    /**
     * Stores frames for the current conversation. The first non-empty batch also gets a start
     * transition and starts audio and Playing state, unless fallback mode is active.
     */
    internal fun framesReceived(
        flames: List<AnimationFrame>,
        conversationId: String?,
    ) {
        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "Flames dropped because of different conversation, conversationId: $conversationId, currentConversationId: ${conversationDataState.id}.")
            return
        }

        // In fallback mode frames are stored, with the start transition for a first batch, and the
        // conversation is not started here. They are used once tryRecoverFromFallback succeeds.
        if (isFallbackMode) {
            coroutineScope.launch(playerDispatcher, CoroutineStart.UNDISPATCHED) {
                // In fallback mode the start transition blends from whatever clip frame is on
                // screen.
                val allFrames = makeTransitions(flames, conversationDataState.flameFramePushed == 0)
                synchronized(keyframes) {
                    keyframes.addAll(allFrames)
                }
                conversationDataState.flameFramePushed += allFrames.size
            }
            return
        }

        coroutineScope.launch(playerDispatcher, CoroutineStart.UNDISPATCHED) {
            val isFirstFlame = conversationDataState.flameFramePushed == 0

            // Queued clip transitions are discarded so that the next tick moves straight to
            // conversation keyframes.
            if (isFirstFlame && flames.isNotEmpty()) {
                synchronized(transitionFrames) {
                    if (transitionFrames.isNotEmpty()) {
                        transitionFrames.clear()
                    }
                }
            }

            val allFrames = makeTransitions(flames, isFirstFlame)

            synchronized(keyframes) {
                keyframes.addAll(allFrames)
            }
            conversationDataState.flameFramePushed += allFrames.size

            if (isFirstFlame) {
                SPLogger.i(TAG, "First flame frame received, starting conversation.")
                val hasAnimation = flames.isNotEmpty()
                // An empty first batch still starts the conversation.
                startConversation(hasAnimation)
                conversationDataState.audioSendMeasure.firstFlameReceived()
            }
        }
    }

    /**
     * Prepends a linear transition from the current frame to the first flame
     * when the first flames of a conversation arrive.
     */
    private fun makeTransitions(
        flames: List<AnimationFrame>,
        isFirstFlame: Boolean,
    ): List<AnimationFrame> {
        val beforeTransition =
            if (flames.isNotEmpty() && isFirstFlame) {
                genTransitionFlames(currentFrame.value, flames[0], START_TRANSITION_DURATION, false)
            } else {
                emptyList()
            }

        return beforeTransition + flames
    }

    /**
     * Does nothing while a callback is registered. The callback is posted through renderHandler so
     * that it runs on renderThread's Choreographer.
     */
    private fun startRenderLoop() {
        if (choreographerCallback != null) return

        nextRenderTimeNanos = 0L
        AnimationPlayerStartRenderLoopCallback().also { callback ->
            choreographerCallback = callback
            renderHandler.post {
                Choreographer.getInstance().postFrameCallback(callback)
            }
        }
    }

    /**
     * Clears the field first, so that a doFrame already in flight stops reposting. The removal
     * itself runs on the render thread, which owns that Choreographer.
     */
    private fun stopRenderLoop() {
        val callback = choreographerCallback ?: return
        choreographerCallback = null
        renderHandler.post {
            Choreographer.getInstance().removeFrameCallback(callback)
        }
    }

    internal fun pauseRenderLoop() {
        stopRenderLoop()
    }

    internal fun resumeRenderLoop() {
        startRenderLoop()
    }

    /**
     * Advance and publish the current frame: pending transition frames first,
     * then conversation keyframes while playing, otherwise the active animation.
     */
    internal fun renderCurrentFrame() {
        if (currentState == ConversationState.Paused) {
            return
        }

        tryRecoverFromFallback()

        synchronized(transitionFrames) {
            if (transitionFrames.isNotEmpty()) {
                currentFrame.value = transitionFrames.removeAt(0)
                // When the last queued transition frame is shown and audio was waiting for it,
                // audio starts now, keeping sound aligned with the end of the visual transition.
                if (transitionFrames.isEmpty() && playbackPending) {
                    playbackPending = false
                    startAudioLoop()
                }
                return
            }
        }

        // When no keyframe exists at the audio position, the previous frame stays on screen.
        if (currentState == ConversationState.Playing && !isFallbackMode) {
            val frame = pullConversationFrame()
            if (frame != null) {
                currentFrame.value = frame
            }
            return
        }

        // Clip playback advances one frame per render tick.
        val active = activeAnimation
        val animation = active.animation
        val frameCount = animation.frameCount
        if (active.frameIndex < frameCount) {
            currentFrame.value = animation.getFrameAt(active.frameIndex)
            active.frameIndex += 1
            return
        }

        // A one-shot clip that has finished hands over to looping idle with a 1.6 s Bezier blend.
        if (!active.loop) {
            playAnimation(
                type = AnimationType.IDLE,
                loop = true,
                transition = TransitionType.BEZIER,
                transitionDuration = END_TRANSITION_DURATION,
                force = false,
            )
            return
        }

        // After the last frame of a looping clip, frameIndex keeps counting for round(25 ×
        // transitionDuration) ticks, at least 2, blending from the last frame back to frame 0. For
        // example, 0.2 s gives 5 ticks at t = 0 to 1, and then playback restarts. With
        // TransitionType.NONE it restarts immediately.
        val loopTransitionFrames = (FLAME_FRAME_RATE * active.transitionDuration)
            .roundToInt()
            .coerceAtLeast(2)
        val transitionIndex = active.frameIndex - frameCount

        if (transitionIndex < loopTransitionFrames && active.transition != TransitionType.NONE) {
            val t = transitionIndex.toFloat() / (loopTransitionFrames - 1)
            currentFrame.value = when (active.transition) {
                TransitionType.BEZIER -> AnimationFrame.bezierLerp(
                    animation.getFrameAt(frameCount - 1),
                    animation.getFrameAt(0),
                    t,
                )

                TransitionType.LINEAR -> AnimationFrame.lerp(
                    animation.getFrameAt(frameCount - 1),
                    animation.getFrameAt(0),
                    t,
                )

                // This branch is unreachable under the condition above. It is listed only because
                // the when expression must be exhaustive.
                TransitionType.NONE -> animation.getFrameAt(0)
            }
            active.frameIndex += 1
            return
        }

        // Restarts the clip by showing frame 0 and pointing frameIndex at frame 1.
        active.frameIndex = 0
        currentFrame.value = animation.getFrameAt(0)
        active.frameIndex += 1
    }

    /** Render a specific Idle animation frame. */
    internal fun renderIdleFrameAt(frameIndex: Int) {
        val animation = idleAnimation
        val count = animation.frameCount.coerceAtLeast(1)
        val normalizedIndex = ((frameIndex % count) + count) % count
        renderFrameForBenchmark(animation.getFrameAt(normalizedIndex))
    }

    /** Render a specific frame for instrumented rendering benchmarks. */
    internal fun renderFrameForBenchmark(frame: AnimationFrame) {
        val splatArray = avatarCore.computeFrameAsFloatArray(
            characterHandler,
            frame.toAvatarFrameParams(),
        )
        surfaceView.setSplatDataForBenchmark(splatArray.points, splatArray.pointCount)
        surfaceView.renderFrameForBenchmark()
    }

    /** Render a specific Idle animation frame for instrumented rendering benchmarks. */
    internal fun renderIdleFrameForBenchmark(frameIndex: Int) {
        val animation = idleAnimation
        val count = animation.frameCount.coerceAtLeast(1)
        val normalizedIndex = ((frameIndex % count) + count) % count
        renderFrameForBenchmark(animation.getFrameAt(normalizedIndex))
    }

    /** Pull the next frame for Playing mode from [keyframes] based on audio playtime. */
    private fun pullConversationFrame(): AnimationFrame? {
        try {
            val nowMs = SystemClock.elapsedRealtime()
            val audioTrackPosition = audioTrack.playbackHeadPosition
            val playtime = trackPlaybackPosition(audioTrackPosition, nowMs)
            val frameIndex = playtime.toFloat() / (audioSampleRate / FLAME_FRAME_RATE)
            val intFrameIndex = floor(frameIndex).toInt().coerceAtLeast(0)
            val progress = (frameIndex - intFrameIndex).coerceIn(0f, 1f)
            val playingFlameIndex = frameIndex.roundToInt()
            // Stores the rounded index as the conversation's currently playing flame index.
            conversationDataState.playingFlameIndex = playingFlameIndex

            // A tick landing exactly on an integer index that was already shown is skipped.
            if (intFrameIndex != lastRenderedFrameIndex || progress > 0f) {
                var arrayIndex = intFrameIndex - keyframesOffset

                // Single lock to fetch current + next frame and optionally cleanup.
                val (currentFramePulled, nextFramePulled) = synchronized(keyframes) {
                    // Cleanup example: with 5001 frames buffered, offset 0 and arrayIndex 3500,
                    // the first 500 frames are removed, offset becomes 500, and arrayIndex becomes
                    // 3000.
                    if (keyframes.size > MAX_KEYFRAMES) {
                        val removeCount = (arrayIndex - KEYFRAMES_CLEANUP_THRESHOLD)
                            .coerceIn(0, keyframes.size)
                        if (removeCount > 0) {
                            keyframes.subList(0, removeCount).clear()
                            keyframesOffset += removeCount
                            arrayIndex = intFrameIndex - keyframesOffset
                            SPLogger.d(TAG, "Cleaned up $removeCount old frames (kept ${keyframes.size}, offset: $keyframesOffset)")
                        }
                    }
                    keyframes.getOrNull(arrayIndex) to keyframes.getOrNull(arrayIndex + 1)
                }

                // Blends between two frames only when both exist and the position is between them.
                // With no next frame, the current frame is shown as it is.
                val newFrame = when {
                    currentFramePulled != null && nextFramePulled != null && progress > 0f ->
                        AnimationFrame.lerp(currentFramePulled, nextFramePulled, progress)
                    currentFramePulled != null -> currentFramePulled
                    else -> null
                }
                if (newFrame != null) {
                    lastRenderedFrameIndex = intFrameIndex
                    isFrameStarved = false
                    return newFrame
                } else {
                    // starvationAudioTime is in seconds. After reqEnd, the check works like this:
                    // with 100 frames received, a next expected index of 101 is not recorded, but
                    // 102 is.
                    if (!isFrameStarved) {
                        isFrameStarved = true
                        val starvationAudioTime = playtime / audioSampleRate
                        // Once the request has ended, only a gap of more than one
                        // frame past the received keyframes counts as starvation.
                        val totalKeyframes = synchronized(keyframes) { keyframes.size + keyframesOffset }
                        val nextExpectedIndex = ceil(frameIndex).toInt()
                        if (!reqEnd || nextExpectedIndex - totalKeyframes > 1) {
                            frameStarvationEvents.add(StarvationEvent(starvationAudioTime, reqEnd))
                        }
                    }
                }
            }
            // Logs roughly once per second of audio, because 25 frames make one second.
            if (playingFlameIndex % 25 == 0) {
                SPLogger.d(TAG, "AudioTrack position: $audioTrackPosition, playingFlameIndex: $playingFlameIndex")
            }
        } catch (e: IllegalStateException) {
            SPLogger.e(TAG, "Unable to get position from AudioTrack.", e)
        }
        return null
    }

    /**
     * Locked peek at the keyframe at the given absolute index. Returns null if
     * the index is outside the current window.
     */
    private fun peekKeyframe(absoluteIndex: Int): AnimationFrame? =
        synchronized(keyframes) {
            val arrayIndex = absoluteIndex - keyframesOffset
            if (arrayIndex in keyframes.indices) keyframes[arrayIndex] else null
        }

    /**
     * Audio-aligned frame index of the current playback position, or null if
     * the AudioTrack can't report its position.
     */
    private fun currentAudioFrameIndex(): Int? {
        return try {
            val nowMs = SystemClock.elapsedRealtime()
            val audioTrackPosition = audioTrack.playbackHeadPosition
            val playtime = trackPlaybackPosition(audioTrackPosition, nowMs)
            val frameIndex = playtime.toFloat() / (audioSampleRate / FLAME_FRAME_RATE)
            frameIndex.roundToInt()
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * Write interpolated frames into the [keyframes] range `[from, until)`
     * using absolute indices. No-op if the range is out of the current window.
     * Each frame in [newFrames] is ordered so that `newFrames[k]` replaces
     * element at absolute index `from + k`.
     */
    private fun replaceKeyframes(
        from: Int,
        until: Int,
        newFrames: List<AnimationFrame>,
    ) {
        synchronized(keyframes) {
            val localFrom = from - keyframesOffset
            val localUntil = until - keyframesOffset
            if (localFrom < 0 || localUntil > keyframes.size || localFrom >= localUntil) return
            val range = keyframes.subList(localFrom, localUntil)
            range.clear()
            keyframes.addAll(localFrom, newFrames)
        }
    }

    /**
     * Recover from fallback mode by interpolating a transition between the
     * current on-screen frame and the keyframe a few frames ahead of the
     * current audio position, then handing control back to playing mode.
     */
    private fun tryRecoverFromFallback() {
        if (!isFallbackMode) return

        val fromFrame = currentFrame.value ?: return
        val audioIdx = currentAudioFrameIndex() ?: return
        val targetIdx = audioIdx + FALLBACK_RECOVERY_LOOKAHEAD_FRAMES
        val toFrame = peekKeyframe(targetIdx) ?: return

        // K interpolated frames between fromFrame and toFrame replace the
        // keyframes in [audioIdx, targetIdx).
        val k = FALLBACK_RECOVERY_LOOKAHEAD_FRAMES
        // The replacement frames are at t = 0, 0.2, 0.4, 0.6 and 0.8, and toFrame itself follows
        // at targetIdx.
        val replacements = (0 until k).map { i ->
            AnimationFrame.lerp(fromFrame, toFrame, i.toFloat() / k)
        }
        // When audioIdx lies before the window this call changes nothing, but recovery still
        // proceeds.
        replaceKeyframes(audioIdx, targetIdx, replacements)

        isFallbackMode = false
        // Clears the idle transition queued on entry to fallback, so that keyframes take over on
        // the next tick.
        synchronized(transitionFrames) { transitionFrames.clear() }
        setState(ConversationState.Playing, false)
        SPLogger.i(TAG, "Fallback recovery: audioIdx=$audioIdx target=$targetIdx lookahead=$k")
    }

    /**
     * Returns the playback position in samples. Small raw steps are taken as they are. A raw jump
     * at or above the threshold is replaced by a prediction from elapsed wall time, kept within
     * ±threshold of the raw value. Example at 16 kHz with threshold 900: estimate 10000 and 20 ms
     * elapsed predict 10320; a raw value of 11000 (a delta of 1000) gives the range [10100,
     * 11900], so the result is 10320.
     */
    private fun trackPlaybackPosition(
        rawPosition: Int,
        nowMs: Long,
    ): Double {
        val largeStepThresholdSamples = largeAudioStepThresholdSamples()
        if (lastAudioTrackPositionRaw < 0 || lastAudioTrackReadTimeMs == 0L) {
            lastAudioTrackPositionRaw = rawPosition
            lastAudioTrackReadTimeMs = nowMs
            estimatedPlaybackPosition = rawPosition.toDouble()
            return estimatedPlaybackPosition
        }

        // A backward step counts as 0, so it takes the raw branch.
        val rawDelta = (rawPosition - lastAudioTrackPositionRaw).coerceAtLeast(0)
        val elapsedMs = (nowMs - lastAudioTrackReadTimeMs).coerceAtLeast(0L)
        val expectedDelta = elapsedMs * audioSampleRate / 1000.0
        val predicted = estimatedPlaybackPosition + expectedDelta
        estimatedPlaybackPosition =
            if (rawDelta >= largeStepThresholdSamples) {
                if (!coarseStepDetectedLogged) {
                    coarseStepDetectedLogged = true
                    SPLogger.w(
                        TAG,
                        "Coarse playback-head smoothing active " +
                            "(sampleRate=$audioSampleRate, threshold=$largeStepThresholdSamples, delta=$rawDelta)",
                    )
                }
                predicted.coerceIn(
                    rawPosition.toDouble() - largeStepThresholdSamples,
                    rawPosition.toDouble() + largeStepThresholdSamples,
                )
            } else {
                rawPosition.toDouble()
            }
        lastAudioTrackPositionRaw = rawPosition
        lastAudioTrackReadTimeMs = nowMs
        return estimatedPlaybackPosition
    }

    /**
     * force = true restarts the idle clip even when it is already active, which queues a 1.6 s
     * Bezier blend from the frame on screen.
     */
    private fun scheduleTransitionToIdle() {
        playAnimation(
            type = AnimationType.IDLE,
            loop = true,
            transition = TransitionType.BEZIER,
            transitionDuration = END_TRANSITION_DURATION,
            force = true,
        )
    }

    fun setVolume(volume: Float) {
        currentVolume = volume
        audioTrack.setVolume(volume)
    }

    fun getVolume(): Float = currentVolume

    /**
     * Pausing the track stops the head, which holds keyframe selection in place. The audio loop
     * then waits in 100 ms polls. Only Playing moves to Paused.
     */
    fun pausePlayback() {
        audioTrack.withInitialized { it.pause() }
        if (currentState == ConversationState.Playing) setState(ConversationState.Paused, false)
    }

    /**
     * The track is resumed only from PLAYSTATE_PAUSED, and the state only from Paused.
     */
    fun resumePlayback() {
        val audioTrack = audioTrack
        if (audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) {
            audioTrack.play()
        }
        if (currentState == ConversationState.Paused) setState(ConversationState.Playing, false)
    }

    /**
     * Returns one second of PCM bytes or the platform minimum, whichever is larger. For example,
     * 16000 × 2 × 1 gives 32000 bytes.
     */
    private fun getAudioTrackBufferSize(
        channelConfig: Int,
        audioEncoding: Int,
    ): Int {
        val minBufferSize = AudioTrack.getMinBufferSize(audioSampleRate, channelConfig, audioEncoding)
        val bufferSize = audioSampleRate * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS * 1
        return maxOf(bufferSize, minBufferSize)
    }

    /**
     * Builds a streaming 16-bit mono media track, registers this player as its position listener
     * and applies the current volume.
     */
    private fun createAudioTrack(): AudioTrack {
        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val audioEncoding = AudioFormat.ENCODING_PCM_16BIT
        val bufferSize = getAudioTrackBufferSize(channelConfig, audioEncoding)

        val audioTrack =
            AudioTrack
                .Builder()
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                ).setAudioFormat(
                    AudioFormat
                        .Builder()
                        .setSampleRate(audioSampleRate)
                        .setEncoding(audioEncoding)
                        .setChannelMask(channelConfig)
                        .build(),
                ).setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

        audioTrack.setAudioTrackCallback()
        audioTrack.setVolume(currentVolume)
        return audioTrack
    }

    private fun AudioTrack.setAudioTrackCallback() {
        setPlaybackPositionUpdateListener(this@AnimationPlayer)
    }

    /**
     * Runs block only on an initialized track; otherwise it only logs an error.
     */
    private fun AudioTrack.withInitialized(
        block: (AudioTrack) -> Unit,
    ) {
        if (state == AudioTrack.STATE_INITIALIZED) block(this) else SPLogger.e(TAG, "AudioTrack is not initialized.")
    }

    /**
     * Each teardown step is wrapped in runCatching so that one failure does not skip the rest. The
     * listener is detached first, so a released track cannot report its marker.
     */
    private fun releaseAndRecreateAudioTrack() {
        runCatching { audioTrack.setPlaybackPositionUpdateListener(null) }
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.stop() }
        runCatching { audioTrack.release() }
        audioTrack = newAudioTrack()
    }

    /**
     * Skipped in fallback mode, because enableFallbackMode has already started audio and Playing.
     */
    private fun startConversation(withAnimation: Boolean) {
        if (isFallbackMode) {
            SPLogger.d(TAG, "startConversation skipped: already in fallback mode")
            return
        }
        startAudioLoop()
        setState(ConversationState.Playing, false)
    }

    /**
     * Starts the single write loop on the track that is current at launch. stopPlay cancels the
     * job before replacing that track.
     */
    private fun startAudioLoop() {
        if (audioLoopJob != null) return

        audioLoopJob =
            coroutineScope.launch(playerDispatcher) {
                val audioTrack = audioTrack
                if (audioTrack.state != AudioTrack.STATE_INITIALIZED) {
                    SPLogger.e(TAG, "AudioTrack is not initialized for play(). state=${audioTrack.state}")
                    SPLogger.track(
                        LogLevel.ERROR,
                        "audio_track_invalid_state",
                        "description" to "AudioTrack play invalid state",
                        "audio_track_state" to audioTrack.state.toString(),
                    )
                    // Clearing the job here lets a later startAudioLoop retry.
                    audioLoopJob = null
                    return@launch
                }

                try {
                    audioTrack.play()
                } catch (e: IllegalStateException) {
                    SPLogger.e(TAG, "Failed to start AudioTrack.", e)
                    SPLogger.track(
                        LogLevel.ERROR,
                        "audio_track_play_failed",
                        "description" to (e.message ?: e.javaClass.simpleName),
                    )
                    audioLoopJob = null
                    onError?.invoke(AvatarError.ServerError(e.message ?: "AudioTrack start failed"))
                    return@launch
                }

                var remaining: AudioData? = null
                var stallLogged = false
                var endTailWritten = false
                var totalWrittenSamples = 0L
                // yield gives cancellation a chance to take effect. A paused track is polled every
                // 100 ms, and each receive waits at most 2 s.
                while (true) {
                    yield()
                    while (audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) {
                        delay(100)
                    }

                    val audioData =
                        remaining ?: run {
                            withTimeoutOrNull(2000) {
                                audioChannel.receive()
                            }
                        }
                    // A timeout while Playing is logged once per stall, and the flag re-arms when
                    // data arrives. The loop then keeps waiting.
                    if (audioData == null) {
                        if (!conversationDataState.ended
                            && currentState == ConversationState.Playing
                            && !stallLogged
                        ) {
                            stallLogged = true
                            val headPos = try {
                                audioTrack.playbackHeadPosition
                            } catch (e: Exception) {
                                -1
                            }
                            SPLogger.w(
                                TAG,
                                "Audio buffer stall: no data received for 2s, " +
                                    "end=false, pushed=${conversationDataState.audioFramePushed}, " +
                                    "head=$headPos",
                            )
                            SPLogger.track(
                                LogLevel.WARNING,
                                "audio_buffer_stall",
                                "avatar_id" to avatar.id,
                                "conversation_id" to conversationDataState.id,
                                "audio_frames_pushed" to conversationDataState.audioFramePushed.toString(),
                                "playback_head_position" to headPos.toString(),
                            )
                        }
                        continue
                    }
                    stallLogged = false
                    remaining = null
                    // Chunks left from an earlier conversation are skipped.
                    if (audioData.conversationId != conversationDataState.id) {
                        continue
                    }

                    // A non-blocking write returns the number of bytes accepted, or a negative
                    // error code.
                    val writtenSize = audioTrack.write(audioData.data, audioData.offset, audioData.size, AudioTrack.WRITE_NON_BLOCKING)
                    if (writtenSize > 0) {
                        totalWrittenSamples += writtenSize / AUDIO_BYTES_PER_SAMPLE
                    }

                    // After a write error the chunk is dropped, because remaining is still null.
                    if (writtenSize < 0) {
                        SPLogger.e(TAG, "AudioTrack write error: $writtenSize")
                        SPLogger.track(
                            LogLevel.ERROR,
                            "audio_track_write_failed",
                            "description" to "AudioTrack write error",
                            "write_result" to writtenSize.toString(),
                        )
                        continue
                    } else if (writtenSize < audioData.size) {
                        remaining =
                            AudioData(
                                conversationId = audioData.conversationId,
                                data = audioData.data,
                                offset = audioData.offset + writtenSize,
                                size = audioData.size - writtenSize,
                            )
                        delay(100)
                        // we need to delay here, otherwise, thread will be blocked
                        // same loop is performed again, since remaining is not null
                        continue
                    }

                    // Once the end is known and nearly all queued samples have been written,
                    // within 1024 samples, the tail wait begins. For example, with 48000 pushed,
                    // 47100 written passes because it is at least 46976.
                    if (!endTailWritten &&
                        conversationDataState.audioSendMeasure.endTime != 0L &&
                        totalWrittenSamples >= conversationDataState.audioFramePushed.toLong() - 1024
                    ) {
                        endTailWritten = true
                        val marker = endAudioSamples
                        if (marker > 0) {
                            // The notification marker is cleared so that onMarkerReached does not
                            // also fire. While the head is short of the end, 1024 zero samples are
                            // written every 50 ms, for at most 5 s, and the conversation then ends
                            // here.
                            runCatching { audioTrack.setNotificationMarkerPosition(0) }
                            val tail = ByteArray(1024 * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS)

                            // Mark the deadline ONCE, before the wait loop.
                            val deadline = SystemClock.elapsedRealtime() + 5_000L
                            while (SystemClock.elapsedRealtime() < deadline) {
                                yield()
                                while (audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) {
                                    delay(100)
                                }
                                val head = try {
                                    audioTrack.playbackHeadPosition
                                } catch (e: Exception) {
                                    -1
                                }
                                // A head reading of −1 (exception) or a head at or past the marker
                                // ends the wait.
                                if (head in 0 until marker) {
                                    runCatching { audioTrack.write(tail, 0, tail.size, AudioTrack.WRITE_NON_BLOCKING) }
                                    delay(50)
                                } else {
                                    break
                                }
                            }
                            interruptConversation()
                            return@launch
                        }
                    }
                }
            }
    }

    /**
     * Markers from an earlier track are ignored. The current track's marker ends the conversation.
     */
    override fun onMarkerReached(track: AudioTrack?) {
        if (track != audioTrack) return
        interruptConversation()
    }

    override fun onPeriodicNotification(track: AudioTrack?) {}

    fun start() {
        SPLogger.i(TAG, "Starting animation player.")
        startRenderLoop()
    }

    /**
     * Unknown types are ignored. The same type and loop setting is skipped unless force is true. A
     * transition other than NONE replaces the queue with frames blending from the frame on screen
     * to the new clip's first frame, and because transition frames come first, they show even
     * while Playing.
     */
    internal fun playAnimation(
        type: AnimationType,
        loop: Boolean = false,
        transition: TransitionType = TransitionType.LINEAR,
        transitionDuration: Float = 0.2f,
        force: Boolean = false,
    ) {
        val animation = animationMap[type]
        if (animation == null) {
            SPLogger.w(TAG, "Animation ${type.name} not available, ignoring playAnimation")
            return
        }

        if (!force && activeAnimation.type == type && activeAnimation.loop == loop) {
            SPLogger.d(TAG, "playAnimation: ${type.name} already active, skipping")
            return
        }

        SPLogger.i(TAG, "playAnimation: ${type.name}, loop=$loop, transition=$transition")

        if (transition != TransitionType.NONE) {
            val transitionFrameList =
                genTransitionFlames(
                    currentFrame.value,
                    animation.getFrameAt(0),
                    transitionDuration,
                    transition == TransitionType.BEZIER,
                )
            synchronized(transitionFrames) {
                transitionFrames.clear()
                transitionFrames.addAll(transitionFrameList)
            }
        }

        val previousType = activeAnimation.type
        activeAnimation = ActiveAnimationState(
            type = type,
            animation = animation,
            loop = loop,
            transition = transition,
            transitionDuration = transitionDuration,
            frameIndex = 0,
        )

        // Listeners hear only changes of animation type, not restarts of the same type.
        if (type != previousType) {
            onAnimationState?.invoke(type)
        }
    }

    /**
     * Returns to looping idle. It has no effect while looping idle is already active, because
     * force is false.
     */
    internal fun stopAnimation(
        transition: TransitionType = TransitionType.BEZIER,
        transitionDuration: Float = END_TRANSITION_DURATION,
    ) {
        SPLogger.i(TAG, "stopAnimation, transition=$transition")
        playAnimation(
            type = AnimationType.IDLE,
            loop = true,
            transition = transition,
            transitionDuration = transitionDuration,
            force = false,
        )
    }

    /**
     * Works only once per conversation and only for the current id. During a conversation, it
     * starts any deferred audio and blends to idle while keeping the current state. Before the
     * first flames, it starts audio and enters Playing with the fallback flag. Later frames are
     * buffered until tryRecoverFromFallback succeeds.
     */
    internal fun enableFallbackMode(conversationId: String?, reason: String = "empty_animation", conId: String = "") {
        if (isFallbackMode) return

        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "enableFallbackMode ignored, conversationId mismatch: $conversationId vs ${conversationDataState.id}")
            return
        }

        SPLogger.i(TAG, "Enabling fallback mode for conversation: $conversationId")
        isFallbackMode = true
        SPLogger.track(
            LogLevel.WARNING,
            "fallback_mode_entered",
            "avatar_id" to (avatar.id ?: ""),
            "reason" to reason,
            "connection_id" to conId,
            "conversation_id" to (conversationId ?: ""),
        )

        if (currentState == ConversationState.Playing || currentState == ConversationState.Paused) {
            if (playbackPending) {
                startAudioLoop()
                playbackPending = false
            }
            scheduleTransitionToIdle()
        } else {
            startAudioLoop()
            setState(ConversationState.Playing, true)
        }
    }

    /**
     * Blends to idle and tears down playback. clearTransition = false keeps the idle blend queued
     * so that the picture eases back.
     */
    fun interruptConversation() {
        if (currentState != ConversationState.Playing && currentState != ConversationState.Paused) {
            SPLogger.w(TAG, "Trying to interrupt conversation while idle.")
            return
        }
        SPLogger.i(TAG, "Interrupting conversation.")

        scheduleTransitionToIdle()
        stopPlay(clearTransition = false)
    }

    /**
     * Resets playback to Idle. The job is cancelled before the track is released, the channel and
     * buffers are cleared, and the conversation returns to the default id, which makes late data
     * from the old conversation get dropped.
     */
    private fun stopPlay(clearTransition: Boolean = true) {
        audioLoopJob?.cancel()
        audioLoopJob = null
        endAudioSamples = 0

        // Drain the queued AudioTrack and recreate so the next conversation
        // starts from a clean playbackHeadPosition baseline.
        releaseAndRecreateAudioTrack()

        flushState(clearTransition)
        resetPlaybackHeadTracking()

        conversationDataState = defaultConversationDataState()
        isFallbackMode = false
        // Resets the clip to idle with no loop-back blend. Transition frames that are still queued
        // are rendered first.
        activeAnimation = ActiveAnimationState(
            type = AnimationType.IDLE,
            animation = idleAnimation,
            loop = true,
            transition = TransitionType.NONE,
            transitionDuration = 0f,
            frameIndex = 0,
        )
        playbackPending = false
        setState(ConversationState.Idle, false)
    }

    /**
     * The callback fires only on an actual change, so repeated calls with the same state stay
     * silent.
     */
    internal fun setState(state: ConversationState, isFallback: Boolean = false) {
        if (currentState != state) {
            currentState = state
            onAvatarState?.invoke(state, isFallback)
        }
    }

    /**
     * Drains every queued audio chunk and resets the keyframe window, so absolute indices start
     * from 0 again.
     */
    private fun flushState(clearTransition: Boolean = true) {
        while (audioChannel.tryReceive().getOrNull() != null) { /* drain all */ }
        synchronized(keyframes) { keyframes.clear() }
        if (clearTransition) {
            synchronized(transitionFrames) { transitionFrames.clear() }
        }
        keyframesOffset = 0
        lastRenderedFrameIndex = -1
    }

    /**
     * After this, the next trackPlaybackPosition call seeds from a raw reading.
     */
    private fun resetPlaybackHeadTracking() {
        lastAudioTrackPositionRaw = -1
        lastAudioTrackReadTimeMs = 0L
        estimatedPlaybackPosition = 0.0
        coarseStepDetectedLogged = false
    }

    /**
     * Scales 900 samples at 16 kHz to the current rate. For example, 48000 Hz gives 2700 and 8000
     * Hz gives 450, with a minimum of 1.
     */
    private fun largeAudioStepThresholdSamples(): Int {
        return (LARGE_AUDIO_STEP_SAMPLES_AT_16K * (audioSampleRate.toDouble() / 16000.0))
            .roundToInt()
            .coerceAtLeast(1)
    }

    /**
     * Ends any conversation and stops rendering. The player can be started again later.
     */
    fun stop() {
        SPLogger.i(TAG, "Stopping animation player.")
        stopPlay()
        stopRenderLoop()
    }

    /**
     * Releases the track without replacing it and cancels the collectors. quitSafely still runs
     * messages that are already due, so the removeFrameCallback posted by stopRenderLoop is
     * processed before the thread exits.
     */
    fun cleanup() {
        runCatching { audioLoopJob?.cancel() }
        audioLoopJob = null
        runCatching { audioTrack.setPlaybackPositionUpdateListener(null) }
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.stop() }
        runCatching { audioTrack.release() }
        flameCollectJob?.cancel()
        splatCollectJob?.cancel()
        stopRenderLoop()
        renderThread.quitSafely()
    }

    /**
     * Waits for the cancelled collectors to finish before closing their dispatcher, then drops the
     * last splat and the buffered frames.
     */
    suspend fun awaitComputationShutdown() {
        flameCollectJob?.join()
        splatCollectJob?.join()

        runCatching { computationDispatcher.close() }

        currentSplat.value = null

        synchronized(keyframes) {
            keyframes.clear()
        }
        synchronized(transitionFrames) {
            transitionFrames.clear()
        }
    }

    /**
     * The empty id matches no real conversation, so data for any real id is dropped while this
     * state is current.
     */
    fun defaultConversationDataState(): ConversationDataState = ConversationDataState("")
}
