package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.AvatarView
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.avatar.AnimationFrame
import kotlinx.coroutines.flow.FlowCollector

/**
 * FrameDataCollector consumes AnimationFrame flow and computes the splat points for each frame.
 * Frames are skipped while the avatar is released, the player is paused or rendering is disabled.
 */
internal class FrameDataCollector(
    private val player: AnimationPlayer,
    private val surfaceView: AvatarView
) : FlowCollector<AnimationFrame> {
    /**
     * A skipped frame writes nothing, so the last computed splat stays current until a frame
     * passes all three checks.
     */
    override suspend fun emit(value: AnimationFrame) {
        if (player.avatar.released || player.currentState == AnimationPlayer.ConversationState.Paused || !surfaceView.isRenderingEnabled) return
        try {
            val pointArray = player.avatarCore.computeFrameAsFloatArray(player.characterHandler, value.toAvatarFrameParams())
            player.currentSplat.value = pointArray
        } catch (e: Exception) {
            // A failed frame is logged and dropped rather than rethrown, so collection of later
            // frames continues.
            SPLogger.e("Player", "Cannot computeFrameAsFloatArray.", e)
        }
    }
}
