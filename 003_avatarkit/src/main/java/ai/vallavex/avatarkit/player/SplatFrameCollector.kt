package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.AvatarView
import ai.vallavex.avatarkit.avatar.AvatarSplatPointArray
import ai.vallavex.avatarkit.performance.FrameRateMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * SplatFrameCollector consumes AvatarSplatPointArray flow and renders each array on the surface view.
 * Timing of every rendered frame is reported through the player's onFrame callback.
 */
internal class SplatFrameCollector(
    private val player: AnimationPlayer,
    private val surfaceView: AvatarView
) : FlowCollector<AvatarSplatPointArray?> {
    override suspend fun emit(value: AvatarSplatPointArray?) {
        // Null arrays are ignored, so nothing is rendered or reported for them.
        value ?: return

        val renderReceivedTime = System.currentTimeMillis()
        // Throttle rendering to at most one frame every 33 ms
        val timeSinceLastStart = if (player.lastRenderStartTime > 0) renderReceivedTime - player.lastRenderStartTime else Long.MAX_VALUE
        // For example, a frame arriving 20 ms after the last render start sleeps 13 ms.
        // Thread.sleep blocks the collecting thread instead of suspending.
        if (timeSinceLastStart < 33) {
            Thread.sleep(33 - timeSinceLastStart)
        }

        player.lastRenderStartTime = System.currentTimeMillis()
        val afterNeuralRenderTime = renderReceivedTime
        // Backdated by the compute time: received at 1000 with computeTimeMs 40 gives a start of
        // 960.
        val startTime = afterNeuralRenderTime - value.computeTimeMs.toLong() // Start of the frame computation
        // Gap between the previous frame's end and this frame's computation start; zero before any
        // frame has ended.
        val idleTimeMs = if (player.lastFrameEndTime > 0) (startTime - player.lastFrameEndTime).toFloat() else 0f
        surfaceView.setSplatDataFromFloatArray(value.points, value.pointCount)
        val splatDataSetTime = System.currentTimeMillis()
        // Trigger rendering
        surfaceView.renderFrame()
        // Record presentation timestamp for frame identification
        surfaceView.recordPresentationTimestamp()
        val endTime = System.currentTimeMillis()

        // Update last frame end time for tracking
        player.lastFrameEndTime = endTime

        val gpuRenderTimeMs = surfaceView.getLastGpuRenderMs()

        // Record frame to FrameRateMonitor
        val frameInfo = FrameRateMonitor.FrameRenderInfo(
            startTime,
            afterNeuralRenderTime,
            splatDataSetTime,
            endTime,
            gpuRenderTimeMs = gpuRenderTimeMs,
            idleTimeMs = idleTimeMs
        )
        // Launched separately so a slow callback does not delay the next render.
        player.onFrame?.let { callback ->
            player.coroutineScope.launch(Dispatchers.Default) {
                callback(frameInfo)
            }
        }
        // The flag is set before the first-frame work, so that work runs only once.
        if (!player.firstFrameRendered) {
            player.firstFrameRendered = true
            player.extractAndSaveIdlePositions(value, surfaceView)
            surfaceView.notifyFirstRendering()
            player.onFirstRendering?.invoke()
        }
    }
}
