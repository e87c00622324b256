/*
 * Turns indexed frame lookup into an Iterable, so subclasses supply only frameCount and
 * getFrameAt.
 */
package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.avatar.AnimationFrame

abstract class AvatarAnimation : Iterable<AnimationFrame> {
    abstract val frameCount: Int

    abstract fun getFrameAt(index: Int): AnimationFrame

    /**
     * Each call returns a fresh iterator that starts at index 0.
     */
    override fun iterator(): Iterator<AnimationFrame> = object : Iterator<AnimationFrame> {
        private var currentIndex = 0

        override fun hasNext(): Boolean = currentIndex < frameCount

        override fun next(): AnimationFrame {
            return getFrameAt(currentIndex++)
        }
    }
}
