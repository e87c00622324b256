/*
 * Plays a talking avatar by keeping conversation audio and facial keyframes in step. Audio chunks
 * and keyframe batches come in through audioReceived and framesReceived, are checked against the
 * current conversation id, and are handed to a single-thread player dispatcher. There, audio goes
 * into an unlimited channel that an audio-loop coroutine writes to an AudioTrack, and keyframes go
 * into an offset-indexed list. A Choreographer callback on its own HandlerThread renders about 30
 * times a second. Each tick it draws queued transition frames first, then the keyframe that
 * matches the AudioTrack playback head at 25 keyframes per second, and otherwise the active canned
 * animation. When frames run short, audio is paused, and fallback mode plays MONO or IDLE until
 * keyframes exist ahead of the audio again. End-of-audio markers, interruptConversation and
 * stopPlay return everything to Idle with a fresh track.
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
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel

/**
 * The renderer needs characterHandler and avatarCore to turn an AnimationFrame into splat points.
 * When audioTrackProvider is given, it replaces createAudioTrack each time a track is built. The
 * class is the track's position listener, so a notification marker on the current track ends the
 * conversation.
 */
internal class AnimationPlayer(
    private val context: Context,
    private val avatar: Avatar,
    private val coroutineScope: CoroutineScope,
    private val animationMap: Map<AnimationType, AvatarAnimation>,
    private val characterHandler: Long,
    private val avatarCore: AvatarCore,
    internal val audioTrackProvider: (() -> AudioTrack)? = null
) : AudioTrack.OnPlaybackPositionUpdateListener {

    companion object {
        /**
         * Keyframe rate. A playback head position is divided by audioSampleRate / 25 samples to
         * get a keyframe index, which is 640 samples per keyframe at 16000 Hz.
         */
        private const val FLAME_FRAME_RATE = 25
        /**
         * About 1/30 s, so the render loop draws at most about 30 frames a second, whatever the
         * display refresh rate.
         */
        private const val RENDER_FRAME_INTERVAL_NANOS = 33_333_333L
        /**
         * Seconds. At 25 frames per second this gives 5 blend frames, the same length as the 0.2 s
         * of silence queued by newConversation, so the start blend and the silence line up.
         */
        private const val START_TRANSITION_DURATION = 0.2f
        /**
         * Seconds. It gives 40 frames at 25 frames per second, used for blending back to IDLE.
         */
        private const val END_TRANSITION_DURATION = 1.6f

        // During fallback recovery, prepend a short blend between the freeze pose
        // and the real keyframe so the first resumed frames don't jump/pop.
        private val FALLBACK_RECOVERY_LOOKAHEAD_FRAMES = (FLAME_FRAME_RATE * 0.2f).roundToInt()
        /**
         * 16-bit PCM, so a byte count divided by 2 gives samples. With one channel, samples equal
         * AudioTrack frames and playback-head units.
         */
        private const val AUDIO_BYTES_PER_SAMPLE = 2
        private const val AUDIO_CHANNELS = 1
        /**
         * The keyframes list is trimmed only after it grows past 5000 entries, and then 3000
         * entries are kept behind the frame being played.
         */
        private const val MAX_KEYFRAMES = 5000
        private const val KEYFRAMES_CLEANUP_THRESHOLD = 3000
        private const val TAG = "Player"

        /**
         * The coarse-step threshold is given at 16 kHz and scaled to the actual rate by
         * largeAudioStepThresholdSamples, giving 1350 at 24000 Hz and 2700 at 48000 Hz.
         */
        private const val LARGE_AUDIO_STEP_SAMPLES_AT_16K = 900

        /**
         * Builds evenly spaced blend frames with t running from 0 to 1 inclusive, so the first
         * frame equals start and the last equals end. A duration of 0.2 gives 5 frames at t = 0,
         * 0.25, 0.5, 0.75 and 1. The lower bound of 2 keeps the divisor transitionFrames - 1 from
         * being zero when the duration is 0.
         */
        private fun genTransitionFlames(
            start: AnimationFrame,
            end: AnimationFrame,
            duration: Float,
            useBezier: Boolean = true
        ): List<AnimationFrame> {
            val transitionFrames = (FLAME_FRAME_RATE * duration).roundToInt().coerceAtLeast(2)
            return (0 until transitionFrames).map { it.toFloat() / (transitionFrames - 1) }
                .map { t ->
                    if (useBezier) {
                        AnimationFrame.bezierLerp(start, end, t)
                    } else {
                        AnimationFrame.lerp(start, end, t)
                    }
                }
        }
    }

    /**
     * Every sample and time conversion here reads this field. It is a var because resetSampleRate
     * can change it after the track exists.
     */
    private var audioSampleRate = AvatarSDK.config.audioFormat.sampleRate

    // Rendering runs on a HandlerThread driven by Choreographer; audio and frame
    // bookkeeping run on a single-thread executor used as a coroutine dispatcher.
    // Audio callbacks may be delivered on a system thread.

    private val playerExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AnimationPlayer-${System.identityHashCode(this)}")
    }
    /**
     * Runs coroutine work one task at a time on the single executor thread. This serializes the
     * conversationDataState counters, the channel sends and the audio loop.
     */
    private val playerDispatcher: ExecutorCoroutineDispatcher = playerExecutor.asCoroutineDispatcher()

    /**
     * Property initializers run in declaration order, so the first track is built with the
     * audioSampleRate set above. The track registers this player as its listener while the player
     * is still being constructed.
     */
    private var audioTrack = newAudioTrack()
    private var currentVolume: Float = 0F
    /**
     * Non-null while an audio loop is running. startAudioLoop checks it so that only one loop
     * writes to the track.
     */
    private var audioLoopJob: Job? = null
    /**
     * The thread is started here so its looper exists. Choreographer.getInstance() is per-thread,
     * so callbacks posted through renderHandler tick on this thread.
     */
    private val renderThread = HandlerThread("RenderLoop-${System.identityHashCode(this)}").apply { start() }
    private val renderHandler = Handler(renderThread.looper)
    /**
     * Written from caller threads and read in doFrame on the render thread. doFrame compares this
     * field with itself by identity, so a callback that has been replaced or removed stops
     * reposting.
     */
    @Volatile private var choreographerCallback: Choreographer.FrameCallback? = null

    /**
     * The earliest vsync time at which the next frame may render. 0 means the loop has just
     * started and must re-anchor on the next vsync.
     */
    private var nextRenderTimeNanos: Long = 0L

    // Transition frames, rendered before anything else
    internal val transitionFrames = mutableListOf<AnimationFrame>()

    // Active animation state management
    private data class ActiveAnimationState(
        val type: AnimationType,
        val animation: AvatarAnimation,
        val loop: Boolean,
        val transition: TransitionType,
        val transitionDuration: Float,
        var frameIndex: Int = 0
    )

    /**
     * Construction fails at once if the map has no IDLE entry, because the idle animation is the
     * starting pose and the place every fallback returns to.
     */
    private val idleAnimation = animationMap[AnimationType.IDLE]
        ?: throw IllegalStateException("AnimationType.IDLE must be present in animationMap")
    /**
     * Assigned in init and replaced whole by playAnimation and stopPlay. Only its frameIndex
     * changes in place, during rendering.
     */
    private var activeAnimation: ActiveAnimationState
    /**
     * When true, the audio loop is held back until the queued transition frames have all been
     * drawn. renderCurrentFrame then starts it and clears the flag.
     */
    @Volatile internal var playbackPending: Boolean = false

    /**
     * Start pose for every generated blend. renderSync sets it before checking the surface, so it
     * advances even when nothing is drawn.
     */
    @Volatile internal var lastRenderedFrame: AnimationFrame

    /**
     * Controls the one-time idle-position capture and the first-render callbacks in renderSync.
     * resetFirstFrameState clears it.
     */
    private var firstFrameRendered = false

    /**
     * Receives the new state and whether fallback mode caused the change. setState fires it only
     * on a real change.
     */
    var onAvatarState: ((ConversationState, Boolean) -> Unit)? = null
    var onAnimationState: ((AnimationType) -> Unit)? = null
    var onError: ((AvatarError) -> Unit)? = null
    var onPlaybackStall: ((Boolean) -> Unit)? = null
    var onFirstRendering: (() -> Unit)? = null
    // Per-frame render timing, delivered on Dispatchers.Default.
    var onFrame: ((FrameRateMonitor.FrameRenderInfo) -> Unit)? = null

    // Sample position at which the final audio of the conversation ends. Set by
    // audioReceived when end=true; the audio loop waits for the playback head to
    // reach it before ending the conversation. 0 means none is pending.
    @Volatile private var endAudioSamples: Int = 0

    /**
     * Changed only through setState, which also notifies onAvatarState.
     */
    @Volatile internal var currentState: ConversationState = ConversationState.Idle
        private set

    /**
     * Unlimited, so send never suspends the player dispatcher. audioReceived and
     * sendEmptyTransitionAudioData produce into it, the audio loop consumes it, and flushState
     * drains it.
     */
    private val audioChannel = Channel<AudioData>(Channel.UNLIMITED)
    // Keyframes with offset-based indexing to support continuous playback.
    // When old keyframes are cleaned up, the offset keeps global indices valid.
    internal val keyframes = ArrayList<AnimationFrame>()
    /**
     * Example: after 2000 old frames are trimmed, the offset is 2000, so global keyframe 2500 is
     * found at local index 500.
     */
    private var keyframesOffset = 0  // Global index of first element in keyframes

    /**
     * The last integer keyframe index drawn from keyframes. -1 means none, so index 0 still counts
     * as new.
     */
    private var lastRenderedFrameIndex = -1
    /**
     * While set, framesReceived only appends frames, rendering uses activeAnimation, and
     * tryRecoverFromFallback looks each tick for a keyframe to return to.
     */
    @Volatile internal var isFallbackMode = false

    /**
     * offset and size let the audio loop queue the unwritten rest of a chunk after a partial write
     * without copying the array.
     */
    class AudioData(
        val conversationId: String,
        val data: ByteArray,
        val offset: Int = 0,
        val size: Int = data.size
    )

    /**
     * Per-conversation counters. audioFramePushed counts 16-bit samples, including queued silence,
     * and flameFramePushed counts keyframes including generated start blends. The instance is
     * compared by identity in audioReceived to drop work for a replaced conversation.
     */
    inner class ConversationDataState(
        val id: String,
        val audioSendMeasure: AudioSendMeasure = AudioSendMeasure(id),
        var audioFramePushed: Int = 0,
        var flameFramePushed: Int = 0,
        var playingFlameIndex: Int = 0,
        var animationEnded: Boolean = false,
    ) {
        /**
         * True once the chunk marked end has been recorded by onAudioSent.
         */
        val ended get() = audioSendMeasure.endTime != 0L
    }

    enum class ConversationState {
        Idle,
        Playing,
        Paused
    }

    /**
     * One frame-starvation episode. It holds the smoothed audio time in seconds when the first
     * missing keyframe was seen, and the reqEnd value at that moment.
     */
    internal data class StarvationEvent(
        val audioTime: Double,
        val reqEnd: Boolean,
    )

    /**
     * Filled by pullConversationFrame on the render thread and drained by
     * consumeFrameStarvationEvents.
     */
    private val frameStarvationEvents = mutableListOf<StarvationEvent>()
    /**
     * Lets only the first missing keyframe of an episode record an event. It is cleared when a
     * frame is found again or the events are consumed.
     */
    private var isFrameStarved = false
    /**
     * Copied into each StarvationEvent.
     */
    @Volatile internal var reqEnd = false

    /**
     * Latency record for one conversation. taps holds the wall-clock time at which each whole
     * second of audio had been sent, anims holds the time each keyframe batch arrived, and
     * report() sends both as one tracking event.
     */
    inner class AudioSendMeasure(
        val conversationId: String,
    ) {
        var bytesSent = 0
        private val taps = sortedMapOf<Int, Long>()
        private val anims = sortedMapOf<Int, Long>()
        private var animGroupCount = 0
        var endTime: Long = 0

        /**
         * Bytes, divided by the sample rate, then by 2 bytes per sample. At 16000 Hz, 32000 bytes
         * is 1.0 s.
         */
        val secondsSent get() = 1f * bytesSent / audioSampleRate / 2

        @Synchronized
        fun onAudioSent(bytes: Int, end: Boolean) {
            // The first call stamps second 0 as the start time. Later calls leave it as it is.
            if (!taps.containsKey(0)) taps[0] = System.currentTimeMillis()
            if (end) endTime = System.currentTimeMillis()
            bytesSent += bytes
            // Starts one past the largest second already stamped and stamps every whole second
            // this chunk crosses, all with the same time. If only second 0 is stamped and 2.5 s
            // have now been sent, seconds 1 and 2 are added.
            var second = (taps.keys.maxOrNull() ?: 0) + 1
            while (secondsSent >= second) {
                taps[second] = System.currentTimeMillis()
                second++
            }
        }

        @Synchronized
        fun onAnimationReceived() {
            // anims is keyed by batch number 0, 1, 2 and so on, in order of arrival.
            anims[animGroupCount] = System.currentTimeMillis()
            animGroupCount++
        }

        @Synchronized
        fun report() {
            // Reports only in DIRECT driving mode, and only when both audio and animation timings
            // exist. Entries are named tap_N and anim_N.
            if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) return
            if (!taps.any() || !anims.any()) return
            val tapEntries = taps.map { "tap_${it.key}" to it.value.toString() }
            val animEntries = anims.map { "anim_${it.key}" to it.value.toString() }
            SPLogger.track(
                LogLevel.ALL, "driving_service_latency",
                "dsm" to "direct",
                *(tapEntries + animEntries).toTypedArray(),
                "conversation_id" to this.conversationId
            )
        }
    }

    /**
     * Replaced by newConversation and stopPlay. Code that ran earlier may still hold the old
     * instance, which is why audioReceived compares instances.
     */
    private var conversationDataState = defaultConversationDataState()

    /**
     * Anchor for trackPlaybackPosition. A raw position of -1 or a read time of 0 means no anchor,
     * and the next read starts a new one.
     */
    private var lastAudioTrackPositionRaw: Int = -1
    private var lastAudioTrackReadTimeMs: Long = 0L
    private var estimatedPlaybackPosition: Double = 0.0
    /**
     * Makes the coarse-step warning log only once until the tracking is reset.
     */
    private var coarseStepDetectedLogged = false
    /**
     * 900 samples scaled by sampleRate / 16000 and rounded, with at least 1. At 44100 Hz this is
     * 2481.
     */
    private val largeAudioStepThresholdSamples: Int
        get() = (LARGE_AUDIO_STEP_SAMPLES_AT_16K * (audioSampleRate / 16000.0)).roundToInt()
            .coerceAtLeast(1)

    internal val audioTime: Double
        get() = try {
            audioTrack.playbackHeadPosition.toDouble() / audioSampleRate
        } catch (e: IllegalStateException) {
            0.0
        }

    init {
        // Only the field is set here. The track built above keeps whatever volume it was given
        // when it was created.
        currentVolume = 1F
        activeAnimation = ActiveAnimationState(
            type = AnimationType.IDLE,
            animation = idleAnimation,
            loop = true,
            transition = TransitionType.NONE,
            transitionDuration = 0f
        )
        // Gives the first generated blend a real start pose before anything has been rendered.
        lastRenderedFrame = idleAnimation.getFrameAt(0)
    }

    /**
     * A placeholder for when no conversation is running. Its AudioSendMeasure has no taps, so
     * report() returns early for it.
     */
    fun defaultConversationDataState() = ConversationDataState("")

    /**
     * The next renderSync captures idle positions again and fires the first-render callbacks
     * again.
     */
    fun resetFirstFrameState() {
        firstFrameRendered = false
    }

    internal fun setState(state: ConversationState, isFallback: Boolean = false) {
        // Repeating the current state does nothing and sends no callback.
        if (state != currentState) {
            currentState = state
            onAvatarState?.invoke(state, isFallback)
        }
    }

    /**
     * Returns a copy and clears the list. It also clears isFrameStarved, so a keyframe that is
     * still missing starts a new event.
     */
    internal fun consumeFrameStarvationEvents(): List<StarvationEvent> {
        if (frameStarvationEvents.isEmpty()) return emptyList()
        val events = frameStarvationEvents.toList()
        frameStarvationEvents.clear()
        isFrameStarved = false
        return events
    }

    /**
     * Zero bytes, which is silence in 16-bit PCM. At 16000 Hz and 0.2 s this is 16000 × 2 × 1 ×
     * 0.2 = 6400 bytes, or 3200 samples.
     */
    private fun emptyTransitionAudioData(duration: Float) = ByteArray((audioSampleRate * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS * duration).roundToInt())

    /**
     * Null until setup is called. Until then rendering only updates lastRenderedFrame.
     */
    private var surfaceView: AvatarView? = null

    fun setup(surfaceView: AvatarView) {
        this.surfaceView = surfaceView
    }

    private fun renderSync(frame: AnimationFrame) {
        // While paused, the last drawn frame stays on screen and lastRenderedFrame stays frozen.
        if (avatar.released || currentState == ConversationState.Paused) return

        // Updated before the surface checks, so later blends start from the pose the timeline has
        // reached, even while rendering is disabled.
        this.lastRenderedFrame = frame

        val surfaceView = this.surfaceView ?: return
        if (!surfaceView.isRenderingEnabled) return

        // If computing fails, the frame is skipped: nothing is drawn and no timing or first-frame
        // callbacks fire.
        val arr = try {
            avatarCore.computeFrameAsFloatArray(characterHandler, frame.toAvatarFrameParams())
        } catch (e: Exception) {
            SPLogger.e(TAG, "Cannot computeFrameAsFloatArray.", e)
            return
        }
        val afterCompute = System.currentTimeMillis()
        // The start is worked back from the compute time the core reports. idleMs is the gap since
        // the previous frame finished, and it is 0 for the first frame because lastFrameEndTime is
        // still 0.
        val renderStart = afterCompute - arr.computeTimeMs.toLong()
        val idleMs = if (lastFrameEndTime > 0L) (renderStart - lastFrameEndTime).toFloat() else 0f

        surfaceView.setSplatDataFromFloatArray(arr.points, arr.pointCount)
        val afterUpload = System.currentTimeMillis()
        surfaceView.renderFrame()
        // Stamp the presentation moment right after the frame is queued.
        surfaceView.recordPresentationTimestamp()
        val afterRender = System.currentTimeMillis()

        lastFrameEndTime = afterRender
        val gpuMs = surfaceView.lastGpuRenderMs
        val info = FrameRateMonitor.FrameRenderInfo(
            renderStartTime = renderStart,
            computeEndTime = afterCompute,
            uploadEndTime = afterUpload,
            renderEndTime = afterRender,
            gpuRenderMs = gpuMs,
            idleMs = idleMs
        )
        // The callback runs on Dispatchers.Default so listener work does not hold up the render
        // thread.
        onFrame?.let { fn -> coroutineScope.launch(Dispatchers.Default) { fn(info) } }

        // This runs once until resetFirstFrameState. Idle positions are taken from the first
        // computed frame, then the view and the listener are told.
        if (!firstFrameRendered) {
            firstFrameRendered = true
            extractAndSaveIdlePositions(arr, surfaceView)
            surfaceView.notifyFirstRendering()
            onFirstRendering?.invoke()
        }
    }

    /**
     * Wall-clock end of the previous rendered frame. 0 until the first frame has been drawn.
     */
    private var lastFrameEndTime: Long = 0L

    /**
     * Copies the x, y and z of each splat point into a packed array of pointCount × 3 floats for
     * the view.
     */
    private fun extractAndSaveIdlePositions(arr: AvatarSplatPointArray, surfaceView: AvatarView) {
        val pointCount = arr.pointCount
        val floatsPerPoint = 13 // floats per splat point, position first

        // Data may start with a 2-float header
        val dataStartOffset = if (arr.points.size == pointCount * floatsPerPoint) 0 else 2

        // If points has exactly pointCount × 13 floats, there is no header and reading starts at
        // index 0. Otherwise it starts at index 2.
        val positions = FloatArray(pointCount * 3)
        for (i in 0 until pointCount) {
            // With no header, point 2 reads floats 26, 27 and 28.
            val dataIndex = dataStartOffset + (i * floatsPerPoint)
            positions[i * 3] = arr.points[dataIndex + 0]       // x
            positions[i * 3 + 1] = arr.points[dataIndex + 1]   // y
            positions[i * 3 + 2] = arr.points[dataIndex + 2]   // z
        }

        surfaceView.setIdlePositions(positions)
    }

    /**
     * Changes the rate on the existing track instead of building a new one, registers the listener
     * again, and sets the buffer in frames, which is bytes / 2 for 16-bit mono. At 24000 Hz that
     * is 48000 bytes, or 24000 frames.
     */
    internal fun resetSampleRate(sampleRate: Int) {
        if (audioSampleRate != sampleRate) {
            SPLogger.i(TAG, "Reset sample rate from $audioSampleRate to $sampleRate")
            audioSampleRate = sampleRate
            audioTrack.setPlaybackRate(audioSampleRate)
            setAudioTrackCallback(audioTrack)
            audioTrack.setBufferSizeInFrames(getAudioTrackBufferSize(AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2)
        }
    }

    /**
     * Checks the id on the caller's thread, then does the queuing on the player dispatcher. A null
     * conversationId never equals the current id, so that audio is dropped.
     */
    internal fun audioReceived(
        audioData: ByteArray,
        conversationId: String?,
        end: Boolean
    ) {
        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "Audio data dropped because of different conversation, conversationId: $conversationId, currentConversationId: ${conversationDataState.id}.")
            return
        }
        val receivedState = conversationDataState
        coroutineScope.launch(playerDispatcher) {
            // The chunk is tagged with the conversation current when it was received, and is
            // dropped if that conversation has been replaced since. The audio loop drops any
            // chunk whose id no longer matches.
            if (conversationDataState !== receivedState) return@launch
            audioChannel.send(AudioData(receivedState.id, audioData))
            // Counted in samples. This total, which includes the leading silence, is the timeline
            // the end marker is measured on.
            conversationDataState.audioFramePushed += audioData.size / AUDIO_BYTES_PER_SAMPLE
            conversationDataState.audioSendMeasure.onAudioSent(audioData.size, end)
            // On the last chunk, the track's notification marker is set at the total pushed
            // samples, so onMarkerReached fires when it has played. The same value is kept in
            // endAudioSamples for the audio loop and the starvation check.
            if (end) {
                audioTrack.setNotificationMarkerPosition(conversationDataState.audioFramePushed)
                endAudioSamples = conversationDataState.audioFramePushed
            }
        }
    }

    /**
     * Must run on the player dispatcher because it updates audioFramePushed. The silence counts
     * toward the end marker position just like real audio.
     */
    private suspend fun sendEmptyTransitionAudioData(duration: Float) {
        val data = emptyTransitionAudioData(duration)
        audioChannel.send(AudioData(conversationDataState.id, data))
        conversationDataState.audioFramePushed += data.size / AUDIO_BYTES_PER_SAMPLE
    }

    /**
     * The end flag is set at once on the caller's thread. Frames are added on the player
     * dispatcher, so they stay in order with audio work.
     */
    internal fun framesReceived(flames: List<AnimationFrame>, conversationId: String?, isEnd: Boolean = false) {
        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "Flames dropped because of different conversation, conversationId: $conversationId, currentConversationId: ${conversationDataState.id}.")
            return
        }
        if (isEnd) conversationDataState.animationEnded = true
        // In fallback mode frames are only stored, with no start blend, so tryRecoverFromFallback
        // can find a keyframe ahead of the audio. Fallback mode has already started the
        // conversation.
        if (isFallbackMode) {
            coroutineScope.launch(playerDispatcher) {
                synchronized(keyframes) {
                    keyframes.addAll(flames)
                }
                conversationDataState.flameFramePushed += flames.size
            }
            return
        }

        coroutineScope.launch(playerDispatcher) {
            // The first batch is the one that arrives while flameFramePushed is 0. Any queued
            // blend, such as one from playAnimation, is dropped so the conversation's own start
            // blend is drawn from lastRenderedFrame.
            val isFirstFlame = conversationDataState.flameFramePushed == 0
            if (isFirstFlame && flames.isNotEmpty()) {
                synchronized(transitionFrames) {
                    if (transitionFrames.isNotEmpty()) transitionFrames.clear()
                }
            }
            // The start blend is put in front of the keyframes. Its 5 frames cover the 0.2 s of
            // silence that newConversation queued, so keyframe N still matches audio sample N ×
            // samples-per-keyframe.
            val actualFrames = makeTransitions(flames, isFirstFlame)
            synchronized(keyframes) {
                keyframes.addAll(actualFrames)
            }
            conversationDataState.flameFramePushed += actualFrames.size

            // If audio was paused for lack of frames and the keyframe at the current audio index
            // now exists, audio resumes at once instead of waiting for the next render tick.
            if (isAudioStalledForStarvation) {
                val idx = currentAudioFrameIndex()
                if (idx != null && peekKeyframe(idx) != null) resumeAudioFromStarvation()
            }
            conversationDataState.audioSendMeasure.onAnimationReceived()

            // An empty first batch still starts audio. flameFramePushed stays 0, though, so the
            // next non-empty batch is treated as the first again and gets a start blend.
            if (isFirstFlame) {
                SPLogger.i(TAG, "First flame frame received, starting conversation.")
                startConversation(flames.isNotEmpty())
            }
        }
    }

    /**
     * Only a non-empty first batch gets a 0.2 s linear blend from the last rendered pose to its
     * first keyframe. Any other batch is returned unchanged.
     */
    private fun makeTransitions(flames: List<AnimationFrame>, isFirstFlame: Boolean): List<AnimationFrame> {
        val newTransitionFrames = if (flames.isNotEmpty() && isFirstFlame) {
            genTransitionFlames(
                lastRenderedFrame, flames[0],
                START_TRANSITION_DURATION, false
            )
        } else {
            emptyList()
        }

        return newTransitionFrames + flames
    }

    fun newConversation(id: String) {
        // Any running conversation is stopped first, and a blend to IDLE is queued.
        interruptConversation()

        // Once the player is Idle, including right after the interruption above, the track is
        // released and rebuilt, so the playback head starts at 0 for the new keyframe timeline.
        if (currentState == ConversationState.Idle) {
            audioTrack.release()
            audioTrack = newAudioTrack()
        }

        SPLogger.track(LogLevel.ALL, "conversation_started",
            "avatar_id" to avatar.id,
            "conversation_id" to id
        )

        // The new state instance makes queued audio and frames for the old conversation drop out
        // in audioReceived and the audio loop.
        conversationDataState = ConversationDataState(id)
        resetPlaybackHeadTracking()

        // Queued on the player dispatcher, which runs tasks one at a time.
        coroutineScope.launch(playerDispatcher) {
            sendEmptyTransitionAudioData(START_TRANSITION_DURATION)
        }
    }

    /**
     * Does nothing if a loop is already running. The callback posts itself again on every vsync
     * and renders only when the pacing deadline has passed.
     */
    private fun startRenderLoop() {
        if (choreographerCallback != null) return
        nextRenderTimeNanos = 0L
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // A callback that stopRenderLoop has replaced or removed returns without posting
                // again, so the loop ends.
                if (choreographerCallback !== this) return
                // Render at most one frame per RENDER_FRAME_INTERVAL_NANOS.
                if (frameTimeNanos >= nextRenderTimeNanos) {
                    nextRenderTimeNanos =
                        if (nextRenderTimeNanos == 0L || frameTimeNanos - nextRenderTimeNanos > RENDER_FRAME_INTERVAL_NANOS) {
                            frameTimeNanos + RENDER_FRAME_INTERVAL_NANOS
                        } else {
                            nextRenderTimeNanos + RENDER_FRAME_INTERVAL_NANOS
                        }
                    renderCurrentFrame()
                }
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
        choreographerCallback = callback
        // Posted to the render thread so the callback is registered with that thread's
        // Choreographer, not the caller's.
        renderHandler.post { Choreographer.getInstance().postFrameCallback(callback) }
    }

    private fun stopRenderLoop() {
        // The field is cleared first, so a doFrame already queued sees the mismatch and stops. The
        // removal is posted to the render thread, which owns the Choreographer.
        val callback = choreographerCallback ?: return
        choreographerCallback = null
        renderHandler.post { Choreographer.getInstance().removeFrameCallback(callback) }
    }

    internal fun pauseRenderLoop() {
        stopRenderLoop()
    }

    internal fun resumeRenderLoop() {
        startRenderLoop()
    }

    internal fun renderCurrentFrame() {
        // Paused shows nothing new, and no index or transition frame is used up.
        if (currentState == ConversationState.Paused) return

        // Runs first each tick so that, on recovering, this same tick already renders from
        // keyframes.
        tryRecoverFromFallback()

        synchronized(transitionFrames) {
            // One transition frame is used per tick. When the last one is drawn and playback is
            // pending, the audio loop starts, so audio begins right after the blend.
            if (transitionFrames.isNotEmpty()) {
                val frame = transitionFrames.removeAt(0)
                renderSync(frame)
                if (transitionFrames.isEmpty() && playbackPending) {
                    playbackPending = false
                    startAudioLoop()
                }
                return
            }
        }

        // While a conversation plays normally, only keyframes are rendered. A null result draws
        // nothing, and the previous frame stays on screen.
        if (currentState == ConversationState.Playing && !isFallbackMode) {
            pullConversationFrame()?.let { renderSync(it) }
            return
        }

        val active = activeAnimation
        val animation = active.animation
        val frameCount = animation.frameCount

        // frameIndex past frameCount indexes a blend from the last frame back to the first. With
        // 100 frames and a 0.2 s LINEAR transition, indices 100 to 104 blend and 105 wraps to 0.
        // With NONE it wraps at 100.
        if (active.frameIndex < frameCount) {
            renderSync(animation.getFrameAt(active.frameIndex))
            active.frameIndex++
        } else if (active.loop) {
            val transitionFrameCount = (FLAME_FRAME_RATE * active.transitionDuration)
                .roundToInt().coerceAtLeast(2)
            val transitionIndex = active.frameIndex - frameCount
            if (transitionIndex < transitionFrameCount && active.transition != TransitionType.NONE) {
                val t = transitionIndex.toFloat() / (transitionFrameCount - 1)
                val transitionFrame = when (active.transition) {
                    TransitionType.LINEAR -> AnimationFrame.lerp(
                        animation.getFrameAt(frameCount - 1),
                        animation.getFrameAt(0), t
                    )
                    TransitionType.BEZIER -> AnimationFrame.bezierLerp(
                        animation.getFrameAt(frameCount - 1),
                        animation.getFrameAt(0), t
                    )
                    TransitionType.NONE -> animation.getFrameAt(0)
                }
                renderSync(transitionFrame)
                active.frameIndex++
            } else {
                active.frameIndex = 0
                renderSync(animation.getFrameAt(0))
                active.frameIndex++
            }
        } else {
            // A one-shot animation that has finished returns to looping IDLE with a 1.6 s bezier
            // blend, which is 40 frames.
            playAnimation(
                type = AnimationType.IDLE,
                loop = true,
                transition = TransitionType.BEZIER,
                transitionDuration = END_TRANSITION_DURATION
            )
        }
    }

    internal fun renderIdleFrameAt(frameIndex: Int) {
        // Maps any index, negative ones included, into range. With 100 frames, -1 becomes 99 and
        // 250 becomes 50. The lower bound of 1 avoids a modulo by zero.
        val count = idleAnimation.frameCount.coerceAtLeast(1)
        val normalized = (frameIndex % count + count) % count
        renderFrameForBenchmark(idleAnimation.getFrameAt(normalized))
    }

    /**
     * Draws through the benchmark path of the view without touching player state or timing
     * callbacks. Errors from computing the frame reach the caller.
     */
    internal fun renderFrameForBenchmark(frame: AnimationFrame) {
        val surfaceView = this.surfaceView ?: return
        val arr = avatarCore.computeFrameAsFloatArray(characterHandler, frame.toAvatarFrameParams())
        surfaceView.setSplatDataForBenchmark(arr.points, arr.pointCount)
        surfaceView.renderFrameForBenchmark()
    }

    internal fun renderIdleFrameForBenchmark(frameIndex: Int) {
        // Uses the same wrap-around as renderIdleFrameAt, so negative indices count back from the
        // end.
        val count = idleAnimation.frameCount.coerceAtLeast(1)
        val normalized = (frameIndex % count + count) % count
        renderFrameForBenchmark(idleAnimation.getFrameAt(normalized))
    }

    /**
     * Returns the keyframe matching the current audio position, interpolated between
     * neighbouring keyframes, or null when none is available yet (frame starvation).
     */
    private fun pullConversationFrame(): AnimationFrame? {
        try {
            val nowMs = SystemClock.elapsedRealtime()
            val audioTrackPosition = audioTrack.playbackHeadPosition
            val trackedPosition = trackPlaybackPosition(audioTrackPosition, nowMs)
            // Integer samples per keyframe, 640 at 16000 Hz. A smoothed position of 1600 gives
            // 2.5, so i0 = 2 and t = 0.5, which blends keyframes 2 and 3.
            val frameIndexFloat = trackedPosition.toFloat() / (audioSampleRate / FLAME_FRAME_RATE)
            val i0 = floor(frameIndexFloat).toInt().coerceAtLeast(0)
            val t = (frameIndexFloat - i0).coerceIn(0f, 1f)
            // Rounded, not floored, for progress logging and the conversation state.
            val playingFlameIndex = frameIndexFloat.roundToInt()
            conversationDataState.playingFlameIndex = playingFlameIndex
            // The lookup is skipped only when the same whole keyframe was already drawn and the
            // position sits exactly on it. Any fractional t interpolates again.
            if (i0 != lastRenderedFrameIndex || t > 0f) {
                var arrayIndex0 = i0 - keyframesOffset
                val (f0, f1) = synchronized(keyframes) {
                    if (keyframes.size > MAX_KEYFRAMES) {
                        // Trims only once the list is over 5000, removing frames more than 3000
                        // behind the current one. With offset 0, size 5200 and i0 4500, 1500 are
                        // removed, the offset becomes 1500, and the local index becomes 3000.
                        val elementsToRemove = (arrayIndex0 - KEYFRAMES_CLEANUP_THRESHOLD).coerceIn(0, keyframes.size)
                        if (elementsToRemove > 0) {
                            keyframes.subList(0, elementsToRemove).clear()
                            keyframesOffset += elementsToRemove
                            arrayIndex0 = i0 - keyframesOffset
                            SPLogger.d(TAG, "Cleaned up $elementsToRemove old frames (kept ${keyframes.size}, offset: $keyframesOffset)")
                        }
                    }
                    keyframes.getOrNull(arrayIndex0) to keyframes.getOrNull(arrayIndex0 + 1)
                }
                // Blending needs both neighbours. At the newest keyframe f1 is missing, so f0 is
                // shown as it is.
                val interpolated = if (f0 != null && f1 != null && t > 0f) AnimationFrame.lerp(f0, f1, t) else f0
                // A frame was found, so any starvation episode ends and audio resumes if it had
                // been paused for frames.
                if (interpolated != null) {
                    lastRenderedFrameIndex = i0
                    isFrameStarved = false
                    resumeAudioFromStarvation()
                    return interpolated
                }
                val totalKeyframes = synchronized(keyframes) { keyframes.size + keyframesOffset }
                val frameDiff = ceil(frameIndexFloat).toInt() - totalKeyframes
                // Missing frames after the last animation chunk are the tail, not starvation.
                val isTailNotStarvation = conversationDataState.animationEnded
                // Only the first missing frame of an episode is noted, with the smoothed audio
                // time in seconds.
                if (!isFrameStarved) {
                    isFrameStarved = true
                    val audioTimeSec = trackedPosition / audioSampleRate
                    if (!isTailNotStarvation) {
                        frameStarvationEvents.add(StarvationEvent(audioTimeSec, reqEnd))
                    }
                }
                // Audio is paused to wait for frames, except in the tail after the last animation
                // chunk, where audio plays on.
                if (!isTailNotStarvation) {
                    pauseAudioForStarvation()
                }
            }
            // Logs about once per second of keyframes, when the rounded index is a multiple of 25.
            if (playingFlameIndex % FLAME_FRAME_RATE == 0) {
                SPLogger.d(TAG, "AudioTrack position: $audioTrackPosition, playingFlameIndex: $playingFlameIndex")
            }
        } catch (e: IllegalStateException) {
            SPLogger.e(TAG, "Unable to get position from AudioTrack.", e)
        }
        return null
    }

    fun start() {
        SPLogger.i(TAG, "Starting animation player.")
        startRenderLoop()
    }

    // Render priority:
    // 1. Transition frames.
    // 2. Conversation keyframes while playing.
    // 3. The animation set by playAnimation() or the idle timeline.
    internal fun playAnimation(
        type: AnimationType,
        loop: Boolean = false,
        transition: TransitionType = TransitionType.LINEAR,
        transitionDuration: Float = 0.2f,
        force: Boolean = false
    ) {
        // Asking for a type missing from the map is logged and ignored, and the current animation
        // continues.
        val animation = animationMap[type]
        if (animation == null) {
            SPLogger.w(TAG, "Animation ${type.name} not available, ignoring playAnimation")
            return
        }
        // Asking again for the active type with the same loop setting changes nothing unless force
        // is set. scheduleTransitionToIdle uses force so IDLE restarts with a blend.
        if (!force && activeAnimation.type == type && activeAnimation.loop == loop) {
            SPLogger.d(TAG, "playAnimation: ${type.name} already active, skipping")
            return
        }
        SPLogger.i(TAG, "playAnimation: ${type.name}, loop=$loop, transition=$transition")

        // The new blend replaces any queued transition frames. It runs from the last rendered pose
        // to the new animation's first frame, and renderCurrentFrame draws it before the animation
        // starts at index 0.
        if (transition != TransitionType.NONE) {
            val transitionFrameList = genTransitionFlames(
                lastRenderedFrame,
                animation.getFrameAt(0),
                transitionDuration,
                useBezier = transition == TransitionType.BEZIER
            )
            synchronized(transitionFrames) {
                transitionFrames.clear()
                transitionFrames.addAll(transitionFrameList)
            }
        }

        // onAnimationState fires only when the type actually changes, not when the same type
        // restarts.
        val previousType = activeAnimation.type
        activeAnimation = ActiveAnimationState(
            type = type,
            animation = animation,
            loop = loop,
            transition = transition,
            transitionDuration = transitionDuration
        )

        if (type != previousType) {
            onAnimationState?.invoke(type)
        }
    }

    /**
     * Transition to idle without stopping audio playback.
     * @param transition Transition type from current position
     * @param transitionDuration Transition duration in seconds
     */
    internal fun stopAnimation(
        transition: TransitionType = TransitionType.BEZIER,
        transitionDuration: Float = END_TRANSITION_DURATION
    ) {
        SPLogger.i(TAG, "stopAnimation, transition=$transition")
        // Audio and the conversation keep going. Only the fallback animation changes to looping
        // IDLE.
        playAnimation(
            type = AnimationType.IDLE,
            loop = true,
            transition = transition,
            transitionDuration = transitionDuration
        )
    }

    /**
     * Switch to fallback playback without conversation keyframes.
     *
     * In this mode:
     * - MONO animation is used if available, otherwise a transition to IDLE
     * - New keyframes are still collected so playback can recover from fallback
     * @param conversationId The conversation to switch to fallback mode for
     */
    internal fun enableFallbackMode(conversationId: String?, reason: String = "empty_animation", conId: String = "") {
        // Does nothing if fallback is already on or if the id is not the current conversation's.
        if (isFallbackMode) return
        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "enableFallbackMode ignored, conversationId mismatch: $conversationId vs ${conversationDataState.id}")
            return
        }

        SPLogger.i(TAG, "Enabling fallback mode for conversation: $conversationId")
        isFallbackMode = true
        // Keyframes no longer set the pace, so audio paused for missing frames is resumed.
        resumeAudioFromStarvation()

        val hasMono = animationMap.containsKey(AnimationType.MONO)
        SPLogger.track(LogLevel.WARNING, "fallback_mode_entered",
            "avatar_id" to (avatar.id ?: ""),
            "reason" to reason,
            "connection_id" to conId,
            "conversation_id" to (conversationId ?: "")
        )

        // The conversation has already started. Audio still waiting for a blend starts now, then
        // MONO loops if there is one, or otherwise a forced blend to IDLE.
        if (currentState == ConversationState.Playing || currentState == ConversationState.Paused) {
            if (playbackPending) {
                startAudioLoop()
                playbackPending = false
            }
            if (hasMono) {
                playAnimation(
                    type = AnimationType.MONO,
                    loop = true,
                    transition = TransitionType.LINEAR
                )
            } else {
                scheduleTransitionToIdle()
            }
        } else {
            // No frames had started the conversation, so fallback starts the audio loop and
            // reports Playing with the fallback flag. Without MONO, the animation already active
            // stays as it is.
            startAudioLoop()
            setState(ConversationState.Playing, isFallback = true)
            if (hasMono) {
                playAnimation(
                    type = AnimationType.MONO,
                    loop = true,
                    transition = TransitionType.LINEAR
                )
            }
        }
    }

    fun interruptConversation() {
        // Does nothing while Idle.
        if (currentState != ConversationState.Playing && currentState != ConversationState.Paused) {
            SPLogger.w(TAG, "Trying to interrupt conversation while idle.")
            return
        }

        SPLogger.i(TAG, "Interrupting conversation.")
        // The IDLE blend is queued before stopPlay(false), which keeps transition frames, so the
        // avatar blends to idle after the audio has stopped.
        scheduleTransitionToIdle()
        stopPlay(false)
    }

    private fun scheduleTransitionToIdle() {
        // force restarts IDLE with its blend even when IDLE is already the active type.
        playAnimation(
            type = AnimationType.IDLE,
            loop = true,
            transition = TransitionType.BEZIER,
            transitionDuration = END_TRANSITION_DURATION,
            force = true
        )
    }

    var volume: Float
        get() = currentVolume
        set(value) {
            currentVolume = value
            audioTrack.setVolume(value)
        }

    fun pausePlayback() {
        // The track is paused only if it is initialized. The state becomes Paused only from
        // Playing, and renderSync then keeps the last frame on screen.
        audioTrack.withInitialized { pause() }
        if (currentState == ConversationState.Playing) {
            setState(ConversationState.Paused)
        }
    }

    fun resumePlayback() {
        // If audio is held for missing frames, it is not started again here.
        // resumeAudioFromStarvation plays it once frames arrive.
        if (!isAudioStalledForStarvation && audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) audioTrack.play()
        if (currentState == ConversationState.Paused) {
            setState(ConversationState.Playing)
        }
    }

    /**
     * Buffer size in bytes: one second of audio, or the device minimum if larger.
     */
    private fun getAudioTrackBufferSize(channelConfig: Int, audioFormat: Int): Int {
        // One second of 16-bit mono, 32000 bytes at 16000 Hz, unless the device minimum is larger.
        val minBufferSize = AudioTrack.getMinBufferSize(audioSampleRate, channelConfig, audioFormat)
        val bufferFor1Second = audioSampleRate * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS * 1
        val bufferSizeBytes = maxOf(bufferFor1Second, minBufferSize)
        return bufferSizeBytes
    }

    /**
     * Create Android AudioTrack for PCM 16-bit mono playback at the configured sample rate in STREAM mode.
     */
    private fun createAudioTrack(): AudioTrack {
        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val bufferSizeInBytes = getAudioTrackBufferSize(channelConfig, audioFormat)

        val newAudioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(audioSampleRate)
                    .setEncoding(audioFormat)
                    .setChannelMask(channelConfig)
                    .build()
            )
            .setBufferSizeInBytes(bufferSizeInBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        // The listener lets onMarkerReached end the conversation when the end marker is reached.
        setAudioTrackCallback(newAudioTrack)
        // Apply the current volume to the new track.
        newAudioTrack.setVolume(currentVolume)

        return newAudioTrack
    }

    /**
     * A provided track is used as it is returned, without the listener and volume that
     * createAudioTrack applies.
     */
    private fun newAudioTrack(): AudioTrack = audioTrackProvider?.invoke() ?: createAudioTrack()

    private fun setAudioTrackCallback(audioTrack: AudioTrack) {
        audioTrack.setPlaybackPositionUpdateListener(this)
    }

    override fun onMarkerReached(track: AudioTrack?) {
        // Callbacks from any track other than the current one are ignored.
        if (track != audioTrack) return
        interruptConversation()
    }

    override fun onPeriodicNotification(track: AudioTrack?) {}

    /**
     * Safely execute operations only when AudioTrack is in initialized state.
     */
    private fun AudioTrack.withInitialized(block: AudioTrack.() -> Unit) {
        // Any other state is only logged, and the block is skipped.
        if (this.state == AudioTrack.STATE_INITIALIZED) {
            this.block()
        } else {
            SPLogger.e(TAG, "AudioTrack is not initialized.")
        }
    }

    private fun releaseAndRecreateAudioTrack() {
        // Each step is wrapped separately, so one that throws, for example on a track that is
        // already released, does not stop the others. The new track starts with its head at 0.
        runCatching { audioTrack.setPlaybackPositionUpdateListener(null) }
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.stop() }
        runCatching { audioTrack.release() }
        audioTrack = newAudioTrack()
    }

    private fun startConversation(withAnimation: Boolean) {
        // If fallback mode was entered before the first frames arrived, keep it.
        if (isFallbackMode) {
            SPLogger.d(TAG, "startConversation skipped: already in fallback mode")
            return
        }
        // The audio loop is started before the state becomes Playing.
        startAudioLoop()
        setState(ConversationState.Playing)
    }

    /**
     * Written from the render thread and the player dispatcher. While set, audio is paused on
     * purpose and resumePlayback will not restart it.
     */
    @Volatile private var isAudioStalledForStarvation = false

    private fun startAudioLoop() {
        // Only one loop runs at a time.
        if (audioLoopJob != null) return
        val job = coroutineScope.launch(playerDispatcher) {
            // The track is captured once. stopPlay cancels this job before it replaces the track.
            val track = audioTrack
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                SPLogger.e(TAG, "AudioTrack is not initialized for play(). state=${track.state}")
                SPLogger.track(LogLevel.ERROR, "audio_track_invalid_state",
                    "description" to "AudioTrack play invalid state",
                    "audio_track_state" to track.state.toString()
                )
                // Clearing the job lets a later startAudioLoop call try again.
                audioLoopJob = null
                return@launch
            }
            try {
                track.play()
            } catch (e: IllegalStateException) {
                SPLogger.e(TAG, "Failed to start AudioTrack.", e)
                SPLogger.track(LogLevel.ERROR, "audio_track_play_failed",
                    "description" to (e.message ?: e.javaClass.simpleName)
                )
                audioLoopJob = null
                onError?.invoke(AvatarError.ServerError(e.message ?: "AudioTrack start failed"))
                return@launch
            }
            // Remainder of a partially written chunk, written before new data is taken.
            var pending: AudioData? = null
            // Set once a stall has been reported, so it is reported once per idle period.
            var stallReported = false
            // Total samples written to AudioTrack.
            var totalWrittenSamples = 0L
            // Set once the end of the conversation's audio has been handled.
            var endMarkerChecked = false
            while (true) {
                // Suspension point so cancellation can take effect.
                yield()
                // Respect external pause
                while (track.playState == AudioTrack.PLAYSTATE_PAUSED) {
                    // Checks every 100 ms. This covers both pausePlayback and the starvation
                    // pause, because both pause the track itself.
                    delay(100)
                }
                // The rest of a partly written chunk goes first. Otherwise the loop waits up to 2
                // s for new data.
                val data: AudioData = pending ?: run {
                    val received = withTimeoutOrNull(2000L) { audioChannel.receive() }
                    if (received == null) {
                        // No data for 2s - either conversation ended or we're stalled
                        if (!conversationDataState.ended && currentState == ConversationState.Playing && !stallReported) {
                            stallReported = true
                            val head = try {
                                track.playbackHeadPosition
                            } catch (e: Exception) {
                                -1
                            }
                            SPLogger.w(TAG, "Audio buffer stall: no data received for 2s, end=false, pushed=${conversationDataState.audioFramePushed}, head=$head")
                            SPLogger.track(LogLevel.WARNING, "audio_buffer_stall",
                                "avatar_id" to avatar.id,
                                "conversation_id" to conversationDataState.id,
                                "audio_frames_pushed" to conversationDataState.audioFramePushed.toString(),
                                "playback_head_position" to head.toString()
                            )
                        }
                    }
                    received
                } ?: continue
                // Data arrived, so a later 2 s gap can be reported again.
                stallReported = false
                pending = null

                // Filter out stale audio from a previous conversation, keep looping.
                if (data.conversationId != conversationDataState.id) continue

                // A non-blocking write returns the bytes accepted, which can be fewer than asked
                // for when the track buffer is full.
                val written = track.write(data.data, data.offset, data.size, AudioTrack.WRITE_NON_BLOCKING)
                if (written > 0) totalWrittenSamples += written / AUDIO_BYTES_PER_SAMPLE

                when {
                    // A negative result is an error code. The chunk is dropped and the loop goes
                    // on.
                    written < 0 -> {
                        SPLogger.e(TAG, "AudioTrack write error: $written")
                        SPLogger.track(LogLevel.ERROR, "audio_track_write_failed",
                            "description" to "AudioTrack write error",
                            "write_result" to written.toString()
                        )
                        continue
                    }
                    // A 6400-byte chunk with 4000 written keeps offset 4000 and size 2400 for the
                    // next pass, after waiting 100 ms for the buffer to drain.
                    written < data.size -> {
                        pending = AudioData(data.conversationId, data.data, data.offset + written, data.size - written)
                        delay(100)
                        continue
                    }
                    // Checked once, after a full write, once the end chunk has been recorded and
                    // written samples are within 1024 of the pushed total. With 50000 pushed,
                    // 48976 written is enough.
                    !endMarkerChecked
                        && conversationDataState.audioSendMeasure.endTime != 0L
                        && totalWrittenSamples >= conversationDataState.audioFramePushed.toLong() - 1024 -> {
                        endMarkerChecked = true
                        val target = endAudioSamples
                        // No end position was recorded. endMarkerChecked stays true, so the loop
                        // keeps writing without checking again.
                        if (target <= 0) continue
                        // Disable the marker; this loop ends the conversation itself.
                        runCatching { track.setNotificationMarkerPosition(0) }
                        // 2048 bytes is 1024 samples of silence, written every 50 ms to keep the
                        // head moving until the buffered real audio has played.
                        val silenceBuf = ByteArray(2048)
                        val deadline = SystemClock.elapsedRealtime() + 5000
                        // Feed silence until the playback head reaches the end, at most 5 s.
                        while (SystemClock.elapsedRealtime() < deadline) {
                            yield()
                            while (track.playState == AudioTrack.PLAYSTATE_PAUSED) delay(100)
                            val head = try {
                                track.playbackHeadPosition
                            } catch (e: Exception) {
                                -1
                            }
                            // The wait stops when the head reaches the end sample or cannot be
                            // read.
                            if (head < 0 || head >= target) break
                            runCatching { track.write(silenceBuf, 0, silenceBuf.size, AudioTrack.WRITE_NON_BLOCKING) }
                            delay(50)
                        }
                        // Leaving the loop reaches interruptConversation, which ends the
                        // conversation from inside this coroutine.
                        break
                    }
                    else -> continue
                }
            }
            interruptConversation()
        }
        audioLoopJob = job
    }

    fun stop() {
        SPLogger.i(TAG, "Stopping animation player.")
        // Audio and the conversation are reset first, then rendering stops.
        stopPlay()
        stopRenderLoop()
    }

    fun cleanup() {
        // The loop is cancelled, then runBlocking holds the calling thread until the loop
        // coroutine has finished on the player thread. Failures here do not stop the release steps
        // below.
        runCatching {
            val currentJob = audioLoopJob
            audioLoopJob = null
            currentJob?.cancel()
            if (currentJob != null) {
                // Block until the audio loop has finished after cancellation.
                runBlocking { currentJob.join() }
            }
        }
        runCatching { audioTrack.setPlaybackPositionUpdateListener(null) }
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.stop() }
        runCatching { audioTrack.release() }
        stopRenderLoop()
        // quitSafely still runs messages already due, such as the removal posted by
        // stopRenderLoop, before the looper ends.
        renderThread.quitSafely()
        runCatching { playerExecutor.shutdown() }
    }

    /**
     * Keyframes and blends are dropped, then the render thread gets up to 2 s to finish. A failed
     * or interrupted join is ignored.
     */
    suspend fun awaitComputationShutdown() {
        synchronized(keyframes) { keyframes.clear() }
        synchronized(transitionFrames) { transitionFrames.clear() }
        // Wait up to 2 s for the render thread to exit.
        runCatching { renderThread.join(2_000) }
    }

    private fun stopPlay(clearTransition: Boolean = true) {
        // Latency is reported before the conversation state is replaced.
        conversationDataState.audioSendMeasure.report()

        val currentAudioLoopJob = audioLoopJob
        currentAudioLoopJob?.cancel()
        audioLoopJob = null
        // Without an end target, pauseAudioForStarvation no longer treats any position as the
        // tail.
        endAudioSamples = 0

        // The new track's head starts at 0, matching the reset keyframesOffset and the head
        // tracking below.
        releaseAndRecreateAudioTrack()

        flushState(clearTransition)
        resetPlaybackHeadTracking()
        conversationDataState = defaultConversationDataState()
        isFallbackMode = false

        activeAnimation = ActiveAnimationState(
            type = AnimationType.IDLE,
            animation = idleAnimation,
            loop = true,
            transition = TransitionType.NONE,
            transitionDuration = 0f
        )
        playbackPending = false

        // A pending stall is cleared and its listener is told it has ended, so the UI does not
        // stay in a stalled state.
        if (isAudioStalledForStarvation) {
            isAudioStalledForStarvation = false
            onPlaybackStall?.invoke(false)
        }
        // This is last, so Idle observers see a player that has already been fully reset.
        setState(ConversationState.Idle)
    }

    private fun flushState(clearTransition: Boolean = true) {
        @Suppress("ControlFlowWithEmptyBody")
        while (audioChannel.tryReceive().getOrNull() != null) {
        }
        synchronized(keyframes) { keyframes.clear() }
        // interruptConversation passes false to keep the IDLE blend it has just queued.
        if (clearTransition) {
            synchronized(transitionFrames) { transitionFrames.clear() }
        }
        keyframesOffset = 0
        lastRenderedFrameIndex = -1
    }

    private fun resetPlaybackHeadTracking() {
        // The next trackPlaybackPosition call anchors again on the raw head.
        lastAudioTrackPositionRaw = -1
        lastAudioTrackReadTimeMs = 0L
        estimatedPlaybackPosition = 0.0
        coarseStepDetectedLogged = false
    }

    private fun pauseAudioForStarvation() {
        // Does nothing if already paused for frames, or in the tail where the head has passed the
        // end sample.
        if (isAudioStalledForStarvation) return
        val head = try {
            audioTrack.playbackHeadPosition
        } catch (e: Exception) {
            -1
        }
        if (endAudioSamples > 0 && head >= endAudioSamples) return
        try {
            // Audio is paused only if it is actually playing, so a user pause is not taken over
            // and later resumed by starvation handling.
            if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) return
            audioTrack.pause()
        } catch (e: IllegalStateException) {
            SPLogger.e(TAG, "Failed to pause AudioTrack on frame starvation.", e)
            return
        }
        isAudioStalledForStarvation = true
        SPLogger.i(TAG, "Frame starvation: paused audio, waiting for frames.")
        onPlaybackStall?.invoke(true)
    }

    private fun resumeAudioFromStarvation() {
        if (!isAudioStalledForStarvation) return
        // The flag is cleared even when the user has paused, so a later resumePlayback can start
        // the track.
        isAudioStalledForStarvation = false
        // The wall-clock anchor predates the starvation pause - reset so the
        // next read re-anchors.
        resetPlaybackHeadTracking()
        // Audio resumes only if the user has not paused. Either way, onPlaybackStall(false)
        // reports the end of the stall.
        if (currentState != ConversationState.Paused) {
            try {
                if (audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) audioTrack.play()
            } catch (e: IllegalStateException) {
                SPLogger.e(TAG, "Failed to resume AudioTrack after frame starvation.", e)
            }
            SPLogger.i(TAG, "Frame starvation recovered: resumed audio.")
        } else {
            SPLogger.i(TAG, "Frame starvation recovered but user-paused: audio stays paused until resume.")
        }
        onPlaybackStall?.invoke(false)
    }

    private fun currentAudioFrameIndex(): Int? {
        return try {
            // Rounded, so during fallback checks it can be one ahead of the floor that
            // pullConversationFrame uses. It also moves the smoothing anchor as a side effect.
            val position = trackPlaybackPosition(audioTrack.playbackHeadPosition, SystemClock.elapsedRealtime())
            (position.toFloat() / (audioSampleRate / FLAME_FRAME_RATE)).roundToInt()
        } catch (_: IllegalStateException) {
            null
        }
    }

    private fun peekKeyframe(absoluteIndex: Int): AnimationFrame? {
        synchronized(keyframes) {
            // Returns null for indices already trimmed or not yet received.
            val localIdx = absoluteIndex - keyframesOffset
            return if (localIdx >= 0 && localIdx < keyframes.size) keyframes[localIdx] else null
        }
    }

    private fun replaceKeyframes(from: Int, until: Int, newFrames: List<AnimationFrame>) {
        synchronized(keyframes) {
            val localFrom = from - keyframesOffset
            val localUntil = until - keyframesOffset
            // A range that is empty or reaches outside the keyframes currently held is ignored.
            if (localFrom < 0 || localUntil > keyframes.size || localFrom >= localUntil) return
            keyframes.subList(localFrom, localUntil).clear()
            keyframes.addAll(localFrom, newFrames)
        }
    }

    /**
     * Leave fallback mode once a keyframe exists ahead of the audio position,
     * replacing the keyframes in [audioIdx, audioIdx + lookahead) with a blend from
     * the last rendered pose to that keyframe, which avoids a hard snap.
     */
    private fun tryRecoverFromFallback() {
        if (!isFallbackMode) return
        val freezePose = lastRenderedFrame
        // With audioIdx 100 and a lookahead of 5, keyframe 105 must exist. Keyframes 100 to 104
        // are then replaced with blends at t = 0, 0.2, 0.4, 0.6 and 0.8 from the frozen pose to
        // keyframe 105, which follows on.
        val audioIdx = currentAudioFrameIndex() ?: return
        val targetIdx = audioIdx + FALLBACK_RECOVERY_LOOKAHEAD_FRAMES
        val targetFrame = peekKeyframe(targetIdx) ?: return
        val recoveryFrames = (0 until FALLBACK_RECOVERY_LOOKAHEAD_FRAMES).map { offset ->
            val t = offset.toFloat() / FALLBACK_RECOVERY_LOOKAHEAD_FRAMES
            AnimationFrame.lerp(freezePose, targetFrame, t)
        }
        replaceKeyframes(audioIdx, targetIdx, recoveryFrames)
        isFallbackMode = false
        // MONO or IDLE blends are dropped so the keyframes take over on this same tick.
        synchronized(transitionFrames) { transitionFrames.clear() }
        // Playing is reported again without the fallback flag.
        setState(ConversationState.Playing)
        SPLogger.i(TAG, "Fallback recovery: audioIdx=$audioIdx target=$targetIdx lookahead=$FALLBACK_RECOVERY_LOOKAHEAD_FRAMES")
    }

    /**
     * Coarse-step smoothing for AudioTrack playbackHeadPosition.
     * When the reported position jumps by at least the threshold, predict the
     * position using wall-clock time and clamp it to a +/-threshold window
     * around the reported value.
     */
    private fun trackPlaybackPosition(rawPosition: Int, nowMs: Long): Double {
        // The first read, or the first after a reset, anchors on the raw value.
        if (lastAudioTrackPositionRaw < 0 || lastAudioTrackReadTimeMs == 0L) {
            lastAudioTrackPositionRaw = rawPosition
            lastAudioTrackReadTimeMs = nowMs
            estimatedPlaybackPosition = rawPosition.toDouble()
            return estimatedPlaybackPosition
        }

        // A backwards step counts as no movement, and a clock that moved back counts as no time
        // passed.
        val rawDeltaSamples = (rawPosition - lastAudioTrackPositionRaw).coerceAtLeast(0)
        val elapsedMs = (nowMs - lastAudioTrackReadTimeMs).coerceAtLeast(0)
        // The estimate moves forward by elapsed time. 20 ms at 16000 Hz adds 320 samples.
        val predictedByWallClock = estimatedPlaybackPosition +
            elapsedMs * audioSampleRate.toDouble() / 1000.0
        val threshold = largeAudioStepThresholdSamples

        // At 16000 Hz the threshold is 900. A jump of 1024 samples uses the time-based estimate,
        // kept within 900 samples of the raw value. Smaller steps use the raw value as it is.
        val smoothed = if (rawDeltaSamples >= threshold) {
            if (!coarseStepDetectedLogged) {
                coarseStepDetectedLogged = true
                SPLogger.w(
                    TAG,
                    "Coarse playback-head smoothing active " +
                        "(sampleRate=$audioSampleRate, threshold=$threshold, delta=$rawDeltaSamples)"
                )
            }
            predictedByWallClock.coerceIn(
                rawPosition.toDouble() - threshold,
                rawPosition.toDouble() + threshold
            )
        } else {
            rawPosition.toDouble()
        }

        // The result becomes the anchor for the next read.
        estimatedPlaybackPosition = smoothed
        lastAudioTrackPositionRaw = rawPosition
        lastAudioTrackReadTimeMs = nowMs
        return estimatedPlaybackPosition
    }
}
