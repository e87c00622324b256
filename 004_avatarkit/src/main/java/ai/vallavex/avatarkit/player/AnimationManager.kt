/*
 * Sequences avatar frames: playAnimation adds animations to a thread-safe queue, and collecting
 * frameFlow drains that queue in order, emitting every frame of one animation before polling again
 * and otherwise stepping through the idle animation's frames.
 */
package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.avatar.AnimationFrame
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AnimationManager(private val idleAnimation: AvatarAnimation) {
    private val animationQueue: Queue<AvatarAnimation> = ConcurrentLinkedQueue()

    // Plays queued animations in order; emits idle frames while the queue is empty.
    val frameFlow: Flow<AnimationFrame> = flow {
        var currentIterator = idleAnimation.iterator()

        while (true) {
            val currentAnimation = animationQueue.poll()
            if (currentAnimation != null) {
                for (frame in currentAnimation) {
                    emit(frame)
                }
                // Idle playback restarts from its first frame after every queued animation.
                currentIterator = idleAnimation.iterator()
            } else {
                emit(currentIterator.next())
            }
        }
    }

    fun playAnimation(animation: AvatarAnimation) {
        animationQueue.add(animation)
    }
}
