package ai.vallavex.avatarkit.performance

/**
 * Frame-rate diagnostics fed with the player's per-frame timing.
 *
 * Playback stats are always collected (they back the playback_quality report); the windowed
 * [FrameRateInfo] callback fires only while [enabled]. A frame interval is the gap between two
 * consecutive render ends (t3). A frame is jank when its interval exceeds 1.5x the expected
 * interval of the player's 30 fps render pacing (50 ms). The fps coefficient of variation is
 * stddev / mean of the per-interval fps (1000 / interval).
 */
class FrameRateMonitor {

    /**
     * Timing of one rendered frame, wall-clock ms: [t0] compute start, [t1] compute end,
     * [t2] splat upload end, [t3] render end; [t8] GPU render time in ms (0 without GPU timing);
     * [preIdleMs] idle gap between the previous frame's end and [t0].
     */
    data class FrameRenderInfo(
        val t0: Long,
        val t1: Long,
        val t2: Long,
        val t3: Long,
        val t8: Float,
        val preIdleMs: Float,
    )

    /** One report window: rendered fps, the view's presentation fps and mean per-frame timings (ms). */
    data class FrameRateInfo(
        val fps: Float,
        val presentationFps: Float,
        val frameCount: Int,
        val jankFrameCount: Int,
        val computeMs: Float,
        val uploadMs: Float,
        val renderMs: Float,
        val gpuRenderMs: Float,
        val idleMs: Float,
    )

    /** Stats since the last [resetPlaybackStats]. */
    data class PlaybackStats(
        val durationMs: Long,
        val frameCount: Int,
        val avgFps: Float,
        val jankFrameCount: Int,
        val jankRatio: Double,
        val fpsCv: Double,
        val gpuRenderP50Ms: Float,
        val gpuRenderP90Ms: Float,
        val gpuRenderP95Ms: Float,
    )

    /** Turns the windowed [onFrameRateInfo] reports on or off; each change starts a fresh window. */
    @Volatile var enabled: Boolean = false
        set(value) {
            synchronized(this) {
                field = value
                clearWindow()
            }
        }
    @Volatile var onFrameRateInfo: ((FrameRateInfo) -> Unit)? = null

    // Playback accumulators.
    private var startMs = 0L
    private var lastT3 = 0L
    private var frameCount = 0
    private var jankCount = 0
    private var intervalCount = 0
    private var fpsSum = 0.0
    private var fpsSqSum = 0.0
    private val gpuSamples = FloatArray(MAX_GPU_SAMPLES)
    private var gpuCount = 0

    // Report window accumulators.
    private var windowStart = 0L
    private var windowFrames = 0
    private var windowJank = 0
    private var windowCompute = 0L
    private var windowUpload = 0L
    private var windowRender = 0L
    private var windowGpu = 0.0
    private var windowGpuFrames = 0
    private var windowIdle = 0.0

    /** Folds one rendered frame into the stats; reports a window once a second while [enabled]. */
    fun newFrame(info: FrameRenderInfo, presentationFps: Float) {
        val report = synchronized(this) {
            if (startMs == 0L) startMs = info.t0
            frameCount++
            // Frames are handed over on a thread pool and can arrive out of order; only a
            // positive interval counts.
            val interval = if (lastT3 > 0L) info.t3 - lastT3 else 0L
            val jank = interval > JANK_INTERVAL_MS
            if (interval > 0L) {
                val fps = 1000.0 / interval
                intervalCount++
                fpsSum += fps
                fpsSqSum += fps * fps
                if (jank) jankCount++
            }
            if (info.t3 > lastT3) lastT3 = info.t3
            if (info.t8 > 0f) gpuSamples[gpuCount++ % MAX_GPU_SAMPLES] = info.t8
            if (enabled) addToWindow(info, jank, presentationFps) else null
        }
        report?.let { r -> onFrameRateInfo?.invoke(r) }
    }

    private fun addToWindow(info: FrameRenderInfo, jank: Boolean, presentationFps: Float): FrameRateInfo? {
        if (windowFrames == 0) windowStart = info.t3
        windowFrames++
        if (jank) windowJank++
        windowCompute += info.t1 - info.t0
        windowUpload += info.t2 - info.t1
        windowRender += info.t3 - info.t2
        windowIdle += info.preIdleMs
        if (info.t8 > 0f) {
            windowGpu += info.t8
            windowGpuFrames++
        }
        val span = info.t3 - windowStart
        if (span < WINDOW_MS) return null
        val n = windowFrames.toFloat()
        val result = FrameRateInfo(
            // Intervals over span: frames after the window's first one, per second.
            fps = (windowFrames - 1) * 1000f / span,
            presentationFps = presentationFps,
            frameCount = windowFrames,
            jankFrameCount = windowJank,
            computeMs = windowCompute / n,
            uploadMs = windowUpload / n,
            renderMs = windowRender / n,
            gpuRenderMs = if (windowGpuFrames > 0) (windowGpu / windowGpuFrames).toFloat() else 0f,
            idleMs = (windowIdle / n).toFloat(),
        )
        clearWindow()
        return result
    }

    private fun clearWindow() {
        windowFrames = 0
        windowJank = 0
        windowCompute = 0L
        windowUpload = 0L
        windowRender = 0L
        windowGpu = 0.0
        windowGpuFrames = 0
        windowIdle = 0.0
    }

    /** Starts a new playback measurement from now. */
    @Synchronized
    fun resetPlaybackStats() {
        startMs = System.currentTimeMillis()
        lastT3 = 0L
        frameCount = 0
        jankCount = 0
        intervalCount = 0
        fpsSum = 0.0
        fpsSqSum = 0.0
        gpuCount = 0
    }

    /** Stats from the last reset (or the first frame) up to the last rendered frame. */
    val playbackStats: PlaybackStats
        @Synchronized get() {
            val durationMs = if (frameCount > 0) (lastT3 - startMs).coerceAtLeast(0L) else 0L
            val mean = if (intervalCount > 0) fpsSum / intervalCount else 0.0
            val variance = if (intervalCount > 0) (fpsSqSum / intervalCount - mean * mean).coerceAtLeast(0.0) else 0.0
            val gpu = gpuSamples.copyOf(minOf(gpuCount, MAX_GPU_SAMPLES)).also { it.sort() }
            return PlaybackStats(
                durationMs = durationMs,
                frameCount = frameCount,
                avgFps = if (durationMs > 0) frameCount * 1000f / durationMs else 0f,
                jankFrameCount = jankCount,
                jankRatio = if (intervalCount > 0) jankCount.toDouble() / intervalCount else 0.0,
                fpsCv = if (mean > 0) Math.sqrt(variance) / mean else 0.0,
                gpuRenderP50Ms = percentile(gpu, 50),
                gpuRenderP90Ms = percentile(gpu, 90),
                gpuRenderP95Ms = percentile(gpu, 95),
            )
        }

    // Nearest-rank percentile of a sorted array; 0 when empty.
    private fun percentile(sorted: FloatArray, p: Int): Float {
        if (sorted.isEmpty()) return 0f
        val rank = Math.ceil(p / 100.0 * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }

    private companion object {
        const val EXPECTED_INTERVAL_MS = 1000.0 / 30
        const val JANK_INTERVAL_MS = EXPECTED_INTERVAL_MS * 1.5
        const val WINDOW_MS = 1000L
        // GPU timings kept for percentiles (the most recent ones once full): ~5 min at 30 fps.
        const val MAX_GPU_SAMPLES = 9000
    }
}
