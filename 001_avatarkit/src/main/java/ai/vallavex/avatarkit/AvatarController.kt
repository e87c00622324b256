package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.audio.OpusInputNormalizer
import ai.vallavex.avatarkit.audio.OpusPacket
import ai.vallavex.avatarkit.audio.OpusUplinkDecoder
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.avatar.AvatarCore
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.performance.FrameRateMonitor
import ai.vallavex.avatarkit.player.AnimationPlayer
import ai.vallavex.avatarkit.player.AnimationPlayer.ConversationState
import ai.vallavex.avatarkit.player.AvatarAnimation
import ai.vallavex.avatarkit.utils.uuid

import android.content.Context
import android.media.AudioTrack

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class AvatarController(
    val context: Context,
    val avatar: Avatar,
    private val coroutineScope: CoroutineScope,
    /** Optional provider of the AudioTrack used for playback; null uses the player's default. */
    internal val audioTrackProvider: (() -> AudioTrack?)? = null,
) {
    companion object {
        private const val TAG = "Controller"
    }

    private val avatarCore: AvatarCore = AvatarSDK.avatarCore

    private val characterHandler: Long
    private val animationHandler: Long
    private val idleAnimation: AvatarAnimation
    private val animationMap: Map<AnimationType, AvatarAnimation>


    /**
     * Network layer is only needed in SDK driving service mode
     * When avatarkit sends audio to backend, backend returns animation data to drive the avatar
     */
    private var networkLayer: NetworkLayer? = null

    /** Decoder for host-mode Opus input, created lazily on first use. */
    private var hostInputDecoder: OpusUplinkDecoder? = null
    private var hostInputDecodeExecutor: ExecutorService? = null

    /**
     * Optional callback invoked with raw backend animation payloads.
     */
    var onRawAnimationData: ((ByteArray) -> Unit)? = null
        set(value) {
            field = value
            // The network layer gets the new callback too, so it does not keep the old one.
            networkLayer?.onRawAnimationData = value
        }

    /**
     * The animation player is to handle conversation states & render animation to the avatar view
     */
    private val animationPlayer: AnimationPlayer

    /**
     * The first frame of the idle animation
     * Its shape params are reused for every animation frame received from the backend
     */
    internal val firstFrame: AnimationFrame

    /**
     * Conversation ID is an uuid generated when starting a new conversation
     * Cleared on interrupt, close and when playback returns to idle
     */
    private var conversationId: String? = null

    /**
     * Server-issued W3C `traceparent` taken from the current conversation's first keyframe
     * message that carries one. Used as the parent of the playback trace; null when none
     * was received.
     */
    @Volatile private var serverTraceparent: String? = null

    /** Frame rate monitoring for diagnostics */
    private val frameRateMonitor = FrameRateMonitor()
    private var avatarView: AvatarView? = null

    /** Guard to ignore late callbacks/network messages after cleanup */
    private val isCleanedUp = AtomicBoolean(false)

    /** Connection state in driving service mode */
    sealed class ConnectionState {
        object Disconnected : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
        data class Failed(val exception: Exception) : ConnectionState()
    }

    /**
     * Callback function to receive the states of connection
     * Only when using driving service mode, avatarkit handles the networking with server
     * Under driving service mode, in order to communicate with the avatar properly, avatarkit must have network connection
     */
    var onConnectionState: ((ConnectionState) -> Unit)? = null

    /**
     * Callback function to receive the new state of the conversation
     * Including both SDK & Host driving service modes
     */
    var onConversationState: ((AnimationPlayer.ConversationState) -> Unit)? = null
        set(value) {
            field = value
            updateAvatarStateCallback()
        }

    /**
     * Callback function to receive the changes of animation
     * Including both SDK & Host driving service modes
     */
    var onAnimationState: ((AnimationType) -> Unit)? = null

    /**
     * Callback function to receive the errors
     * Including both SDK & Host driving service modes
     */
    var onError: ((AvatarError) -> Unit)? = null

    /** Normalizes Opus input chunks per conversation; rejected input is reported via [onError]. */
    private val opusInputNormalizer = OpusInputNormalizer()

    /** Highest Ogg granule received this conversation. -1 = none yet. */
    private var lastOpusGranule: Long = -1

    /** Pending server Opus decode span (start + accumulated PCM bytes), flushed
     *  once about 1 s of PCM has accumulated or at the end of each batch. */
    private var decodeSpanStart: Long? = null
    private var decodeSpanBytes = 0

    /** Frame-starvation handling mode. */
    var frameStarvationMode: FrameStarvationMode = FrameStarvationMode.AUDIO_INDEPENDENT
        set(value) {
            field = value
            animationPlayer.frameStarvationMode = value
        }

    /** Callback for playback stall state changes. */
    var onPlaybackStall: ((Boolean) -> Unit)? = null
        set(value) {
            field = value
            animationPlayer.onPlaybackStall = value
        }

    /**
     * Frame rate callback for debugging/diagnostics.
     *
     * When set, receives FPS information during animation playback.
     * Set to null to stop receiving updates.
     *
     * Set [frameRateMonitorEnabled] = true to start monitoring.
     */
    var onFrameRateInfo: ((FrameRateMonitor.FrameRateInfo) -> Unit)? = null
        set(value) {
            field = value
            frameRateMonitor.onFrameRateInfo = value
        }

    /** Set when playback actually starts, cleared when playback ends. Used to emit playback_quality buryPoint. */
    private var shouldReportPlaybackStats = false


    /** Whether the host activity is paused; pausing stops playback stats reporting */
    internal var activityPaused: Boolean = false
        set(value) {
            field = value
            // Once the activity pauses, the current playback is not reported as playback quality.
            if (value) shouldReportPlaybackStats = false
        }

    val hasMonoAnimation: Boolean get() = animationMap.containsKey(AnimationType.MONO)

    var volume: Float
        get() = animationPlayer.volume
        set(value) {
            animationPlayer.volume = value
        }

    /**
     * Whether frame rate monitoring is enabled.
     * Set to true to start collecting frame rate stats; callbacks fire via [onFrameRateInfo].
     */
    var frameRateMonitorEnabled: Boolean
        get() = frameRateMonitor.enabled
        set(value) {
            frameRateMonitor.enabled = value
            // Enabling monitoring also turns on GPU timing. Disabling it leaves GPU timing on.
            if (value) avatarView?.gpuTimingEnabled = true
        }

    /** Re-register the avatar-state callback on animationPlayer. Called from init and when onConversationState is set. */
    private fun updateAvatarStateCallback() {
        // Each entry into Playing resets the playback stats, so the reported figures only cover
        // time since the last entry into Playing.
        animationPlayer.onAvatarState = { state, isFallback ->
            when (state) {
                ConversationState.Playing -> {
                    frameRateMonitor.resetPlaybackStats()
                    shouldReportPlaybackStats = true
                    // playback_started is logged once per playback, even across pause and resume.
                    // Its source and id are kept so that playback_ended reports the same values.
                    if (!playbackStartedLogged) {
                        playbackStartedLogged = true
                        lastPlaybackWasFallback = isFallback
                        lastPlaybackConversationId = conversationId ?: ""
                        SPLogger.track(
                            LogLevel.ALL,
                            "playback_started",
                            "avatar_id" to avatar.id,
                            *buildList {
                                if (lastPlaybackConversationId.isNotEmpty()) {
                                    add("conversation_id" to lastPlaybackConversationId)
                                }
                            }.toTypedArray()
                        )
                    }
                }
                ConversationState.Paused -> {
                    shouldReportPlaybackStats = false
                }
                ConversationState.Idle -> {
                    // The id is read before it is cleared so the quality report and trace can
                    // still name the conversation. Clearing it makes the next send start a new
                    // conversation.
                    val endedConversationId = conversationId
                    conversationId = null
                    // Reports are skipped when playback never reached Playing, or when a pause or
                    // activity pause cleared the flag.
                    if (shouldReportPlaybackStats) {
                        val data = animationPlayer.takePlaybackQualityData()
                        if (data != null) {
                            reportPlaybackQuality(
                                endedConversationId ?: "",
                                data
                            )
                            reportPlaybackTrace(
                                endedConversationId ?: "",
                                data
                            )
                        }
                    }
                    shouldReportPlaybackStats = false
                    if (playbackStartedLogged) {
                        playbackStartedLogged = false
                        SPLogger.track(
                            LogLevel.ALL,
                            "playback_ended",
                            "avatar_id" to avatar.id,
                            "source" to if (lastPlaybackWasFallback) "fallback" else "streaming",
                            *buildList {
                                if (lastPlaybackConversationId.isNotEmpty()) {
                                    add("conversation_id" to lastPlaybackConversationId)
                                }
                            }.toTypedArray()
                        )
                    }
                }
                else -> {}
            }
            onConversationState?.invoke(state)
        }
    }

    /**
     * Format of the conversation's audio input: "opus" or "pcm".
     */
    private fun inputAudioFormat(): String =
        if (AvatarSDK.config.audioFormat.inputAudioFormat == AudioCodec.OPUS) "opus" else "pcm"

    /** The conversation's uplink audio format: "opus" when the input itself is Opus or the
     *  Opus uplink is enabled, "pcm" otherwise. Derived from the config. */
    private fun uplinkAudioFormat(): String {
        val af = AvatarSDK.config.audioFormat
        return if (af.inputAudioFormat == AudioCodec.OPUS || af.opusUplinkEnabled) "opus" else "pcm"
    }

    /** Wraps a string as a typed string log value. */
    private fun qualityValue(v: String): OtelLogger.LogValue = OtelLogger.LogValue.Str(v)

    private fun reportPlaybackQuality(conversationId: String, data: AnimationPlayer.PlaybackQualityData) {
        val stats = frameRateMonitor.playbackStats

        // Frame stall summary
        val settled = data.starvation.mapNotNull { it.durationMs }
        // Only stalls that have recovered have a duration. Open stalls are counted in count, but
        // not in max or total.
        val totalStallMs = settled.sum()

        val stallJson = JSONObject().apply {
            put("count", data.starvation.size)
            put("max_ms", settled.maxOrNull() ?: 0L)
            put("total_ms", totalStallMs)
            // Example: 500 ms of stall over 10000 ms of playback gives a ratio of 0.05. A zero
            // duration reports 0.0 instead of dividing.
            put("ratio", if (stats.durationMs > 0) round4(totalStallMs.toDouble() / stats.durationMs) else 0.0)
            put("req_end", data.starvation.any { it.reqEnd })
            put(
                "events",
                JSONArray().apply {
                    data.starvation.forEach { e ->
                        put(JSONObject().apply {
                            put("start_ts", e.startTs)
                            // audioTime is in seconds, so it is turned into whole milliseconds
                            // here.
                            put("audio_time_ms", Math.round(e.audioTime * 1000))
                            put("duration_ms", e.durationMs ?: JSONObject.NULL)
                            put("frames_at_enter", e.framesAtEnter)
                            put("frames_at_recover", e.framesAtRecover ?: JSONObject.NULL)
                        })
                    }
                })
        }

        // Audio stall summary
        val audioSettled = data.audioStall.mapNotNull { it.durationMs }
        val audioTotalStallMs = audioSettled.sum()
        val audioStallJson = JSONObject().apply {
            put("count", data.audioStall.size)
            put("max_ms", audioSettled.maxOrNull() ?: 0L)
            put("total_ms", audioTotalStallMs)
            put("ratio", if (stats.durationMs > 0) round4(audioTotalStallMs.toDouble() / stats.durationMs) else 0.0)
            put(
                "events",
                JSONArray().apply {
                    data.audioStall.forEach { e ->
                        put(JSONObject().apply {
                            put("start_ts", e.startTs)
                            put("duration_ms", e.durationMs ?: JSONObject.NULL)
                            put("frames_at_enter", e.framesAtEnter)
                            put("frames_at_recover", e.framesAtRecover ?: JSONObject.NULL)
                        })
                    }
                })
        }

        // Core fps
        val fpsJson = JSONObject().apply {
            put("avg_fps", round1(stats.avgFps.toDouble()))
            put("frame_count", stats.frameCount)
            put("duration_ms", stats.durationMs)
            put("jank_ratio", round2(stats.jankRatio))
            put("fps_cv", round3(stats.fpsCv))
            // Separate CPU/GPU device scores, when a cached score exists.
            AvatarSDK.cachedDeviceScore?.let {
                put("cpu_score", it.cpuScore)
                put("gpu_score", it.gpuScore)
            }
            put("renderer_backend", "vulkan")
        }

        // Latency taps verbatim, only when any were recorded.
        val latencyJson = if (data.latency.isNotEmpty()) {
            JSONObject().apply {
                data.latency.forEach { (k, v) -> put(k, v) }
            }
        } else null

        // Any frame or audio stall raises the event to WARNING.
        val hasStall = data.starvation.isNotEmpty() || data.audioStall.isNotEmpty()
        SPLogger.trackTyped(
            if (hasStall) LogLevel.WARNING else LogLevel.ALL,
            "playback_quality",
            "avatar_id" to qualityValue(avatar.id),
            // Omit conversation_id when it is empty
            *buildList {
                if (conversationId.isNotEmpty())
                    add("conversation_id" to qualityValue(conversationId))
            }.toTypedArray(),
            "end_reason" to qualityValue(data.endReason),
            "is_fallback" to OtelLogger.LogValue.Bool(data.isFallback),
            "input_audio_format" to qualityValue(inputAudioFormat()),
            "uplink_audio_format" to qualityValue(uplinkAudioFormat()),
            "audio_duration_ms" to OtelLogger.LogValue.Lng(data.audioDurationMs),
            "audio_ended" to OtelLogger.LogValue.Bool(data.audioEnded),
            "animation_frame_count" to OtelLogger.LogValue.Lng(data.serverFrameCount.toLong()),
            "animation_ended" to OtelLogger.LogValue.Bool(data.animationEnded),
            "fps" to qualityValue(fpsJson.toString()),
            "stall" to qualityValue(stallJson.toString()),
            "audio_stall" to qualityValue(audioStallJson.toString()),
            *(if (latencyJson != null) arrayOf("latency" to qualityValue(latencyJson.toString())) else emptyArray())
        )

        // Numeric metrics with low-cardinality labels.
        reportPlaybackMetrics(stats, data, settled, totalStallMs, audioSettled, audioTotalStallMs)
    }

    // Playback metrics, labelled with dsm + is_fallback + end_reason + renderer_backend.
    private fun reportPlaybackMetrics(
        stats: FrameRateMonitor.PlaybackStats,
        data: AnimationPlayer.PlaybackQualityData,
        stallSettled: List<Long>,
        totalStallMs: Long,
        audioSettled: List<Long>,
        audioTotalStallMs: Long,
    ) {
        // The labels are kept to a small set of values so the metrics stay low in cardinality.
        val s = AvatarSDK.config.drivingServiceMode.name.lowercase()
        val labels: Map<String, OtelLogger.LogValue> = mapOf(
            "dsm" to OtelLogger.LogValue.Str(s),
            "is_fallback" to OtelLogger.LogValue.Bool(data.isFallback),
            "end_reason" to OtelLogger.LogValue.Str(data.endReason),
            "renderer_backend" to OtelLogger.LogValue.Str("vulkan"),
        )

        // Duration / counters (ms / count).
        OtelMetrics.recordMetric("playback_duration_ms", stats.durationMs, labels)
        OtelMetrics.recordMetric("playback_audio_duration_ms", data.audioDurationMs, labels)
        OtelMetrics.recordMetric("playback_animation_frame_count", data.serverFrameCount, labels)
        OtelMetrics.recordMetric("playback_avg_fps", Math.round(stats.avgFps).toLong(), labels)
        OtelMetrics.recordMetric("playback_jank_frame_count", stats.jankFrameCount, labels)

        // GPU render percentiles, only when GPU timing produced data.
        if (stats.gpuRenderP50Ms > 0f) {
            OtelMetrics.recordMetric("playback_gpu_render_p50_ms", Math.round(stats.gpuRenderP50Ms).toLong(), labels)
            OtelMetrics.recordMetric("playback_gpu_render_p90_ms", Math.round(stats.gpuRenderP90Ms).toLong(), labels)
            OtelMetrics.recordMetric("playback_gpu_render_p95_ms", Math.round(stats.gpuRenderP95Ms).toLong(), labels)
        }

        // Stall metrics
        OtelMetrics.recordMetric("playback_stall_count", data.starvation.size.toLong(), labels)
        OtelMetrics.recordMetric("playback_stall_max_ms", stallSettled.maxOrNull() ?: 0L, labels)
        OtelMetrics.recordMetric("playback_stall_total_ms", totalStallMs, labels)
        OtelMetrics.recordMetric("playback_audio_stall_count", data.audioStall.size.toLong(), labels)
        OtelMetrics.recordMetric("playback_audio_stall_max_ms", audioSettled.maxOrNull() ?: 0L, labels)
        OtelMetrics.recordMetric("playback_audio_stall_total_ms", audioTotalStallMs, labels)

        // Latency deltas from tap_0, only when tap_0 was recorded.
        data.latency["tap_0"]?.let { t0 ->
            // Latency metrics also carry the input/uplink audio formats.
            val latencyLabels = labels + mapOf(
                "input_audio_format" to OtelLogger.LogValue.Str(inputAudioFormat()),
                "uplink_audio_format" to OtelLogger.LogValue.Str(uplinkAudioFormat()),
            )
            emitDelta(data, t0, latencyLabels, "playback_latency_tap_1_ms", "tap_1")
            emitDelta(data, t0, latencyLabels, "playback_latency_tap_2_ms", "tap_2")
            emitDelta(data, t0, latencyLabels, "playback_latency_tap_4_ms", "tap_4")
            emitDelta(data, t0, latencyLabels, "playback_latency_anim_0_ms", "anim_0")
            emitDelta(data, t0, latencyLabels, "playback_latency_anim_1_ms", "anim_1")
            emitDelta(data, t0, latencyLabels, "playback_latency_anim_2_ms", "anim_2")
        }
    }

    // Round to 1, 2, 3 or 4 decimal places.
    private fun round1(v: Double) = Math.round(v * 10).toDouble() / 10.0
    private fun round2(v: Double) = Math.round(v * 100).toDouble() / 100.0
    private fun round3(v: Double) = Math.round(v * 1000).toDouble() / 1000.0
    private fun round4(v: Double) = Math.round(v * 10000).toDouble() / 10000.0

    /**
     * Emit the playback trace of a finished conversation.
     *
     * When tap_0 was recorded, the trace gets an `arrival` group (one span per audio send and
     * per animation receive), `decode` / `encode` codec groups, and a `playback_view` group
     * (startup buffering, then audio and animation play/stall chains). The root always ends
     * with stall and duration summaries.
     */
    private fun reportPlaybackTrace(conversationId: String, data: AnimationPlayer.PlaybackQualityData) {
        // No trace is emitted without a conversation id.
        if (conversationId.isEmpty()) return
        val tap0 = data.latency["tap_0"]
        val stats = frameRateMonitor.playbackStats
        val s = AvatarSDK.config.drivingServiceMode.name.lowercase()

        // Root span attributes.
        val rootAttrs = mapOf(
            "dsm" to s,
            "is_fallback" to data.isFallback,
            "end_reason" to data.endReason,
            "input_audio_format" to inputAudioFormat(),
            "uplink_audio_format" to uplinkAudioFormat(),
        )

        // Start the playback trace, parented to the server traceparent when one was received.
        val t = OtelTrace.startPlaybackTrace(conversationId, tap0, rootAttrs, serverTraceparent)

        if (tap0 != null) {
            // Arrival group: one span per audio send and per animation receive.
            val sends = data.traceSends.map {
                Triple(ClockSync.resolveMono(it.startTs), ClockSync.resolveMono(it.endTs), it.audioMs)
            }
            val recvs = data.traceRecvs.map {
                Triple(ClockSync.resolveMono(it.startTs), ClockSync.resolveMono(it.endTs), it.frames)
            }
            val allStarts = sends.map { it.first } + recvs.map { it.first }
            val allEnds = sends.map { it.second } + recvs.map { it.second }
            // With no sends or receives, the arrival group starts and ends at tap_0.
            val arrivalStart = allStarts.minOrNull() ?: tap0
            val arrivalEnd = allEnds.maxOrNull() ?: tap0
            val arrival = t.group("arrival", arrivalStart, mapOf("view" to "io"))
            sends.forEachIndexed { i, (st, en, audioMs) ->
                arrival.span("send_audio_${i + 1}", st, maxOf(en, st + 1), mapOf(
                    "dur_ms" to en - st,
                    "audio_ms" to audioMs,
                ))
            }
            recvs.forEachIndexed { i, (st, en, frames) ->
                arrival.span("recv_animation_${i + 1}", st, maxOf(en, st + 1), mapOf(
                    "dur_ms" to en - st,
                    "frames" to frames,
                ))
            }
            arrival.end(arrivalEnd)
            // Server codec groups
            val bytesPerSecond = AvatarSDK.config.audioFormat.sampleRate * 2L
            emitCodecTree(t, bytesPerSecond, "decode", data.traceDecodes)
            emitCodecTree(t, bytesPerSecond, "encode", data.traceEncodes)

            // Playback view: startup buffering, then the audio chain and, for non-fallback
            // playback with animation, the animation chain.
            val renderEnd = if (data.playbackEndedAt > tap0) data.playbackEndedAt else tap0 + stats.durationMs
            // Without a recorded playback start, there is no startup buffering span and the chains
            // start at tap_0.
            val playStart = if (data.playbackStartedAt > 0L) data.playbackStartedAt else tap0
            val playbackView = t.group("playback_view", tap0, mapOf("view" to "playback"))
            if (playStart > tap0) {
                playbackView.span(
                    "startup_buffering",
                    tap0,
                    playStart,
                    mapOf("dur_ms" to playStart - tap0),
                )
            }
            // The audio chain ends when the audio runs out or rendering ends, whichever comes
            // first.
            val audioEnd = minOf(playStart + data.audioDurationMs, renderEnd)
            emitPlaybackChain(
                playbackView,
                "audio_playing",
                "audio_stall",
                playStart,
                audioEnd,
                data.audioStall.map { it.startTs to it.durationMs },
            )
            // Fallback playback, or playback with no anim_0 tap, gets no animation chain.
            val hasAnimation = data.latency.containsKey("anim_0") && !data.isFallback
            if (hasAnimation) {
                emitPlaybackChain(
                    playbackView,
                    "anim_playing",
                    "frame_stall",
                    playStart,
                    renderEnd,
                    data.starvation.map { it.startTs to it.durationMs },
                )
            }
            playbackView.end(renderEnd)
        }
        // Root summary
        val settled = data.starvation.mapNotNull { it.durationMs }
        val audioSettled = data.audioStall.mapNotNull { it.durationMs }
        // With neither a recorded end nor tap_0, the end time is null.
        val endTimeMs = if (data.playbackEndedAt > 0L) data.playbackEndedAt
            else if (tap0 != null) tap0 + stats.durationMs else null
        t.end(true, endTimeMs, mapOf(
            "stall_count" to data.starvation.size,
            "stall_total_ms" to settled.sum(),
            "audio_stall_count" to data.audioStall.size,
            "audio_stall_total_ms" to audioSettled.sum(),
            "duration_ms" to stats.durationMs,
        ))
    }

    // Partition [chainStart, chainEnd] into alternating play_<i> and stall_<i> spans, written
    // in ascending order. `events` are (startTs, durationMs) pairs; stalls starting outside the
    // chain are ignored and a stall without duration runs to the chain end.
    private fun emitPlaybackChain(
        into: OtelTrace.SpanGroup,
        playLabel: String,
        stallLabel: String,
        chainStart: Long,
        chainEnd: Long,
        events: List<Pair<Long, Long?>>,
    ) {
        // Only stalls that start inside [chainStart, chainEnd] are kept, in start order. Example:
        // chain 0..1000 with stalls (200, 100) and (250, 200) gives play_1 0-200, stall_1 200-300,
        // stall_2 300-450 and play_2 450-1000.
        val stalls = events.filter { it.first in chainStart..chainEnd }.sortedBy { it.first }
        var cursor = chainStart
        var playIdx = 0
        var stallIdx = 0
        for ((startTs, durationMs) in stalls) {
            // An overlapping stall is clipped to start where the previous one ended, so spans
            // never overlap.
            val sStart = maxOf(startTs, cursor)
            // A stall with no duration has not recovered yet, so it fills the rest of the chain.
            val sEnd = if (durationMs != null) minOf(startTs + durationMs, chainEnd) else chainEnd
            if (sStart > cursor) {
                playIdx += 1
                into.span("${playLabel}_${playIdx}", cursor, sStart, mapOf(
                    "dur_ms" to sStart - cursor))
            }
            if (sEnd > sStart) {
                stallIdx += 1
                into.span("${stallLabel}_${stallIdx}", sStart, sEnd, mapOf(
                    "dur_ms" to sEnd - sStart, "stall" to true), true)
            }
            cursor = maxOf(cursor, sEnd)
        }
        // Trailing playtime after the last stall is emitted as a final play span.
        if (chainEnd > cursor) {
            playIdx += 1
            into.span("${playLabel}_${playIdx}", cursor, chainEnd, mapOf(
                "dur_ms" to chainEnd - cursor))
        }
    }

    private var playbackStartedLogged = false
    // source + conversation_id are static for the playback's lifetime, so captured at start
    // and re-attached on end.
    private var lastPlaybackWasFallback = false
    private var lastPlaybackConversationId: String = ""
    /**
     * Constructor of the controller
     * That's where we prepare all animations as well as character core
     */
    init {
        characterHandler = avatarCore.loadCharacter(
            avatar.id,
            avatar.characterData
        )

        // System.nanoTime() is added so each load gets its own animation name.
        animationHandler = avatarCore.loadAnimation(
            "idle_" + System.nanoTime(),
            avatar.idleAnimationData
        )

        idleAnimation = avatar.createIdleAnimation(avatarCore, animationHandler)

        val allAnimations = mutableMapOf<AnimationType, AvatarAnimation>().apply {
            put(AnimationType.IDLE, idleAnimation)

            avatar.animationDataMap.forEach { (type, data) ->
                val handler = avatarCore.loadAnimation(
                    "${type.name.lowercase()}_" + System.nanoTime(),
                    data
                )
                put(type, Avatar.AvatarCoreBackedAnimation(avatarCore, handler, type.name))
            }
        }
        animationMap = allAnimations
        animationPlayer = AnimationPlayer(
            context,
            avatar,
            coroutineScope,
            animationMap,
            characterHandler,
            avatarCore,
            audioTrackProvider
        )
        // The idle animation must have a frame 0, because its shape params are reused for every
        // backend frame.
        firstFrame = idleAnimation.getFrameAt(0)

        // Wire frame rate monitoring to animation player
        animationPlayer.onFrame = {
            frameRateMonitor.newFrame(it, avatarView?.presentationFps ?: 0f)
        }

        updateAvatarStateCallback()

        animationPlayer.onAnimationState = { type ->
            onAnimationState?.invoke(type)
        }

        /**
         * Initialize network layer only in SDK mode
         */
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
            // Only DIRECT mode has a network layer, so every networkLayer?. call is skipped in
            // host mode. The current raw-data callback is copied in because the setter only
            // reaches a layer that already exists.
            networkLayer = NetworkLayer(context, this, coroutineScope).also {
                it.onRawAnimationData = onRawAnimationData
                // Server-side Opus downlink decode timing, accumulated into decode trace spans.
                it.onDecodeSegments = { start, segments -> recordDecodeSegments(start, segments) }
                // Server-side Opus uplink encode timing, recorded into the encode trace group.
                it.onEncodeSegment = { s, e, bytes -> animationPlayer.recordTraceEncode(s, e, bytes) }
            }
        }
    }

    /**
     * Accumulate decoded PCM segments into decode trace spans of about 1 s each;
     * any remainder of a batch is flushed as one span.
     */
    private fun recordDecodeSegments(start: Long, segments: List<Pair<Int, Long>>) {
        // Decoded bytes add up across batches until about one second of PCM16 mono is reached.
        // Example at 16000 Hz: the limit is 32000 bytes, and four 10000-byte segments close a span
        // at the fourth one.
        if (segments.isEmpty()) return
        val oneSecondBytes = AvatarSDK.config.audioFormat.sampleRate * 2 // PCM16 mono
        for ((bytes, at) in segments) {
            decodeSpanBytes += bytes
            if (decodeSpanBytes >= oneSecondBytes) {
                // The first span of a conversation, with no earlier span end, starts at the batch
                // start.
                animationPlayer.recordTraceDecode(decodeSpanStart ?: start, at, decodeSpanBytes)
                decodeSpanStart = at
                decodeSpanBytes = 0
            }
        }
        // Any remainder is flushed at the end of each batch, so a span never covers two batches
        // and may hold less than one second.
        if (decodeSpanBytes > 0) { // flush remainder as ONE segment
            val at = segments.last().second
            animationPlayer.recordTraceDecode(decodeSpanStart ?: start, at, decodeSpanBytes)
            decodeSpanStart = at
            decodeSpanBytes = 0
        }
    }

    /**
     * Forward animation frames received from the backend to the player, unless cleaned up.
     */
    internal fun onFramesReceived(flames: List<AnimationFrame>, conversationId: String?, isEnd: Boolean = false) {
        // Frames arriving after cleanup are dropped, because the player and native handles may
        // already be released.
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Dropping late flame callback after cleanup, conversationId: $conversationId")
            return
        }
        animationPlayer.framesReceived(flames, conversationId, isEnd)
    }

    /**
     * Handle a server error: report it via [onError] and switch the current conversation
     * to fallback mode.
     */
    internal fun onServerError(conversationId: String?, errorMessage: String? = null) {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Dropping late server error callback after cleanup, conversationId: $conversationId")
            return
        }
        SPLogger.w(TAG, "Server error for conversation: $conversationId, triggering fallback mode")
        // The error callback only runs when a message came with the error.
        if (errorMessage != null) {
            onError?.invoke(AvatarError.ServerError(errorMessage))
        }
        // Fallback only applies to the current conversation. An error for an older or unknown id
        // is only reported.
        if (conversationId != null && conversationId == this.conversationId) {
            animationPlayer.enableFallbackMode(conversationId, "connection_failed", networkLayer?.connectionId ?: "")
        }
    }

    /**
     * Setup function to attach a surface view of the avatar
     * MUST call after initializing the controller
     */
    internal fun setup(surfaceView: AvatarView) {
        avatarView = surfaceView

        // Enable GPU per-frame timing if FPS monitor is already on when surface attaches.
        if (frameRateMonitor.enabled) surfaceView.gpuTimingEnabled = true

        animationPlayer.setup(surfaceView)

        animationPlayer.onError = { error ->
            onError?.invoke(error)
        }

        // The player starts only after the surface and error callback are attached.
        animationPlayer.start()
    }

    /**
     * Runtime cycling: freeze/resume the local renderer without tearing the surface
     */
    internal fun pauseRenderLoop() {
        shouldReportPlaybackStats = false
        animationPlayer.pauseRenderLoop()
    }

    internal fun resumeRenderLoop() {
        animationPlayer.resumeRenderLoop()
    }

    /**
     * Render the idle animation frame at [frameIndex].
     */
    fun renderIdleFrameAt(frameIndex: Int) = animationPlayer.renderIdleFrameAt(frameIndex)

    /**
     * Render [frame] directly, for benchmarking.
     */
    fun renderFrameForBenchmark(frame: AnimationFrame) =
        animationPlayer.renderFrameForBenchmark(frame)

    fun renderIdleFrameForBenchmark(frameIndex: Int) =
        animationPlayer.renderIdleFrameForBenchmark(frameIndex)

    /** Pure rendering mode flag of the animation player. */
    internal var isPureRenderingMode: Boolean
        get() = animationPlayer.isPureRenderingMode
        set(value) { animationPlayer.isPureRenderingMode = value }

    /** Render [frame] through the player's RTC path. */
    internal fun renderFrameForRTC(frame: AnimationFrame) = animationPlayer.renderFrameForRTC(frame)

    /** The current animation frame of the player. */
    internal val currentFrame: AnimationFrame get() = animationPlayer.currentFrame

    /** The first frame of the idle loop. */
    internal val idleStartFrame: AnimationFrame get() = animationPlayer.idleStartFrame

    /** Restart the idle loop. */
    internal fun resetIdleLoop() = animationPlayer.resetIdleLoop()

    /**
     * Start receiving data from the avatar host
     * Official SDK backend only
     */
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

    /**
     * Close the connection with backend
     * @important For official SDK backend only
     */
    fun close() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring close() after cleanup")
            return
        }
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "close() should only be called in SDK driving service mode")
            return
        }
        animationPlayer.interruptConversation()
        conversationId = null
        networkLayer?.close()
    }

    /**
     * Get the point count of the character
     */
    val pointCount: Int
        get() = avatarCore.nativeGetPointCount(characterHandler)

    /**
     * Get the current audio playback time
     */
    val audioTime: Double
        get() = animationPlayer.audioTime

    /**
     * Reset the first frame state to capture a new first frame on next render.
     * Call this after switching avatars to prevent the previous avatar's first frame
     * from being used as reference for the new avatar.
     */
    internal fun resetFirstFrameState() = animationPlayer.resetFirstFrameState()

    /**
     * Release SDK resources for this controller.
     * For SDK backend, also closes networking before releasing native resources.
     */
    internal fun cleanup() {
        // Only the first caller gets past this; a second or concurrent cleanup() returns at once.
        // The public entry points also check this flag to ignore calls made after cleanup.
        if (!isCleanedUp.compareAndSet(false, true)) return
        avatarView = null

        animationPlayer.interruptConversation()
        conversationId = null

        networkLayer?.close()
        networkLayer = null

        // The decoder's release is queued on its own single decode thread, behind any chunks still
        // waiting, so it never runs while a decode is in progress. shutdown() still lets that
        // queued release run. The fields are nulled first so a later call builds a fresh pair.
        val hostExec = hostInputDecodeExecutor
        val hostDec = hostInputDecoder
        hostInputDecoder = null
        hostInputDecodeExecutor = null
        if (hostExec != null) {
            hostExec.execute { hostDec?.release() }
            hostExec.shutdown()
        } else {
            // With no executor, no decode task was ever queued, so releasing on this thread cannot
            // overlap a decode.
            hostDec?.release()
        }

        opusInputNormalizer.reset()
        animationPlayer.cleanup()
        // Wait for the player's computation to shut down so it no longer
        // references native handles before we release them.
        runBlocking { animationPlayer.awaitComputationShutdown() }

        // Release native character/animation resources last
        try {
            // This must stay after the player's computation has shut down, because that work may
            // still use these handles. A failure here is only logged, so the rest of cleanup is
            // not undone.
            avatarCore.nativeReleaseCharacter(avatarCore.handle, characterHandler, animationHandler)
        } catch (t: Throwable) {
            SPLogger.w(TAG, "nativeReleaseCharacter failed during cleanup: ${t.message}")
        }
    }


    /**
     * Interrupt current conversation and clear playback buffers.
     */
    fun interrupt() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring interrupt() after cleanup")
            return
        }
        animationPlayer.interruptConversation()
        val prevId = conversationId
        SPLogger.i(TAG, "Interrupt conversation: $prevId")
        conversationId = null

    }

    /**
     * Pause playback; only applies while playing. Call [resume] to continue.
     */
    fun pause() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring pause() after cleanup")
            return
        }
        // Pausing is only allowed while Playing. Any other state is logged and ignored.
        if (animationPlayer.currentState != ConversationState.Playing) {
            SPLogger.w(TAG, "Pause ignored: not in Playing state (current=${animationPlayer.currentState})")
            return
        }
        SPLogger.i(TAG, "Pause playback")
        animationPlayer.pausePlayback()
    }

    /**
     * Resume a paused playback; does nothing unless paused.
     */
    fun resume() {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring resume() after cleanup")
            return
        }
        // Resuming from any state other than Paused does nothing.
        if (animationPlayer.currentState != ConversationState.Paused) return
        SPLogger.i(TAG, "Resume playback")
        animationPlayer.resumePlayback()
    }

    // =========================================================================================
    // Audio Send
    // =========================================================================================
    /**
     * Send audio data to backend
     * If the conversation is not started yet, automatically start a new conversation
     * Otherwise the audio continues the current conversation
     *
     * @param audioData Audio data as ByteArray (PCM or Opus format)
     * @param end Whether this is the final packet of the conversation
     * @return Conversation ID, or an empty string when not in SDK driving service mode or after cleanup
     */
    suspend fun send(audioData: ByteArray, end: Boolean = false): String? {
        // Outside DIRECT mode, no audio is sent or played and an empty id is returned.
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "send() should only be called in SDK driving service mode")
            return ""
        }

        return sendInternal(audioData, end)
    }

    /**
     * Send audio data received from the 3rd party model service
     * If the conversation is not started yet, automatically start a new conversation
     * Otherwise the audio continues the current conversation
     *
     * @param audioData Audio data as ByteArray (PCM or Opus format)
     * @param end Whether this is the final packet of the conversation
     * @return Conversation ID, or an empty string when not in HOST driving service mode or after cleanup
     */
    suspend fun yieldAudioData(audioData: ByteArray, end: Boolean = false): String? {
        // Outside BACKEND mode, no audio is queued and an empty id is returned.
        if (AvatarSDK.config.drivingServiceMode != DrivingServiceMode.BACKEND) {
            SPLogger.w(TAG, "yieldAudioData() should only be called in HOST driving service mode")
            return ""
        }

        return sendInternal(audioData, end)
    }

    /**
     * Decode host-supplied Ogg/Opus input to PCM on a single background thread, in order,
     * and hand each result with its `end` flag to [onPcm]. The decoder and its executor are
     * created on first use; on a decode failure an empty chunk is delivered instead.
     */
    private fun decodeHostOpusInput(
        reqId: String?,
        ogg: ByteArray,
        end: Boolean,
        onPcm: (ByteArray, Boolean) -> Unit,
    ) {
        // If no decoder can be created, the chunk is dropped and creation is tried again on the
        // next call.
        if (hostInputDecoder == null) {
            val d = OpusUplinkDecoder.create()
            if (d == null) {
                SPLogger.w(TAG, "Opus input configured but no decoder available; dropping host audio chunk")
                return
            }
            hostInputDecoder = d
            hostInputDecodeExecutor = Executors.newSingleThreadExecutor { r ->
                Thread(r, "avatarkit-host-opus-decode").apply { priority = Thread.NORM_PRIORITY }
            }
        }
        val exec = hostInputDecodeExecutor ?: return
        val dec = hostInputDecoder ?: return
        val id = reqId ?: ""
        exec.execute {
            try {
                // A null request id is passed to the decoder as an empty string.
                onPcm(dec.decode(id, ogg), end)
            } catch (e: Exception) {
                SPLogger.track(
                    LogLevel.ERROR, "opus_decode_failed",
                    "conversation_id" to id,
                    "description" to e.toString()
                )
                // An empty chunk is still delivered so the end flag reaches playback after a
                // failed decode.
                onPcm(ByteArray(0), end)
            }
        }
    }

    /**
     * Send animation data received from the 3rd party model service
     * The packet is the original server message serialized as ByteArray
     * Notice that the ID of animations should be the same with the newest audio send to backend
     * Otherwise, avatarkit will just drop animations to avoid double shake if we have mixed up them
     *
     * @return If the input animation is endpoint, returns true
     */
    fun yieldFramesData(animations: List<ByteArray>, conversationId: String): Boolean {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Dropping host-mode animation after cleanup, conversationId: $conversationId")
            return false
        }
        // Frames pushed by the host are refused in DIRECT mode, where the network layer delivers
        // frames.
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
            SPLogger.w(TAG, "yieldFramesData() should only be called in HOST driving service mode")
            return false
        }
        val expectedConversationId = this.conversationId
        // A null or empty expected id rejects everything, so frames arriving before a conversation
        // starts, or after it is interrupted or returns to idle, are dropped.
        val matchesExpected = !expectedConversationId.isNullOrEmpty() &&
                conversationId == expectedConversationId
        if (!matchesExpected) {
            SPLogger.w(TAG, "Ignoring mismatched animation - expected: $expectedConversationId, received: $conversationId")
            SPLogger.track(LogLevel.WARNING, "keyframes_conversation_id_mismatch",
                "avatar_id" to avatar.id,
                "expected_conversation_id" to (expectedConversationId ?: ""),
                "received_conversation_id" to conversationId)
            return false
        }

        if (animations.isEmpty()) {
            SPLogger.w(TAG, "Empty animations received, triggering fallback mode, conversationId: $conversationId")
            SPLogger.track(LogLevel.WARNING, "animation_empty_keyframes",
                "avatar_id" to avatar.id,
                "conversation_id" to conversationId)
            animationPlayer.enableFallbackMode(conversationId, "empty_animation", networkLayer?.connectionId ?: "")
            return false
        }

        var dataValid = true
        val flames = animations
            .mapNotNull {
                // Messages that fail to parse are dropped here, and the other messages in the list
                // are still used.
                val msg = parseAnimation(it)
                if (msg == null) dataValid = false
                msg
            }
            .filter { it.dataCase == Message.DataCase.SERVER_RESPONSE_ANIMATION }
            .filter { message ->
                val receivedAvatarId = message.serverResponseAnimation.avatarId
                // An empty avatar id in the message is accepted. Only a non-empty id that differs
                // is rejected.
                if (receivedAvatarId.isNotEmpty() && receivedAvatarId != avatar.id) {
                    SPLogger.e(TAG, "Ignoring animation data for mismatched avatar - expected: ${avatar.id}, received: ${receivedAvatarId}")
                    SPLogger.track(LogLevel.ERROR, "animation_avatar_id_mismatch",
                        "expected_avatar_id" to avatar.id,
                        "received_avatar_id" to receivedAvatarId,
                        "conversation_id" to conversationId)
                    onError?.invoke(AvatarError.AvatarIDUnrecognized)
                    false
                } else {
                    true
                }
            }
        // Adopt the first non-empty server `traceparent` of the conversation as the
        // playback trace parent.
        if (serverTraceparent == null) {
            serverTraceparent = flames.firstNotNullOfOrNull {
                it.serverResponseAnimation.traceContext.traceparent.takeIf { tp -> tp.isNotEmpty() }
            }
        }
        val allFlames = flames.flatMap { it.serverResponseAnimation.animation.keyframesList }
            .map { toAnimationFrame(it, firstFrame) }
        // The batch counts as the end when any one of its messages has the end flag.
        val allEnd = flames.any { it.serverResponseAnimation.end }

        // If parsing or filtering removed every frame, the conversation switches to fallback
        // instead of waiting for frames.
        if (allFlames.isEmpty()) {
            SPLogger.w(TAG, "No valid animation frames after decode/filter, triggering fallback mode, conversationId: $conversationId")
            animationPlayer.enableFallbackMode(conversationId, "empty_animation", networkLayer?.connectionId ?: "")
            return false
        }

        SPLogger.i(TAG, "Animation received, conversationId: $conversationId, count: ${allFlames.size}, end: $allEnd")
        animationPlayer.framesReceived(allFlames, conversationId, allEnd)

        return allEnd
    }

    /**
     * Deprecated alias of [yieldAudioData]
     */
    @Deprecated("Use yieldAudioData instead", replaceWith = ReplaceWith("yieldAudioData(audioData, end)"))
    suspend fun yield(audioData: ByteArray, end: Boolean = false): String? = yieldAudioData(audioData, end)

    /**
     * Deprecated alias of [yieldFramesData]
     */
    @Deprecated("Use yieldFramesData instead", replaceWith = ReplaceWith("yieldFramesData(animations, conversationId)"))
    fun yield(animations: List<ByteArray>, conversationId: String): Boolean = yieldFramesData(animations, conversationId)

    /**
     * Start a conversation if needed, send audio to the backend in SDK mode
     * and queue it for playback
     */
    private suspend fun sendInternal(audioData: ByteArray, end: Boolean): String {
        if (isCleanedUp.get()) {
            SPLogger.w(TAG, "Ignoring audio send after cleanup")
            return ""
        }
        // Start new conversation if req end
        if (animationPlayer.reqEnd && conversationId != null) {
            animationPlayer.interruptConversation()
            conversationId = null
        }

        /**
         * Generate a new conversation id if it doesn't exist
         */
        if (conversationId == null) {
            // A new id also resets the per-conversation state: reqEnd, the granule basis, decode
            // span accounting and the server traceparent. That way nothing carries over from the
            // previous conversation.
            conversationId = uuid()
            // Reset reqEnd flag for the new conversation
            animationPlayer.reqEnd = false
            // Reset the Ogg-granule basis and the decode span accounting for the new conversation.
            lastOpusGranule = -1L
            decodeSpanStart = null
            decodeSpanBytes = 0
            // Clear the previous conversation's server traceparent until this conversation's
            // keyframe messages provide one.
            serverTraceparent = null
            animationPlayer.newConversation(conversationId!!)
            SPLogger.i(TAG, "New conversation started. ConversationId: $conversationId")

            /**
             * To prevent invalid sample rate from audio data, set the correct one
             * Notice this should NOT be called when receiving new audio data, as the data can be segmented
             */
            animationPlayer.resetSampleRate(AvatarSDK.config.audioFormat.sampleRate)
        }

        // To deliver the animation correctly, conversationId, audioData and end goes together
        val networkLayer = this.networkLayer
        // Opus input: normalize each chunk; rejected input is reported and dropped.
        val inputIsOpus = AvatarSDK.config.audioFormat.inputAudioFormat == AudioCodec.OPUS
        val opusBytes: ByteArray
        if (inputIsOpus) {
            val cid = conversationId ?: ""
            val norm = opusInputNormalizer.push(cid, audioData, end)
            val bytes = norm.ogg
            if (bytes == null) {
                SPLogger.e(TAG, "Rejected Opus input: ${norm.rejection?.message ?: "Invalid Opus input."}")
                SPLogger.track(LogLevel.ERROR, "opus_input_rejected",
                    "avatar_id" to avatar.id, "conversation_id" to cid,
                    "reason" to (norm.rejection?.name ?: "unknown"),
                    "detected_shape" to norm.shape.name)
                onError?.invoke(AvatarError.InvalidAudioInput(norm.rejection?.message ?: "Invalid Opus input."))
                // A rejected chunk still carries its end flag, so the next send still starts a new
                // conversation.
                if (end) animationPlayer.reqEnd = true
                return cid
            }
            opusBytes = bytes
        } else {
            opusBytes = audioData
        }
        if (inputIsOpus && networkLayer != null) {
            val cid = conversationId
            val sendSuccess = networkLayer.sendAudioMessage(opusBytes, cid, end)
            // Uplink accounting for Opus input in PCM-equivalent bytes, derived from the
            // Ogg granule advance (48 kHz).
            var oggAudioMs = 0L
            val granule = OpusPacket.maxGranule(opusBytes)
            // A missing granule, or one that does not advance (a repeated or out-of-order chunk),
            // counts as 0 ms and leaves the basis unchanged.
            if (granule != null && granule > lastOpusGranule) {
                // The Opus granule counts 48 kHz samples. Example: last 48000, new 96000 gives
                // 48000 * 1000 / 48000 = 1000 ms. For the first chunk of a conversation,
                // lastOpusGranule is -1 and is treated as 0.
                oggAudioMs = (granule - (if (lastOpusGranule < 0L) 0L else lastOpusGranule)) * 1000L / 48000L
                lastOpusGranule = granule
            }
            // This is PCM16 mono size at the configured rate. Example: 1000 ms at 16000 Hz gives
            // 1000 * 16000 * 2 / 1000 = 32000 bytes.
            val pcmEquivalentBytes = (oggAudioMs * AvatarSDK.config.audioFormat.sampleRate * 2 / 1000L).toInt()
            animationPlayer.markUplinkSent(pcmEquivalentBytes, end, oggAudioMs)
            // cid is captured now, so decoded PCM that arrives later is tagged with this
            // conversation even if conversationId has changed by then. Empty PCM is still
            // forwarded when it carries the end flag.
            networkLayer.decodeInputAudio(cid, opusBytes, end) { pcm, isEnd ->
                if (pcm.isNotEmpty() || isEnd) {
                    animationPlayer.audioReceived(pcm, cid, isEnd, false)
                }
            }
            if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
                // In DIRECT mode, a dropped connection or failed send switches this conversation
                // to local fallback animation. The audio has already been queued for playback.
                if (this.networkLayer?.isConnected != true || !sendSuccess) {
                    animationPlayer.enableFallbackMode(cid, "send_failed", this.networkLayer?.connectionId ?: "")
                }
            }
            // conversationId is read again here rather than reusing cid.
            val currentCid = conversationId ?: ""
            if (end) animationPlayer.reqEnd = true
            return currentCid
        }
        if (inputIsOpus) {
            // No network layer (host mode): decode the Opus input locally to PCM for playback.
            val cid = conversationId
            // Here reqEnd is set only when the decode task finishes, on the decode thread. A send
            // arriving before that still joins this conversation.
            decodeHostOpusInput(cid, opusBytes, end) { pcm, isEnd ->
                if (pcm.isNotEmpty() || isEnd) {
                    animationPlayer.audioReceived(pcm, cid, isEnd)
                }
                if (isEnd) animationPlayer.reqEnd = true
            }
            return conversationId ?: ""
        }
        // With no network layer (host mode), the send counts as successful and the PCM only goes
        // to playback.
        val sendSuccess = networkLayer?.sendAudioMessage(audioData, conversationId, end) ?: true
        animationPlayer.audioReceived(audioData, conversationId, end)
        if (AvatarSDK.config.drivingServiceMode == DrivingServiceMode.DIRECT) {
            // For SDK, check network connection and send success before responding audio chunk
            // If fail at previous step, that means the conversation is impossible to keep on going, hence use local fallback animation instead
            if (this.networkLayer?.isConnected != true || !sendSuccess) {
                animationPlayer.enableFallbackMode(conversationId, "send_failed", this.networkLayer?.connectionId ?: "")
            }
        }

        val currentConversationId = conversationId ?: ""

        /**
         * To trigger the next conversation with new conversation id correctly, reqEnd should be assigned with end
         */
        if (end) animationPlayer.reqEnd = true

        return currentConversationId
    }

    /**
     * Parse animation data into a Message
     * If error occurs, return null
     */
    private fun parseAnimation(data: ByteArray): Message? {
        return try {
            Message.parseFrom(data)
        } catch (e: Exception) {
            SPLogger.track(LogLevel.ERROR, "yield_animation_failed", "conversation_id" to (conversationId ?: ""), "description" to e.toString())
            null
        }
    }

    /**
     * Convert flame object to animation frame
     * Shape params are taken from the first frame, so all frames share its rest shape
     */
    private fun toAnimationFrame(flame: Flame, firstFrame: AnimationFrame): AnimationFrame {
        // Every frame uses the idle first frame's shape params, and only the pose and expression
        // come from the backend.
        return AnimationFrame(
            firstFrame.shapeParams,
            flame.expressionList.toFloatArray(),
            flame.rotationList.toFloatArray(),
            flame.translationList.toFloatArray(),
            flame.neckPoseList.toFloatArray(),
            flame.jawPoseList.toFloatArray(),
            flame.eyePoseList.toFloatArray(),
            flame.eyeLidList.toFloatArray()
        )
    }

    /**
     * Record the latency of tap [key] relative to tap_0 as metric [name],
     * only when that tap was recorded.
     */
    private fun emitDelta(
        data: AnimationPlayer.PlaybackQualityData,
        tap0: Long,
        latencyLabels: Map<String, OtelLogger.LogValue>,
        name: String,
        key: String
    ) {
        val l = data.latency[key]
        // A tap that was not recorded produces no metric.
        if (l != null) OtelMetrics.recordMetric(name, l - tap0, latencyLabels)
    }

    /** Give a span without positive duration a minimal width of 1. */
    private fun floorEnd(s: Long, e: Long): Long = maxOf(e, s + 1)

    /**
     * One codec subtree: a `<name>` group, with each codec call a `<name>_audio_<i>` span
     * [start → end] carrying dur_ms (codec time) and audio_ms (PCM length).
     */
    private fun emitCodecTree(
        t: OtelTrace.PlaybackTrace,
        bytesPerSecond: Long,
        name: String,
        actions: List<AnimationPlayer.TraceCodecAction>
    ) {
        if (actions.isEmpty()) return
        val segs = actions.map {
            Triple(ClockSync.resolveMono(it.startTs), ClockSync.resolveMono(it.endTs), it.pcmBytes)
        }
        // The group ends at the latest child end.
        val group = t.group(name, segs.first().first, mapOf("view" to name))
        // groupEnd starts at the group start, so the group never ends before it begins.
        var groupEnd = segs.first().first
        segs.forEachIndexed { i, (st, en, pcmBytes) ->
            groupEnd = maxOf(groupEnd, en)
            // Example: 32000 PCM bytes at 32000 bytes per second gives 1000 ms. A zero rate gives
            // 0 instead of dividing by zero.
            val audioMs = if (bytesPerSecond > 0) pcmBytes * 1000L / bytesPerSecond else 0L
            group.span("${name}_audio_${i + 1}", st, floorEnd(st, en), mapOf(
                "dur_ms" to en - st,
                "audio_ms" to audioMs,
            ))
        }
        group.end(groupEnd)
    }
}
