/*
 * Each vsync callback checks that it is still the player's active callback, renders once the frame
 * time reaches nextRenderTimeNanos, and then reposts itself.
 */
package ai.vallavex.avatarkit.player

import android.view.Choreographer

private const val RENDER_INTERVAL_NANOS = 33_333_333L

// Renders at about 30 fps; resynchronizes when more than one interval behind.
internal class RenderLoopCallback(
    private val player: AnimationPlayer,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // A replaced callback returns without reposting, which ends its own loop.
        if (this !== player.choreographerCallback) {
            return
        }

        if (player.nextRenderTimeNanos == 0L) {
            player.nextRenderTimeNanos = frameTimeNanos + RENDER_INTERVAL_NANOS
            player.renderCurrentFrame()
        } else if (frameTimeNanos >= player.nextRenderTimeNanos) {
            player.nextRenderTimeNanos += RENDER_INTERVAL_NANOS
            // Example: due at 100 ms, frame at 200 ms; next becomes 133.3 ms, still 66.7 ms
            // behind, so it resets to 233.3 ms.
            if (frameTimeNanos - player.nextRenderTimeNanos > RENDER_INTERVAL_NANOS) {
                player.nextRenderTimeNanos = frameTimeNanos + RENDER_INTERVAL_NANOS
            }
            player.renderCurrentFrame()
        }

        Choreographer.getInstance().postFrameCallback(this)
    }
}
