/*
 * Animation over a fixed frame list, played in list order; getFrameAt indexes the list directly.
 */
package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.avatar.AnimationFrame

class FrameListAnimation(
    private val frames: List<AnimationFrame>,
) : AvatarAnimation() {
    override val frameCount: Int
        get() = frames.size

    override fun getFrameAt(index: Int): AnimationFrame = frames[index]
}
