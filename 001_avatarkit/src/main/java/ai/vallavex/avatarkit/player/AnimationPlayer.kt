package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.AnimationType
import ai.vallavex.avatarkit.Avatar
import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.AvatarView
import ai.vallavex.avatarkit.ClockSync
import ai.vallavex.avatarkit.DrivingServiceMode
import ai.vallavex.avatarkit.FrameStarvationMode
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
import java.util.SortedMap
import java.util.concurrent.ExecutorService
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
 * Per-character animation state machine.
 *
 * Plays conversation audio through an [AudioTrack] and renders animation frames in sync with
 * the audio playback position; outside conversations it loops the active animation. The audio
 * loop runs on a coroutine dispatched onto a dedicated single-thread executor; rendering is
 * driven by a Choreographer frame callback posted from a dedicated render thread.
 */
class AnimationPlayer(
    private val context: Context,
    private val avatar: Avatar,
    private val coroutineScope: CoroutineScope,
    private val animationMap: Map<AnimationType, AvatarAnimation>,
    private val characterHandler: Long,
    private val avatarCore: AvatarCore,
    /** Optional AudioTrack factory; createAudioTrack() is used when null or when it yields null. */
    internal val audioTrackProvider: (() -> AudioTrack?)? = null,
) : AudioTrack.OnPlaybackPositionUpdateListener {

    companion object {
        private const val TAG = "Player"
        private const val FLAME_FRAME_RATE = 25
        /**
         * About 1/30 s, the render pacing interval, independent of the 25 fps animation data rate.
         */
        private const val RENDER_FRAME_INTERVAL_NANOS = 33_333_333L
        private const val START_TRANSITION_DURATION = 0.2f
        private const val END_TRANSITION_DURATION = 1.6f
        private const val AUDIO_BYTES_PER_SAMPLE = 2
        private const val AUDIO_CHANNELS = 1
        private const val MAX_KEYFRAMES = 5000
        private const val KEYFRAMES_CLEANUP_THRESHOLD = 3000
        /**
         * 0.2 × 25 = 5 frames of look-ahead and blend length for fallback recovery.
         */
        private val FALLBACK_RECOVERY_LOOKAHEAD_FRAMES =
            (START_TRANSITION_DURATION * FLAME_FRAME_RATE).roundToInt()
        private const val LARGE_AUDIO_STEP_SAMPLES_AT_16K = 900

        private fun genTransitionFlames(
            start: AnimationFrame,
            end: AnimationFrame,
            duration: Float,
            useBezier: Boolean = true,
        ): List<AnimationFrame> {
            // At least 2 frames, so count - 1 is never 0 and both endpoints are included. For
            // example, 25 × 0.2 = 5 frames at progress 0, 0.25, 0.5, 0.75 and 1. A duration of 1.6
            // gives 40 frames.
            val count = (FLAME_FRAME_RATE * duration).roundToInt().coerceAtLeast(2)
            val progresses = (0 until count).map { it.toFloat() / (count - 1) }
            return progresses.map { p ->
                if (useBezier) {
                    AnimationFrame.bezierLerp(start, end, p)
                } else {
                    AnimationFrame.lerp(start, end, p)
                }
            }
        }
    }

    /** Dedicated single-thread executor backing the player's coroutine dispatcher. */
    private val playerExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AnimationPlayer-${System.identityHashCode(this)}")
    }
    private val playerDispatcher: ExecutorCoroutineDispatcher = playerExecutor.asCoroutineDispatcher()

    private var audioSampleRate: Int = AvatarSDK.config.audioFormat.sampleRate
    // Pre-create audio track for session.
    private var audioTrack: AudioTrack = newAudioTrack()
    private var currentVolume: Float = 1.0f
    private var audioLoopJob: Job? = null

    // Choreographer render loop.
    @Volatile
    private var choreographerCallback: Choreographer.FrameCallback? = null
    private var nextRenderTimeNanos: Long = 0L

    // Dedicated HandlerThread for the render loop.
    private val renderThread = HandlerThread("RenderLoop-${System.identityHashCode(this)}").also { it.start() }
    private val renderHandler = Handler(renderThread.looper)

    internal val transitionFrames: MutableList<AnimationFrame> = mutableListOf()
    private val idleAnimation: AvatarAnimation =
        animationMap[AnimationType.IDLE] ?: error("AnimationType.IDLE must be present in animationMap")

    private var activeAnimation: ActiveAnimationState = ActiveAnimationState(
        type = AnimationType.IDLE,
        animation = idleAnimation,
        loop = true,
        transition = TransitionType.NONE,
        transitionDuration = 0.0f,
    )

    // Current frame, used as the start point of transitions and fallback recovery interpolation.
    @Volatile
    internal var currentFrame: AnimationFrame = idleAnimation.getFrameAt(0)

    @Volatile
    internal var currentState: ConversationState = ConversationState.Idle
        private set

    /**
     * Int.MAX_VALUE is kotlinx's unlimited capacity, so send never suspends and audio is never
     * dropped for lack of space.
     */
    private val audioChannel: Channel<AudioData> = Channel(capacity = Int.MAX_VALUE)
    internal val keyframes: ArrayList<AnimationFrame> = arrayListOf()
    private var keyframesOffset: Int = 0
    private var lastRenderedFrameIndex: Int = -1
    // Whether the player is in fallback mode (audio playing without conversation frames).
    // Read by consumePlaybackQualityData() for telemetry.
    @Volatile
    internal var isFallbackMode: Boolean = false

    // Frame starvation event tracking for quality report
    private val frameStarvationEvents = mutableListOf<StarvationEvent>()
    private var isFrameStarved: Boolean = false

    // Track when playback starts (Playing state entered) and ends (Idle state entered)
    @Volatile
    private var playbackStartedAt: Long = 0L
    @Volatile
    private var playbackEndedAt: Long = 0L
    // Guard flag: ensures playbackStartedAt is only set on the FIRST transition to Playing per conversation.
    // In fallback mode, startAudioLoop() is also called directly (not via startConversation), so both
    // callers can trigger Idle→Playing — without this guard, a second call would overwrite the timestamp.
    private var playbackStartRecorded: Boolean = false

    // Audio buffer stall event tracking.
    // When the audio loop receives no data from audioChannel for 2s while Playing and the
    // conversation has not ended, record a stall entry.
    data class AudioStallEvent(
        val startTs: Long,
        val framesAtEnter: Int,
        val enterMono: Long,
        var durationMs: Long? = null,
        var framesAtRecover: Int? = null,
    )
    private val audioStallEvents = mutableListOf<AudioStallEvent>()

    // Trace action records: populated at event time, consumed during quality report.
    data class TraceSendAction(val startTs: Long, val endTs: Long, val audioMs: Long)
    data class TraceRecvAction(val startTs: Long, val endTs: Long, val frames: Int)
    data class TraceCodecAction(val startTs: Long, val endTs: Long, val pcmBytes: Int)
    private val traceSends = mutableListOf<TraceSendAction>()
    private val traceRecvs = mutableListOf<TraceRecvAction>()
    private val traceDecodes = mutableListOf<TraceCodecAction>()
    private val traceEncodes = mutableListOf<TraceCodecAction>()

    // Pending structured quality data captured by stopPlay() before conversationDataState
    // is reset to defaultConversationDataState().
    @Volatile
    private var pendingPlaybackQuality: PlaybackQualityData? = null
    /** Returns and clears the pending playback quality data. */
    internal fun takePlaybackQualityData(): PlaybackQualityData? {
        val d = pendingPlaybackQuality
        pendingPlaybackQuality = null
        return d
    }

    // Reported as audioEnded in the playback quality data.
    @Volatile
    internal var reqEnd: Boolean = false

    @Volatile
    internal var frameStarvationMode: FrameStarvationMode = FrameStarvationMode.AUDIO_INDEPENDENT
    @Volatile
    private var isAudioStalledForStarvation: Boolean = false

    /** Creates PlaybackQualityData from current state and clears internal tracking collections. */
    private fun consumePlaybackQualityData(): PlaybackQualityData {
        val state = conversationDataState
        // Capture audio_duration_ms BEFORE state is reset to defaultConversationDataState()
        val sr = audioSampleRate
        // Samples to ms. For example, 32000 pushed samples at 16 kHz give 2000 ms. A rate of 0
        // reports 0.
        val audioDurationMs = if (sr > 0) {
            (state.audioFramePushed * 1000L) / (1L * sr)
        } else 0L

        val data = PlaybackQualityData(
            serverFrameCount = state.serverFrameCount,
            audioDurationMs = audioDurationMs,
            audioEnded = reqEnd,
            animationEnded = state.animationEnded,
            isFallback = isFallbackMode,
            endReason = endReason,
            starvation = consumeFrameStarvationEvents(),
            audioStall = consumeAudioStallEvents(),
            latency = state.audioSendMeasure.latencyMap(),
            traceSends = synchronized(traceSends) { traceSends.toList().also { traceSends.clear() } },
            traceRecvs = synchronized(traceRecvs) { traceRecvs.toList().also { traceRecvs.clear() } },
            traceDecodes = synchronized(traceDecodes) { traceDecodes.toList().also { traceDecodes.clear() } },
            traceEncodes = synchronized(traceEncodes) { traceEncodes.toList().also { traceEncodes.clear() } },
            playbackStartedAt = playbackStartedAt,
            playbackEndedAt = playbackEndedAt,
        )
        // Reset playback timing for next conversation
        playbackStartRecorded = false
        playbackStartedAt = 0L
        playbackEndedAt = 0L
        return data
    }

    data class PlaybackQualityData(
        val serverFrameCount: Int,
        val audioDurationMs: Long,
        val audioEnded: Boolean,
        val animationEnded: Boolean,
        val isFallback: Boolean,
        val endReason: String,
        val starvation: List<StarvationEvent>,
        val audioStall: List<AudioStallEvent>,
        val latency: Map<String, Long>,
        val traceSends: List<TraceSendAction>,
        val traceRecvs: List<TraceRecvAction>,
        val traceDecodes: List<TraceCodecAction>,
        val traceEncodes: List<TraceCodecAction>,
        val playbackStartedAt: Long,
        val playbackEndedAt: Long,
    )

    data class StarvationEvent(
        val audioTime: Double,
        val reqEnd: Boolean,
        val startTs: Long,
        val framesAtEnter: Int,
        val enterMono: Long,
        var durationMs: Long? = null,
        var framesAtRecover: Int? = null,
    )

    /** Audio data received from audioChannel. */
    class AudioData(
        val conversationId: String,
        val data: ByteArray,
        val offset: Int = 0,
        val size: Int = data.size,
    )

    /**
     * Tracks audio send statistics including latency measurement.
     * Uses monotonic time for latency calculation.
     */
    inner class AudioSendMeasure(
        val conversationId: String,
    ) {
        var bytesSent: Int = 0

        @Suppress("MemberVisibilityCanBePrivate")
        val secondsSent: Float
            get() = (1.0f * bytesSent) / audioSampleRate / AUDIO_BYTES_PER_SAMPLE / AUDIO_CHANNELS

        private val taps: SortedMap<Int, Long> = sortedMapOf()
        private val anims: SortedMap<Int, Long> = sortedMapOf()
        private var animGroupCount: Int = 0

        // Set when the last audio chunk of the conversation is sent.
        var endTime: Long = 0L

        @Synchronized
        fun onAudioSent(pcmBytes: Int, end: Boolean, audioMs: Long) {
            val nowTs = ClockSync.monoNow()
            // Tap 0 is the time of the first send. Tap k is the time the k-th whole second of
            // audio was sent.
            if (!taps.containsKey(0)) {
                taps[0] = nowTs
            }
            if (end) {
                endTime = System.currentTimeMillis()
            }
            bytesSent += pcmBytes
            // Starts after the highest tap already taken. A single chunk crossing several seconds
            // stamps each of them with the same time. For example, 32000 bytes at 16 kHz is 1.0 s,
            // which adds tap 1.
            var secIdx = (taps.keys.maxOrNull() ?: 0) + 1
            while (secondsSent >= secIdx) {
                taps[secIdx] = ClockSync.monoNow()
                secIdx++
            }
            recordTraceSend(nowTs, ClockSync.monoNow(), audioMs)
        }

        @Synchronized
        fun onAnimationReceived() {
            anims[animGroupCount] = ClockSync.monoNow()
            animGroupCount++
        }

        @Synchronized
        fun latencyMap(): Map<String, Long> {
            // Latency is reported only in DIRECT driving mode and only when both sends and
            // animation arrivals were seen.
            if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) {
                return emptyMap()
            }
            if (taps.isEmpty() || anims.isEmpty()) {
                return emptyMap()
            }
            val out = linkedMapOf<String, Long>()
            for ((k, v) in taps) {
                out["tap_$k"] = ClockSync.resolveMono(v)
            }
            for ((k, v) in anims) {
                out["anim_$k"] = ClockSync.resolveMono(v)
            }
            return out
        }
    }

    /** Per-conversation state. */
    inner class ConversationDataState(
        val id: String,
        val audioSendMeasure: AudioSendMeasure = AudioSendMeasure(id),
        var audioFramePushed: Int = 0,
        var flameFramePushed: Int = 0,
        var serverFrameCount: Int = 0,
        var playingFlameIndex: Int = 0,
        var animationEnded: Boolean = false,
    ) {
        /**
         * A conversation counts as ended once its last audio chunk was sent. Its playback may
         * still continue.
         */
        val ended: Boolean
            get() = audioSendMeasure.endTime != 0L
    }

    /** Player-level conversation state: Idle/Playing/Paused. */
    enum class ConversationState {
        Idle, Playing, Paused
    }

    private var conversationDataState: ConversationDataState = defaultConversationDataState()

    private var lastAudioTrackPositionRaw: Int = -1
    private var lastAudioTrackReadTimeMs: Long = 0L
    private var estimatedPlaybackPosition: Double = 0.0
    private var coarseStepDetectedLogged: Boolean = false
    private var lastFrameEndTime: Long = 0L

    @Volatile
    internal var endReason: String = "completed"
    @Volatile
    private var endAudioSamples: Int = 0

    /**
     * Fires for any avatar playback state change.
     * The second argument is true when the change comes from fallback mode.
     */
    var onAvatarState: ((ConversationState, Boolean) -> Unit)? = null

    /** Fires when the active animation type changes. */
    var onAnimationState: ((AnimationType) -> Unit)? = null

    /** Fires whenever the player reports a runtime error to the host app. */
    var onError: ((AvatarError) -> Unit)? = null
    /** Fires when audio playback stalls waiting for frames, or recovers. */
    var onPlaybackStall: ((isStalled: Boolean) -> Unit)? = null

    /** Fires after the first successful frame renders. */
    var onFirstRendering: (() -> Unit)? = null
    /** Receives per-frame timing data; invoked on Dispatchers.Default. */
    var onFrame: ((FrameRateMonitor.FrameRenderInfo) -> Unit)? = null

    private var surfaceView: AvatarView? = null
    private var firstFrameRendered: Boolean = false

    /** When set, the audio loop starts once the pending transition frames have drained. */
    @Volatile
    internal var playbackPending: Boolean = false

    /**
     * Whether this player is in pure rendering mode (test-only).
     * When true, renderCurrentFrame does nothing and rendering is driven externally.
     */
    @Volatile
    internal var isPureRenderingMode: Boolean = false

    /** Create new player. Uses the AudioTrack provider when it yields a track, the system API otherwise. */
    private fun newAudioTrack(): AudioTrack = audioTrackProvider?.invoke() ?: createAudioTrack()

    /** Reset per-session first-flame gating before binding a freshly created Avatar. */
    fun resetFirstFrameState() {
        firstFrameRendered = false
    }

    /** Set state to new state. Ignore if same state. Inform avatar-level state listener. */
    internal fun setState(state: ConversationState, isFallback: Boolean = false) {
        // Same-state calls return here, so listeners see only real changes.
        if (currentState == state) return
        currentState = state
        // Record playback start time on the first transition to Playing.
        if (state == ConversationState.Playing && !playbackStartRecorded) {
            playbackStartRecorded = true
            playbackStartedAt = ClockSync.resolveMono(ClockSync.monoNow())
        }
        onAvatarState?.invoke(state, isFallback)
    }

    // Trace recording: populate action trace lists during normal flow (cheap, lock-protected).
    internal fun recordTraceSend(startTs: Long, endTs: Long, audioMs: Long) {
        synchronized(traceSends) {
            traceSends.add(TraceSendAction(startTs, endTs, audioMs))
        }
    }

    internal fun recordTraceDecode(startTs: Long, endTs: Long, pcmBytes: Int) {
        synchronized(traceDecodes) {
            traceDecodes.add(TraceCodecAction(startTs, endTs, pcmBytes))
        }
    }

    internal fun recordTraceEncode(startTs: Long, endTs: Long, pcmBytes: Int) {
        synchronized(traceEncodes) {
            traceEncodes.add(TraceCodecAction(startTs, endTs, pcmBytes))
        }
    }

    /** Consume all audio stall events (drain and reset). */
    internal fun consumeAudioStallEvents(): List<AudioStallEvent> {
        if (audioStallEvents.isEmpty()) return emptyList()
        val copy = audioStallEvents.toList()
        audioStallEvents.clear()
        return copy
    }

    /** Consume all frame starvation events accumulated since last consume (drain and reset). */
    internal fun consumeFrameStarvationEvents(): List<StarvationEvent> {
        // Also clears isFrameStarved, so an episode still open when the report is taken does not
        // carry into the next one.
        isFrameStarved = false
        return synchronized(frameStarvationEvents) {
            if (frameStarvationEvents.isEmpty()) {
                emptyList()
            } else {
                frameStarvationEvents.toList().also { frameStarvationEvents.clear() }
            }
        }
    }

    private fun emptyTransitionAudioData(duration: Float): ByteArray {
        // Bytes for a span of mono 16-bit silence. For example, 0.2 s at 16 kHz gives 16000 × 2 ×
        // 0.2 = 6400 bytes.
        val size = (audioSampleRate * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS * duration).roundToInt()
        return ByteArray(size)
    }

    /** Sets the view frames are rendered into. */
    fun setup(surfaceView: AvatarView) {
        this.surfaceView = surfaceView
    }

    /** Renders a frame and updates current player state. */
    private fun renderSync(frame: AnimationFrame) {
        if (avatar.released || currentState == ConversationState.Paused) return
        // Update currentFrame for fallback recovery interpolation
        currentFrame = frame
        val sv = surfaceView ?: return
        if (!sv.isRenderingEnabled()) return

        val splatArray = try {
            avatarCore.computeFrameAsFloatArray(characterHandler, frame.toAvatarFrameParams())
        } catch (e: Exception) {
            SPLogger.e(TAG, "Cannot computeFrameAsFloatArray.", e)
            return
        }
        val tAfterCompute = System.currentTimeMillis()
        // t0 reconstructed from compute end minus compute duration.
        val tPreprocessStart = tAfterCompute - splatArray.computeTimeMs.toLong()
        // preIdleMs = gap between previous frame end and this frame start.
        val preIdleMs = if (lastFrameEndTime > 0L) (tPreprocessStart - lastFrameEndTime).toFloat() else 0f
        sv.setSplatDataFromFloatArray(splatArray.points, splatArray.pointCount)
        val tAfterUploadSplat = System.currentTimeMillis()
        sv.renderFrame()
        sv.recordPresentationTimestamp()
        val tAfterVulkanRender = System.currentTimeMillis()
        lastFrameEndTime = tAfterVulkanRender
        val gpuRenderMs = sv.lastGpuRenderMs

        // Emit per-frame timing via the onFrame callback.
        val frameInfo = FrameRateMonitor.FrameRenderInfo(
            t0 = tPreprocessStart,
            t1 = tAfterCompute,
            t2 = tAfterUploadSplat,
            t3 = tAfterVulkanRender,
            t8 = gpuRenderMs,
            preIdleMs = preIdleMs,
        )
        // The callback is launched on Dispatchers.Default so slow listeners cannot delay
        // rendering.
        onFrame?.let { cb -> coroutineScope.launch(Dispatchers.Default) { cb(frameInfo) } }

        if (!firstFrameRendered) {
            firstFrameRendered = true
            // Extract idle positions once at the first frame.
            extractAndSaveIdlePositions(splatArray, sv)
            sv.notifyFirstRendering()
            onFirstRendering?.invoke()
        }
    }

    /**
     * Extracts x, y, z (indices 0, 1, 2) of each 13-float splat from the first computed frame
     * and hands them to the view as idle positions. A 2-float header precedes the splats when
     * the array is longer than pointCount * 13.
     */
    private fun extractAndSaveIdlePositions(splatArray: AvatarSplatPointArray, view: AvatarView) {
        val stride = 13
        val count = splatArray.pointCount
        val data = splatArray.points
        // Each splat is 13 floats. For example, 1000 points give 13000 floats. Any other length is
        // read as having a 2-float header, so splat i starts at 2 + 13 × i.
        val hasHeader = data.size != count * stride
        val headerOffset = if (hasHeader) 2 else 0

        val positions = FloatArray(count * 3)
        for (i in 0 until count) {
            val base = headerOffset + i * stride
            positions[i * 3 + 0] = data[base + 0]
            positions[i * 3 + 1] = data[base + 1]
            positions[i * 3 + 2] = data[base + 2]
        }
        view.setIdlePositions(positions)
    }

    /** Current playback position in seconds (rough estimate). */
    internal val audioTime: Double
        get() = try {
            // The head is counted in samples, so dividing by the rate gives seconds. A track in an
            // illegal state reads as 0.
            audioTrack.playbackHeadPosition.toDouble() / audioSampleRate
        } catch (e: IllegalStateException) {
            0.0
        }

    /** Folds one outbound audio chunk into the per-conversation send/latency measurement. */
    internal fun markUplinkSent(pcmEquivalentBytes: Int, end: Boolean, audioMs: Long) {
        conversationDataState.audioSendMeasure.onAudioSent(pcmEquivalentBytes, end, audioMs)
    }

    /** Reset sample rate, update audio track if changed. */
    internal fun resetSampleRate(sampleRate: Int) {
        if (audioSampleRate != sampleRate) {
            SPLogger.i(TAG, "Reset sample rate from $audioSampleRate to $sampleRate")
            audioSampleRate = sampleRate
            // The buffer is resized in frames (bytes / 2 in mono), sized at least one second at
            // the new rate.
            audioTrack.setPlaybackRate(sampleRate)
            setAudioTrackCallback(audioTrack)
            val bufferSizeInBytes = getAudioTrackBufferSize(
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            audioTrack.setBufferSizeInFrames(
                bufferSizeInBytes / (AUDIO_CHANNELS * AUDIO_BYTES_PER_SAMPLE)
            )
        }
    }

    /**
     * Queues received audio for playback. When [countAsUplink] is set, the chunk is also
     * counted in the send/latency measurement.
     */
    internal fun audioReceived(
        audioData: ByteArray,
        conversationId: String?,
        end: Boolean,
        countAsUplink: Boolean = true,
    ) {
        // Ignore data from other conversation.
        if (conversationDataState.id != conversationId) {
            SPLogger.w(
                TAG,
                "Audio data dropped because of different conversation, conversationId: " +
                    "$conversationId, currentConversationId: ${conversationDataState.id}.",
            )
            return
        }
        // Queue audio, count pushed samples and set the end marker on the last chunk.
        coroutineScope.launch(playerDispatcher) {
            if (conversationDataState.id != conversationId) return@launch
            audioChannel.send(AudioData(conversationDataState.id, audioData))
            // The count is in samples (2 bytes each in mono) and already includes the leading
            // silence. The end marker below is therefore set in the same sample units as the
            // playback head.
            conversationDataState.audioFramePushed += audioData.size / AUDIO_BYTES_PER_SAMPLE

            if (countAsUplink) {
                // Chunk duration in ms. For example, 3200 bytes at 16 kHz gives 3200 × 1000 /
                // 32000 = 100 ms.
                val audioMs = audioData.size * 1000L / (AUDIO_BYTES_PER_SAMPLE * 1L * audioSampleRate)
                conversationDataState.audioSendMeasure.onAudioSent(audioData.size, end, audioMs)
            }
            if (end) {
                // Places the end marker at the last pushed sample. onMarkerReached ends the
                // conversation unless the audio loop clears the marker first.
                audioTrack.setNotificationMarkerPosition(conversationDataState.audioFramePushed)
                endAudioSamples = conversationDataState.audioFramePushed
            }
        }
    }

    private suspend fun sendEmptyTransitionAudioData(duration: Float) {
        val emptyData = emptyTransitionAudioData(duration)
        audioChannel.send(AudioData(conversationDataState.id, emptyData))
        conversationDataState.audioFramePushed += emptyData.size / AUDIO_BYTES_PER_SAMPLE
    }

    /**
     * Called from the frame-receive callback.
     * Dropped for conversation mismatch.
     * On first call of a new conversation, generate transition flames and start the audio loop.
     */
    internal fun framesReceived(
        flames: List<AnimationFrame>,
        conversationId: String?,
        isEnd: Boolean = false,
    ) {
        // Record start timestamp for recv trace action
        val recvStart = ClockSync.monoNow()
        // Ignore data from other conversation.
        if (conversationDataState.id != conversationId) {
            SPLogger.w(
                TAG,
                "Flames dropped because of different conversation, conversationId: " +
                    "$conversationId, currentConversationId: ${conversationDataState.id}.",
            )
            return
        }
        if (isEnd) {
            conversationDataState.animationEnded = true
        }
        // Fallback mode — add frames directly, bypassing makeTransitions/startConversation.
        if (isFallbackMode) {
            // In fallback mode frames are appended directly. A 0.2 s linear transition is
            // prepended only when the list is empty, so later batches join the stream without a
            // new blend.
            coroutineScope.launch(playerDispatcher) {
                if (conversationDataState.id != conversationId) return@launch
                synchronized(keyframes) {
                    // Generate 0.2s transition from currentFrame to first fallback frame.
                    val allFrames = if (keyframes.isEmpty() && flames.isNotEmpty()) {
                        genTransitionFlames(currentFrame, flames[0], START_TRANSITION_DURATION, useBezier = false) + flames
                    } else {
                        flames
                    }
                    keyframes.addAll(allFrames)
                    conversationDataState.flameFramePushed += allFrames.size
                    // serverFrameCount must track real backend frames, not local transition smoothing.
                    conversationDataState.serverFrameCount += flames.size
                }
            }
            return
        }
        coroutineScope.launch(playerDispatcher) {
            // The conversation may have ended while these frames waited for this thread.
            if (conversationDataState.id != conversationId) return@launch
            // Check isFirstFlameFrame before pushing.
            val isFirstFlameFrame = conversationDataState.flameFramePushed == 0
            // Clear stale transition frames before generating new ones.
            if (isFirstFlameFrame && flames.isNotEmpty()) {
                synchronized(transitionFrames) {
                    if (transitionFrames.isNotEmpty()) {
                        transitionFrames.clear()
                    }
                }
            }
            val allFrames = makeTransitions(flames, isFirstFlameFrame)
            synchronized(keyframes) {
                keyframes.addAll(allFrames)
            }
            conversationDataState.flameFramePushed += allFrames.size
            // serverFrameCount must track real backend frames, not local transition smoothing.
            conversationDataState.serverFrameCount += flames.size
            // Resume audio immediately if data arrival made the current audio position renderable.
            if (isAudioStalledForStarvation) {
                val audioFrameIdx = currentAudioFrameIndex()
                if (audioFrameIdx != null && peekKeyframe(audioFrameIdx) != null) {
                    resumeAudioFromStarvation()
                }
            }
            conversationDataState.audioSendMeasure.onAnimationReceived()
            // Record recv trace action
            if (flames.isNotEmpty()) {
                val recvEnd = ClockSync.monoNow()
                synchronized(traceRecvs) {
                    traceRecvs.add(TraceRecvAction(recvStart, recvEnd, flames.size))
                }
            }
            // startConversation runs after the frames are added, so the audio loop never starts
            // with an empty keyframe list.
            if (isFirstFlameFrame) {
                SPLogger.i(TAG, "First flame frame received, starting conversation.")
                startConversation(flames.isNotEmpty())
            }
        }
    }

    private fun makeTransitions(
        flames: List<AnimationFrame>,
        isFirstFlame: Boolean,
    ): List<AnimationFrame> {
        // The 0.2 s start transition is added only before the first frames of a conversation. It
        // is 5 frames at 25 fps and blends from whatever is currently on screen.
        val startTrans = if (flames.isNotEmpty() && isFirstFlame) {
            genTransitionFlames(currentFrame, flames[0], START_TRANSITION_DURATION, useBezier = false)
        } else {
            emptyList()
        }
        return startTrans + flames
    }

    /** Start new conversation. Clear current conversation before. */
    fun newConversation(id: String) {
        // interruptConversation ends any active conversation and leaves the state Idle, so the
        // track is replaced before the new id is set.
        interruptConversation()
        // Audio track renew: android.media.AudioTrack cannot be reused after stop(); if idle,
        // create a fresh one.
        if (currentState == ConversationState.Idle) {
            audioTrack.release()
            audioTrack = newAudioTrack()
        }
        SPLogger.track(LogLevel.ALL, "conversation_started", "avatar_id" to avatar.id, "conversation_id" to id)
        conversationDataState = ConversationDataState(id)
        resetPlaybackHeadTracking()

        coroutineScope.launch(playerDispatcher) {
            // Prepends 0.2 s of silence, for example 16000 × 2 × 0.2 = 6400 bytes, or 3200
            // samples. This matches the 0.2 s start transition that makeTransitions puts before
            // the first frames, so audio position and frame index stay aligned.
            sendEmptyTransitionAudioData(START_TRANSITION_DURATION)
        }
    }

    // Render loop (Choreographer).

    private fun startRenderLoop() {
        if (choreographerCallback != null) return
        nextRenderTimeNanos = 0L
        val callback = object : Choreographer.FrameCallback {
            // Drawing is paced at about 30 fps (33,333,333 ns) on top of vsync. Ticks that arrive
            // before the next due time only reschedule.
            override fun doFrame(frameTimeNanos: Long) {
                // Abandon if this callback has been replaced or stopped.
                if (this != choreographerCallback) return
                if (nextRenderTimeNanos == 0L) {
                    nextRenderTimeNanos = frameTimeNanos + RENDER_FRAME_INTERVAL_NANOS
                    renderCurrentFrame()
                } else if (frameTimeNanos >= nextRenderTimeNanos) {
                    nextRenderTimeNanos += RENDER_FRAME_INTERVAL_NANOS
                    // After a gap longer than one interval, the schedule snaps to now. Without
                    // this, missed ticks would be rendered in a burst.
                    if (frameTimeNanos - nextRenderTimeNanos > RENDER_FRAME_INTERVAL_NANOS) {
                        nextRenderTimeNanos = frameTimeNanos + RENDER_FRAME_INTERVAL_NANOS
                    }
                    renderCurrentFrame()
                }
                // Reschedule for the next vsync.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
        choreographerCallback = callback
        // Choreographer.getInstance() is per-thread and needs a Looper, so posting through
        // renderHandler keeps the loop on the render thread.
        renderHandler.post { Choreographer.getInstance().postFrameCallback(callback) }
    }

    private fun stopRenderLoop() {
        val callback = choreographerCallback ?: return
        choreographerCallback = null
        renderHandler.post { Choreographer.getInstance().removeFrameCallback(callback) }
    }

    /** Stop only the Choreographer render loop without clearing conversation state. */
    internal fun pauseRenderLoop() {
        stopRenderLoop()
    }

    /** Restart the Choreographer render loop without disturbing the active conversation. */
    internal fun resumeRenderLoop() {
        startRenderLoop()
    }

    internal fun renderCurrentFrame() {
        // Pure rendering mode: skip all auto-logic, rely on test manual playAnimation.
        if (isPureRenderingMode) return
        // Paused avatar keeps showing its last rendered frame.
        if (currentState == ConversationState.Paused) return
        // Runs before the transition check because recovery clears transitionFrames.
        tryRecoverFromFallback()
        synchronized(transitionFrames) {
            if (transitionFrames.isNotEmpty()) {
                renderSync(transitionFrames.removeAt(0))
                // When transition drains and playbackPending is set, start audio play loop.
                if (transitionFrames.isEmpty() && playbackPending) {
                    playbackPending = false
                    startAudioLoop()
                }
                return
            }
        }
        // In fallback mode the state can be Playing while frames come from the active (Idle)
        // animation instead of the audio position.
        if (currentState == ConversationState.Playing && !isFallbackMode) {
            // When in conversation, pull frame corresponding to current AudioTrack playback position.
            pullConversationFrame()?.let { renderSync(it) }
        } else {
            // Not in conversation: play active animation.
            val active = activeAnimation
            val anim = active.animation
            val frameCount = anim.frameCount
            if (active.frameIndex < frameCount) {
                renderSync(anim.getFrameAt(active.frameIndex))
                active.frameIndex += 1
            } else {
                // Animation reached end.
                if (active.loop) {
                    // A looping animation with a transition shows extra blended frames from its
                    // last frame back to its first before restarting. For example, 0.2 s gives 5
                    // frames with progress 0, 0.25, 0.5, 0.75 and 1. The count is at least 2 so
                    // the divisor is never 0.
                    val transitionFrameCount = (FLAME_FRAME_RATE * active.transitionDuration)
                        .roundToInt()
                        .coerceAtLeast(2)
                    if (active.frameIndex - frameCount < transitionFrameCount &&
                        active.transition != TransitionType.NONE
                    ) {
                        // Still in loop transition frames.
                        val progress =
                            (active.frameIndex - frameCount).toFloat() / (transitionFrameCount - 1)
                        val transitionFrame = when (active.transition) {
                            TransitionType.LINEAR ->
                                AnimationFrame.lerp(
                                    anim.getFrameAt(frameCount - 1),
                                    anim.getFrameAt(0),
                                    progress,
                                )
                            TransitionType.BEZIER ->
                                AnimationFrame.bezierLerp(
                                    anim.getFrameAt(frameCount - 1),
                                    anim.getFrameAt(0),
                                    progress,
                                )
                            TransitionType.NONE -> anim.getFrameAt(0)
                        }
                        renderSync(transitionFrame)
                        active.frameIndex += 1
                    } else {
                        // Start next animation loop.
                        active.frameIndex = 0
                        renderSync(anim.getFrameAt(0))
                        active.frameIndex += 1
                    }
                } else {
                    // Non-loop animation finished, automatically transition back to Idle.
                    playAnimation(
                        type = AnimationType.IDLE,
                        loop = true,
                        transition = TransitionType.BEZIER,
                        transitionDuration = END_TRANSITION_DURATION,
                        force = false,
                    )
                }
            }
        }
    }

    /** Run one render step at a specific Idle frame index. */
    internal fun renderIdleFrameAt(frameIndex: Int) {
        // coerceAtLeast(1) avoids a modulo by zero. Lookup then uses index 0.
        val frameCount = idleAnimation.frameCount.coerceAtLeast(1)
        // Wraps any index, negative ones included, into range. For example, -1 with 100 frames
        // gives 99.
        val wrapped = ((frameIndex % frameCount) + frameCount) % frameCount
        renderFrameForBenchmark(idleAnimation.getFrameAt(wrapped))
    }

    /**
     * Render a specific frame for RTC pre-rendering use.
     */
    internal fun renderFrameForRTC(frame: AnimationFrame) {
        renderSync(frame)
    }

    /** The idle animation's first frame for initial rendering. */
    internal val idleStartFrame: AnimationFrame
        get() = idleAnimation.getFrameAt(0)

    /** Reset the idle loop index to 0 so the next renderCurrentFrame renders a deterministic
     *  frame N (instead of wherever the Choreographer loop has advanced to). */
    internal fun resetIdleLoop() {
        if (activeAnimation.type == AnimationType.IDLE) {
            // Only Idle is reset. Any other active animation keeps its position.
            activeAnimation.frameIndex = 0
        }
    }

    /**
     * Benchmark-only render path. Bypasses the pause and transition gates that
     * `renderSync` and `renderCurrentFrame` enforce, so that callers can render a specific
     * frame even when the avatar has been paused.
     */
    internal fun renderFrameForBenchmark(frame: AnimationFrame) {
        val sv = surfaceView ?: return
        val splatArray = avatarCore.computeFrameAsFloatArray(characterHandler, frame.toAvatarFrameParams())
        sv.setSplatDataForBenchmark(splatArray.points, splatArray.pointCount)
        sv.renderFrameForBenchmark()
    }

    /** Idle-loop counterpart to [renderFrameForBenchmark]. Same bypass guarantees. */
    internal fun renderIdleFrameForBenchmark(frameIndex: Int) {
        val frameCount = idleAnimation.frameCount.coerceAtLeast(1)
        val wrapped = ((frameIndex % frameCount) + frameCount) % frameCount
        renderFrameForBenchmark(idleAnimation.getFrameAt(wrapped))
    }

    // Audio loop core.

    /** Get current frame for use in render loop: self.keyframes[audio time frame index]. */
    private fun pullConversationFrame(): AnimationFrame? {
        try {
            val nowMs = SystemClock.elapsedRealtime()
            val currentPosition = audioTrack.playbackHeadPosition
            val trackedPosition = trackPlaybackPosition(currentPosition, nowMs)
            // Samples per animation frame come from integer division, for example 16000 / 25 =
            // 640. A head at 1600 gives 2.5, so frames 2 and 3 are blended at 0.5.
            val frameIndexFloat = trackedPosition.toFloat() / (audioSampleRate / FLAME_FRAME_RATE)
            val frameIndexBase = floor(frameIndexFloat).toInt().coerceAtLeast(0)

            val lerpRatio = (frameIndexFloat - frameIndexBase).coerceIn(0f, 1f)
            conversationDataState.playingFlameIndex = frameIndexFloat.roundToInt()

            // Rendering happens again only when the integer frame changes or there is a fraction
            // to blend. A head sitting exactly on an already-rendered frame is skipped.
            if (frameIndexBase != lastRenderedFrameIndex || lerpRatio > 0f) {
                // Avoid redundant computation and rendering; advance when reaching next integer.
                var frameIndex0 = frameIndexBase - keyframesOffset

                // Memory cleanup must be inside synchronized(keyframes) to prevent
                // concurrent modification from the frame merge logic.
                val (frame0, frame1) = synchronized(keyframes) {
                    // Memory cleanup - remove old frames and adjust offset when exceeding limit.
                    // Only cleanup when current frame is far enough from the beginning (> KEYFRAMES_CLEANUP_THRESHOLD)
                    if (keyframes.size > MAX_KEYFRAMES) {
                        // Once the list passes 5000 entries, it trims so that 3000 frames remain
                        // behind the current position. Example: at local index 4200, 1200 frames
                        // are removed and the offset grows by 1200. If the position is within 3000
                        // of the start, nothing is removed.
                        val cleanupIndex = (frameIndex0 - KEYFRAMES_CLEANUP_THRESHOLD).coerceIn(0, keyframes.size)
                        if (cleanupIndex > 0) {
                            keyframes.subList(0, cleanupIndex).clear()
                            keyframesOffset += cleanupIndex
                            // frameIndex0 recalculated relative to new offset
                            frameIndex0 = frameIndexBase - keyframesOffset
                            SPLogger.d(TAG, "Cleaned up $cleanupIndex old frames (kept ${keyframes.size}, offset: $keyframesOffset)")
                        }
                    }
                    keyframes.getOrNull(frameIndex0) to keyframes.getOrNull(frameIndex0 + 1)
                }

                val interpolatedFrame = if (frame0 != null) {
                    if (frame1 != null && lerpRatio > 0f) {
                        AnimationFrame.lerp(frame0, frame1, lerpRatio)
                    } else {
                        frame0
                    }
                } else {
                    null
                }

                if (interpolatedFrame != null) {
                    // A frame was found, which closes any open starvation event and resumes audio
                    // that starvation paused.
                    lastRenderedFrameIndex = frameIndexBase
                    if (isFrameStarved) {
                        val currentEvent = synchronized(frameStarvationEvents) { frameStarvationEvents.lastOrNull() }
                        if (currentEvent != null && currentEvent.durationMs == null) {
                            currentEvent.durationMs = ClockSync.monoNow() - currentEvent.enterMono
                            currentEvent.framesAtRecover = conversationDataState.serverFrameCount
                        }
                    }
                    isFrameStarved = false
                    resumeAudioFromStarvation()
                    return interpolatedFrame
                }

                // No frame exists yet for the audio position, so the last rendered frame stays on
                // screen and a starvation episode begins.
                val frameIndexCeil = ceil(frameIndexFloat).toInt()
                val totalKeyframes = synchronized(keyframes) { keyframesOffset + keyframes.size }
                if (!isFrameStarved) {
                    isFrameStarved = true
                    val audioTimeSec = trackedPosition.toDouble() / audioSampleRate
                    val keyframeTimeSec = totalKeyframes.toDouble() / FLAME_FRAME_RATE
                    val msg = String.format(
                        "Animation is running behind the audio: playback has reached %.1fs but only %.1fs of animation has arrived, so the last available frame is being held. Send audio to the SDK faster than real time — at least 2s of audio per second of wall clock, ideally more — so animation frames can stay ahead of playback.",
                        audioTimeSec,
                        keyframeTimeSec,
                    )
                    SPLogger.w(TAG, msg)
                    // When the request has ended and playback is at most one frame past the last
                    // keyframe, this is the normal tail of the stream. No starvation event is
                    // recorded for it.
                    if (reqEnd && frameIndexCeil - totalKeyframes <= 1) {
                        // skip
                    } else {
                        synchronized(frameStarvationEvents) {
                            frameStarvationEvents.add(
                                StarvationEvent(
                                    audioTime = audioTimeSec,
                                    reqEnd = reqEnd,
                                    startTs = ClockSync.resolveMono(ClockSync.monoNow()),
                                    framesAtEnter = conversationDataState.serverFrameCount,
                                    enterMono = ClockSync.monoNow(),
                                )
                            )
                        }
                    }
                }
                // Audio is not paused once the server has signalled the last animation frame,
                // because no further frames would ever resume it.
                if (!conversationDataState.animationEnded) {
                    pauseAudioForStarvation()
                }
            }
            // Logs about once per second of audio (every 25 frames). The same index can repeat
            // over several renders, so it may log more than once.
            if (conversationDataState.playingFlameIndex % FLAME_FRAME_RATE == 0) {
                SPLogger.d(
                    TAG,
                    "AudioTrack position: $currentPosition, playingFlameIndex: ${conversationDataState.playingFlameIndex}",
                )
            }
        } catch (e: IllegalStateException) {
            SPLogger.e(TAG, "Unable to get position from AudioTrack.", e)
        }
        return null
    }

    /**
     * Pausing audio for missing frames happens only in STRICT_SYNC mode. In other modes audio
     * keeps running and the held frame is shown.
     */
    private fun pauseAudioForStarvation() {
        if (frameStarvationMode != FrameStarvationMode.STRICT_SYNC) return
        if (isAudioStalledForStarvation) return
        // Skip pause if audio drain has finished — pausing at the last sample
        // would leave audio permanently stuck with no frame data to resume from.
        val head = try { audioTrack.playbackHeadPosition } catch (e: Exception) { -1 }
        // If the head has already reached the end sample count, pausing here would stop the track
        // at its last sample, and no later frame could resume it.
        if (endAudioSamples > 0 && head >= endAudioSamples) {
            return
        }
        // Only pause (and enter "stalled" state) when the AudioTrack
        // is currently playing. Pausing when the track is already paused
        // would otherwise flip isAudioStalledForStarvation=true,
        // preventing resume detection.
        try {
            // The stalled flag is set only after a real pause from PLAYSTATE_PLAYING. Setting it
            // on an already paused track would let resumeAudioFromStarvation restart audio that
            // the user paused.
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
        isAudioStalledForStarvation = false
        // The pause gap must not be counted as elapsed playback, so head tracking restarts from
        // the next raw read.
        resetPlaybackHeadTracking()
        // User may have called pausePlayback() while starvation was pending — the
        // Paused branch must leave the AudioTrack paused, otherwise frame delivery
        // would silently restart audio behind the user's back.
        if (currentState != ConversationState.Paused) {
            try {
                if (audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) {
                    audioTrack.play()
                }
            } catch (e: IllegalStateException) {
                SPLogger.e(TAG, "Failed to resume AudioTrack after frame starvation.", e)
            }
            SPLogger.i(TAG, "Frame starvation recovered: resumed audio.")
        } else {
            SPLogger.i(TAG, "Frame starvation recovered but user-paused: audio stays paused until resume.")
        }
        onPlaybackStall?.invoke(false)
    }

    /** Current audio frame index, or null if the AudioTrack position is unavailable. */
    private fun currentAudioFrameIndex(): Int? {
        return try {
            val nowMs = SystemClock.elapsedRealtime()
            val currentPosition = audioTrack.playbackHeadPosition
            val trackedPosition = trackPlaybackPosition(currentPosition, nowMs)
            (trackedPosition.toFloat() / (audioSampleRate / FLAME_FRAME_RATE)).roundToInt()
        } catch (e: IllegalStateException) {
            null
        }
    }

    /** Read-only keyframe lookup by absolute index. Does not advance state. */
    private fun peekKeyframe(absoluteIndex: Int): AnimationFrame? = synchronized(keyframes) {
        // Takes an absolute frame index. Returns null for frames already trimmed and for frames
        // not yet received.
        val idx = absoluteIndex - keyframesOffset
        if (idx in keyframes.indices) keyframes[idx] else null
    }

    /** Atomic replace of keyframes [from, until) with newFrames. Preserves array identity. */
    private fun replaceKeyframes(from: Int, until: Int, newFrames: List<AnimationFrame>) {
        // Indices are absolute and are shifted by keyframesOffset. Out-of-window or empty ranges
        // are ignored without changing anything.
        synchronized(keyframes) {
            val localFrom = from - keyframesOffset
            val localUntil = until - keyframesOffset
            if (localFrom < 0 || localUntil > keyframes.size || localFrom >= localUntil) return
            keyframes.subList(localFrom, localUntil).clear()
            keyframes.addAll(localFrom, newFrames)
        }
    }

    /**
     * Recover from fallback mode when real frames arrive.
     * Triggers once a keyframe exists at the lookahead index past the current audio frame,
     * blends from the current frame into it, and replaces [audioIdx, target) in place.
     */
    private fun tryRecoverFromFallback() {
        // Recovery waits until a real keyframe exists 5 frames (0.2 s at 25 fps) ahead of the
        // audio position.
        if (!isFallbackMode) return
        val fromFrame = currentFrame
        val audioIdx = currentAudioFrameIndex() ?: return
        val target = audioIdx + FALLBACK_RECOVERY_LOOKAHEAD_FRAMES
        val toFrame = peekKeyframe(target) ?: return

        val n = FALLBACK_RECOVERY_LOOKAHEAD_FRAMES
        // Blend ratios are i / n for i = 0..n-1, so with n = 5 they are 0, 0.2, 0.4, 0.6 and 0.8.
        // The target keyframe itself supplies ratio 1.
        val blended = (0 until n).map { i ->
            AnimationFrame.lerp(fromFrame, toFrame, i.toFloat() / n)
        }
        // Overwrites the frames between the audio position and the target so playback eases from
        // the fallback pose into the real stream. The call does nothing if the range has already
        // been trimmed out of the list.
        replaceKeyframes(audioIdx, target, blended)

        isFallbackMode = false
        // Transition frames left over from fallback would otherwise be drawn before the recovered
        // conversation frames.
        synchronized(transitionFrames) { transitionFrames.clear() }
        setState(ConversationState.Playing, isFallback = false)
        SPLogger.i(TAG, "Fallback recovery: audioIdx=$audioIdx target=$target lookahead=$n")
        SPLogger.track(
            LogLevel.ALL, "fallback_mode_recovered",
            "avatar_id" to (avatar?.id ?: ""),
            "conversation_id" to conversationDataState.id
        )
    }

    /**
     * Smooths the AudioTrack playback head, which on some devices advances in coarse steps. A step
     * of at least the threshold is replaced by a wall-clock prediction, clamped to within one
     * threshold of the raw value. Smaller steps use the raw head as is. Example at 16 kHz
     * (threshold 900): the head jumps 0 → 960 after 20 ms, so the prediction is 0 + 20 × 16 = 320,
     * which is clamped to [60, 1860] and stays 320.
     */
    private fun trackPlaybackPosition(rawPosition: Int, nowMs: Long): Double {
        val largeStepThresholdSamples = largeAudioStepThresholdSamples()

        // The first read after a reset (position -1 or time 0) only seeds the state. With no
        // earlier sample there is nothing to predict from.
        if (lastAudioTrackPositionRaw < 0 || lastAudioTrackReadTimeMs == 0L) {
            lastAudioTrackPositionRaw = rawPosition
            lastAudioTrackReadTimeMs = nowMs
            estimatedPlaybackPosition = rawPosition.toDouble()
            return estimatedPlaybackPosition
        }

        // A head that reads lower than the previous read counts as no step, so a backwards read
        // never triggers smoothing.
        val positionDelta = (rawPosition - lastAudioTrackPositionRaw).coerceAtLeast(0)
        val elapsedMs = (nowMs - lastAudioTrackReadTimeMs).coerceAtLeast(0L)
        val predictedPosition =
            estimatedPlaybackPosition + elapsedMs.toDouble() * audioSampleRate.toDouble() / 1000.0

        estimatedPlaybackPosition = if (positionDelta >= largeStepThresholdSamples) {
            if (!coarseStepDetectedLogged) {
                coarseStepDetectedLogged = true
                SPLogger.w(
                    TAG,
                    "Coarse playback-head smoothing active (sampleRate=$audioSampleRate, " +
                        "threshold=$largeStepThresholdSamples, delta=$positionDelta)",
                )
            }
            predictedPosition.coerceIn(
                rawPosition.toDouble() - largeStepThresholdSamples.toDouble(),
                rawPosition.toDouble() + largeStepThresholdSamples.toDouble(),
            )
        } else {
            rawPosition.toDouble()
        }

        lastAudioTrackPositionRaw = rawPosition
        lastAudioTrackReadTimeMs = nowMs
        return estimatedPlaybackPosition
    }

    private fun scheduleTransitionToIdle() {
        // Smoothly transition back to default Idle state after audio finishes playing.
        playAnimation(
            type = AnimationType.IDLE,
            loop = true,
            transition = TransitionType.BEZIER,
            transitionDuration = END_TRANSITION_DURATION,
            force = true,
        )
    }

    /** Volume 0.0 - 1.0. */
    var volume: Float
        get() = currentVolume
        set(value) {
            currentVolume = value
            audioTrack.setVolume(value)
        }

    /**
     * Pause playback.
     * Only the audio stream is paused; the render loop keeps running and holds the last
     * rendered frame while `Paused`.
     */
    fun pausePlayback() {
        // Only the audio track is paused. renderCurrentFrame returns early while Paused, so the
        // last frame stays on screen.
        audioTrack.withInitialized { it.pause() }
        if (currentState == ConversationState.Playing) {
            setState(ConversationState.Paused)
        }
    }

    /** Resume playback. */
    fun resumePlayback() {
        // If starvation is active, do NOT call audioTrack.play() here;
        // resumeAudioFromStarvation() resumes audio when frames arrive.
        if (!isAudioStalledForStarvation && audioTrack.playState == AudioTrack.PLAYSTATE_PAUSED) {
            audioTrack.play()
        }
        if (currentState == ConversationState.Paused) {
            setState(ConversationState.Playing)
        }
    }

    // Audio track helpers.

    /** Audio buffer size: at least one second of audio, or the system minimum if larger. */
    private fun getAudioTrackBufferSize(channelConfig: Int, audioEncoding: Int): Int {
        // For example, at 16 kHz one second is 32000 bytes. The system minimum is used if it is
        // larger.
        val minBufferSize =
            AudioTrack.getMinBufferSize(audioSampleRate, channelConfig, audioEncoding)
        return maxOf(
            audioSampleRate * AUDIO_BYTES_PER_SAMPLE * AUDIO_CHANNELS * 1,
            minBufferSize,
        )
    }

    /** Create audio player. */
    private fun createAudioTrack(): AudioTrack {
        val channelCfg = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val bufferSizeInBytes = getAudioTrackBufferSize(channelCfg, encoding)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(audioSampleRate)
                    .setEncoding(encoding)
                    .setChannelMask(channelCfg)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSizeInBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        setAudioTrackCallback(track)
        track.setVolume(currentVolume)
        return track
    }

    /** Register this player for the audio end marker callback. */
    private fun setAudioTrackCallback(track: AudioTrack) {
        track.setPlaybackPositionUpdateListener(this)
    }

    /** onMarkerReached callback: audio end point reached -> end the conversation. */
    override fun onMarkerReached(track: AudioTrack?) {
        if (track != audioTrack) return
        // Audio finished playing, entire conversation ended.
        interruptConversation(completed = true)
    }

    override fun onPeriodicNotification(track: AudioTrack?) {}

    /** Allow initialized AudioTrack do action; log if AudioTrack not initialized. */
    private fun AudioTrack.withInitialized(block: (AudioTrack) -> Unit) {
        if (state == AudioTrack.STATE_INITIALIZED) {
            block(this)
        } else {
            SPLogger.e(TAG, "AudioTrack is not initialized.")
        }
    }

    private fun releaseAndRecreateAudioTrack() {
        val previous = audioTrack
        // The listener is detached first so the old track's marker cannot fire into the next
        // conversation. Each step is wrapped on its own so a failure in one still lets release
        // run.
        runCatching { previous.setPlaybackPositionUpdateListener(null) }
        runCatching { previous.pause() }
        runCatching { previous.flush() }
        runCatching { previous.stop() }
        runCatching { previous.release() }
        audioTrack = newAudioTrack()
    }

    /** Start conversation after first flame frame received. */
    private fun startConversation(withAnimation: Boolean) {
        // If fallback is already engaged, do NOT start the audio loop here;
        // transitionFrames is left intact for the render loop.
        if (isFallbackMode) {
            SPLogger.d(TAG, "startConversation skipped: already in fallback mode")
            return
        }
        startAudioLoop()
    }

    /**
     * Run in coroutine.
     * Plays the AudioTrack and writes queued audio data to it. Once all pushed audio has been
     * written, feeds silence until the playback head reaches the end marker (at most 5s) and
     * then ends the conversation.
     */
    private fun startAudioLoop(isFallback: Boolean = false) {
        // Only one audio loop runs at a time. Every early exit resets audioLoopJob to null so a
        // later call can start a new one.
        if (audioLoopJob != null) return
        audioLoopJob = coroutineScope.launch(playerDispatcher) {
            // If the AudioTrack is in an unexpected state, play()/write() cannot work.
            val track = audioTrack
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                SPLogger.e(TAG, "AudioTrack is not initialized for play(). state=${track.state}")
                SPLogger.track(
                    LogLevel.ERROR,
                    "audio_track_invalid_state",
                    "description" to "AudioTrack play invalid state",
                    "audio_track_state" to track.state.toString(),
                )
                audioLoopJob = null
                return@launch
            }
            try {
                track.play()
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
            // Ignore setState(Playing) if already Paused.
            if (currentState != ConversationState.Paused) {
                setState(ConversationState.Playing, isFallback)
            }
            var pendingAudioData: AudioData? = null
            var isStalling = false
            var audioTrackEndReached = false
            var totalWrittenSamples = 0L
            var endTarget = 0

            while (true) {
                yield()
                // Waits here during both user pauses and starvation pauses, so no writes reach a
                // paused track.
                while (track.playState == AudioTrack.PLAYSTATE_PAUSED) {
                    delay(100)
                }
                // A chunk that was only partly written is retried before a new chunk is taken, so
                // audio never reorders. Otherwise the loop waits up to 2 s for data.
                val audioData = pendingAudioData ?: withTimeoutOrNull(2000) { audioChannel.receiveCatching().getOrNull() }
                if (audioData == null) {
                    // After 2s of no data, log warning and record a stall event.
                    if (!conversationDataState.ended && currentState == ConversationState.Playing && !isStalling) {
                        isStalling = true
                        val head = try { track.playbackHeadPosition } catch (e: Exception) { -1 }
                        SPLogger.w(TAG, "Audio buffer stall: no data received for 2s, end=${conversationDataState.ended}, pushed=${conversationDataState.audioFramePushed}, head=$head")
                        audioStallEvents.add(AudioStallEvent(
                            startTs = ClockSync.resolveMono(ClockSync.monoNow()),
                            framesAtEnter = conversationDataState.serverFrameCount,
                            enterMono = ClockSync.monoNow(),
                        ))
                    }
                    continue
                }
                // Stall end — update duration and framesAtRecover when audio data arrives
                if (isStalling) {
                    audioStallEvents.lastOrNull()?.let { current ->
                        if (current.durationMs == null) {
                            current.durationMs = ClockSync.monoNow() - current.enterMono
                            current.framesAtRecover = conversationDataState.serverFrameCount
                        }
                    }
                    isStalling = false
                }
                pendingAudioData = null
                // Chunks queued under an earlier conversation id are skipped.
                if (audioData.conversationId != conversationDataState.id) continue
                val result = try {
                    track.write(audioData.data, audioData.offset, audioData.size, AudioTrack.WRITE_NON_BLOCKING)
                } catch (e: IllegalStateException) {
                    SPLogger.e(TAG, "AudioTrack write threw, audio interrupted (e.g. incoming call): ${e.message}")
                    SPLogger.track(
                        LogLevel.ERROR,
                        "audio_track_write_failed",
                        "avatar_id" to avatar.id,
                        "conversation_id" to conversationDataState.id,
                        "description" to (e.message ?: e.javaClass.simpleName),
                    )
                    audioLoopJob = null
                    onError?.invoke(AvatarError.ServerError(e.message ?: "AudioTrack write failed"))
                    interruptConversation()
                    return@launch
                }
                // The total is counted in samples (bytes / 2) so it can be compared with
                // audioFramePushed.
                if (result > 0) {
                    totalWrittenSamples += result / AUDIO_BYTES_PER_SAMPLE
                }
                when {
                    result < 0 -> {
                        SPLogger.e(TAG, "AudioTrack write error: $result")
                        SPLogger.track(
                            LogLevel.ERROR,
                            "audio_track_write_failed",
                            "description" to "AudioTrack write error",
                            "write_result" to result.toString(),
                        )
                        // A write error drops this chunk and moves on to the next one.
                        continue
                    }
                    // WRITE_NON_BLOCKING writes only what fits in the buffer. The remainder keeps
                    // its offset and is retried after 100 ms.
                    result < audioData.size -> {
                        // Track partially written data for next loop iteration.
                        pendingAudioData = AudioData(
                            conversationId = audioData.conversationId,
                            data = audioData.data,
                            offset = audioData.offset + result,
                            size = audioData.size - result,
                        )
                        delay(100)
                        continue
                    }
                }
                // Once the final chunk has been sent and all but up to 1024 samples of the pushed
                // audio have been written, the loop takes over the end from the marker. If
                // endAudioSamples is still 0, the loop keeps reading.
                if (!audioTrackEndReached && conversationDataState.audioSendMeasure.endTime != 0L &&
                    totalWrittenSamples >= conversationDataState.audioFramePushed - 1024
                ) {
                    audioTrackEndReached = true
                    endTarget = endAudioSamples
                    if (endTarget > 0) {
                        // The loop drives the end from here; clear the end marker.
                        runCatching { track.setNotificationMarkerPosition(0) }
                        break
                    }
                }
            }

            // Write silence so the playback head can advance to the end target, for at most 5s.
            val silence = ByteArray(2048)
            val deadline = SystemClock.elapsedRealtime() + 5_000L
            while (SystemClock.elapsedRealtime() < deadline) {
                yield()
                while (track.playState == AudioTrack.PLAYSTATE_PAUSED) {
                    delay(100)
                }
                val head = try { track.playbackHeadPosition } catch (e: Exception) { -1 }
                // A failed head read also ends the wait.
                if (head < 0 || head >= endTarget) break
                runCatching { track.write(silence, 0, silence.size, AudioTrack.WRITE_NON_BLOCKING) }
                delay(50)
            }
            // Ends the conversation either when the head reaches the target or when 5 s have
            // passed, whichever comes first.
            interruptConversation(completed = true)
        }
    }

    /**
     * Start playback with target animation.
     *
     * @param type                Animation kind.
     * @param loop                True to repeat.
     * @param transition          Transition mode.
     * @param transitionDuration  Transition duration in seconds.
     * @param force               If true, restart even when the same type and loop setting are already active.
     */
    internal fun playAnimation(
        type: AnimationType,
        loop: Boolean = false,
        transition: TransitionType = TransitionType.LINEAR,
        transitionDuration: Float = START_TRANSITION_DURATION,
        force: Boolean = false,
    ) {
        val anim = animationMap[type]
        if (anim == null) {
            SPLogger.w(TAG, "Animation ${type.name} not available, ignoring playAnimation")
            return
        }
        // Without force, a repeated request for the same type and loop setting is ignored and does
        // not reset the frame index.
        if (!force && activeAnimation.type == type && activeAnimation.loop == loop) {
            SPLogger.d(TAG, "playAnimation: ${type.name} already active, skipping")
            return
        }
        SPLogger.i(TAG, "playAnimation: ${type.name}, loop=$loop, transition=$transition")
        // New transition frames replace any queued ones and start from the current frame. With
        // NONE, the queue is left as it is.
        if (transition != TransitionType.NONE) {
            val transitionFrameList = genTransitionFlames(
                start = currentFrame,
                end = anim.getFrameAt(0),
                duration = transitionDuration,
                useBezier = (transition == TransitionType.BEZIER),
            )
            synchronized(transitionFrames) {
                transitionFrames.clear()
                transitionFrames.addAll(transitionFrameList)
            }
        }
        val previousType = activeAnimation.type
        activeAnimation = ActiveAnimationState(
            type = type,
            animation = anim,
            loop = loop,
            transition = transition,
            transitionDuration = transitionDuration,
        )
        if (type != previousType) {
            onAnimationState?.invoke(type)
        }
    }

    /**
     * Stop current animation and return to a looping Idle animation, with transition
     * frames from the current rendered frame to the Idle first frame.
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

    /** Enable fallback mode: keep audio playing and switch to idle rendering. */
    internal fun enableFallbackMode(conversationId: String?, reason: String = "empty_animation", conId: String = "") {
        if (isFallbackMode) return
        if (conversationDataState.id != conversationId) {
            SPLogger.w(TAG, "enableFallbackMode ignored, conversationId mismatch: $conversationId vs ${conversationDataState.id}")
            return
        }
        SPLogger.i(TAG, "Enabling fallback mode for conversation: $conversationId")
        isFallbackMode = true
        // Fallback gets no conversation frames, so audio paused for starvation would never resume
        // without this call.
        resumeAudioFromStarvation()
        SPLogger.track(LogLevel.WARNING, "fallback_mode_entered",
            "avatar_id" to (avatar?.id ?: ""),
            "reason" to reason,
            "connection_id" to conId,
            "conversation_id" to (conversationId ?: ""))
        // Mid-conversation, any pending audio start happens now and the view eases to Idle.
        // Otherwise audio starts at once and reports the Playing change as fallback.
        if (currentState == ConversationState.Playing || currentState == ConversationState.Paused) {
            // Mid-conversation: start the audio loop if pending, then smooth transition to Idle.
            if (playbackPending) {
                startAudioLoop()
                playbackPending = false
            }
            scheduleTransitionToIdle()
        } else {
            // Not playing yet: start the audio loop immediately in fallback mode.
            startAudioLoop(isFallback = true)
        }
    }

    /** Stop current ongoing conversation. */
    fun interruptConversation(completed: Boolean = false) {
        // Only a Playing or Paused conversation can be interrupted.
        if (currentState != ConversationState.Playing && currentState != ConversationState.Paused) {
            SPLogger.w(TAG, "Trying to interrupt conversation while idle.")
            return
        }
        endReason = if (completed) "completed" else "interrupted"
        SPLogger.i(TAG, "Interrupting conversation.")
        // Queued before stopPlay so the transition starts from the frame that was on screen during
        // the conversation.
        scheduleTransitionToIdle()
        // clearTransition is false so the transition to Idle, queued just above, survives the
        // flush. activeAnimation is reset afterwards, but those frames are still drawn first.
        stopPlay(clearTransition = false)
    }

    private fun stopPlay(clearTransition: Boolean = true) {
        // Record playback end time before resetting state
        playbackEndedAt = ClockSync.resolveMono(ClockSync.monoNow())
        // Capture playback quality data BEFORE conversationDataState is reset below.
        // consumePlaybackQualityData() also resets playback timing for next conversation.
        pendingPlaybackQuality = consumePlaybackQualityData()
        // The audio loop is cancelled before its track is released and replaced.
        audioLoopJob?.cancel()
        audioLoopJob = null
        endAudioSamples = 0
        releaseAndRecreateAudioTrack()
        flushState(clearTransition = clearTransition)
        resetPlaybackHeadTracking()
        conversationDataState = defaultConversationDataState()
        isFallbackMode = false
        // Reset activeAnimation to IDLE.
        activeAnimation = ActiveAnimationState(
            type = AnimationType.IDLE,
            animation = idleAnimation,
            loop = true,
            transition = TransitionType.NONE,
            transitionDuration = 0f,
        )
        // Clear pending flag so the next conversation does not inherit playbackPending=true.
        playbackPending = false
        // Listeners that were told about a stall are always told it ended, even when the
        // conversation is torn down during starvation.
        if (isAudioStalledForStarvation) {
            isAudioStalledForStarvation = false
            onPlaybackStall?.invoke(false)
        }
        setState(ConversationState.Idle)
    }

    private fun flushState(clearTransition: Boolean = true) {
        // Draining with tryReceive never suspends, so this can run on any thread.
        while (audioChannel.tryReceive().getOrNull() != null) {
            // Drain.
        }
        synchronized(keyframes) {
            keyframes.clear()
        }
        if (clearTransition) {
            synchronized(transitionFrames) {
                transitionFrames.clear()
            }
        }
        keyframesOffset = 0
        lastRenderedFrameIndex = -1
    }

    private fun resetPlaybackHeadTracking() {
        lastAudioTrackPositionRaw = -1
        lastAudioTrackReadTimeMs = 0L
        estimatedPlaybackPosition = 0.0
        coarseStepDetectedLogged = false
    }

    /**
     * Scales the 16 kHz step threshold to the current rate, for example 48 kHz → 2700 and 24 kHz →
     * 1350. It never drops below 1 sample.
     */
    private fun largeAudioStepThresholdSamples(): Int {
        val scale = audioSampleRate.toDouble() / 16_000.0
        return (LARGE_AUDIO_STEP_SAMPLES_AT_16K * scale).roundToInt().coerceAtLeast(1)
    }

    fun start() {
        SPLogger.i(TAG, "Starting animation player.")
        startRenderLoop()
    }

    /** Stop playback and the render loop. */
    fun stop() {
        SPLogger.i(TAG, "Stopping animation player.")
        stopPlay()
        stopRenderLoop()
    }

    // Stop the audio loop, release the AudioTrack and shut down the render thread and executor.
    fun cleanup() {
        // Wait for the audio coroutine to finish before releasing the AudioTrack it writes to.
        runCatching {
            val job = audioLoopJob
            audioLoopJob = null
            job?.cancel()
            // Blocks the calling thread until the audio coroutine has stopped, so the track is not
            // released while a write is in progress.
            if (job != null) runBlocking { job.join() }
        }
        runCatching { audioTrack.setPlaybackPositionUpdateListener(null) }
        runCatching { audioTrack.pause() }
        runCatching { audioTrack.flush() }
        runCatching { audioTrack.stop() }
        runCatching { audioTrack.release() }
        stopRenderLoop()
        // quitSafely lets messages already posted, including the callback removal above, run
        // before the looper stops.
        renderThread.quitSafely()
        runCatching { playerExecutor.shutdown() }
    }

    /**
     * Clear runtime slot data (keyframes / transitionFrames) and wait for the render thread
     * to exit (at most 2s).
     */
    suspend fun awaitComputationShutdown() {
        synchronized(keyframes) { keyframes.clear() }
        synchronized(transitionFrames) { transitionFrames.clear() }
        // Waits at most 2 s for the render thread, which exits only after cleanup has called
        // quitSafely.
        runCatching { renderThread.join(2000) }
    }

    /**
     * Default conversation data state. Used on playback start and after interrupt to reinitialise.
     */
    fun defaultConversationDataState(): ConversationDataState {
        // The empty id never matches an incoming conversation id, so stray audio and frames are
        // dropped between conversations.
        return ConversationDataState(id = "")
    }

    /**
     * Internal state for the active (currently playing / queued) animation.
     * The frame index advances in place without copying.
     */
    private data class ActiveAnimationState(
        val type: AnimationType,
        val animation: AvatarAnimation,
        val loop: Boolean,
        val transition: TransitionType,
        val transitionDuration: Float,
        var frameIndex: Int = 0,
    )

}
