/*
 * AnimationManager runs a four-state machine (idle, transition, conversation, custom) that decides
 * which animation supplies the next frame for the avatar. initialize must finish before
 * getNextFrame returns anything, because it fills idleAnimation and currentAnimation. Each
 * getNextFrame call dispatches on currentState to the matching animation, stores the frame in
 * lastFrameData and reports it through onFrameChanged. playCustomAnimation uses lastFrameData to
 * decide whether to pass through a transition first. When a transition ends,
 * getNextTransitionFrame moves on by itself to the custom, idle or conversation state.
 */
package ai.vallavex.avatarkit.avatar

import ai.vallavex.avatarkit.SPLogger

import android.content.Context

import java.util.Locale

import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AnimationManager {

    // Animation state
    var currentState = AnimationState.IDLE
        /**
         * State changes only through this class's methods, and most of them report the change
         * through onStateChanged.
         */
        private set
    /**
     * Holds either an AvatarCoreAnimation or the fallback Animation, so every use branches on both
     * types with a when.
     */
    private var idleAnimation: Any? = null
    private var conversationAnimation: Animation? = null
    private var transitionAnimation: Animation? = null
    private var customAnimation: Animation? = null

    // Current animation data
    var currentAnimation: Any? = null
        /**
         * getNextFrame only checks this for null; which animation actually supplies frames depends
         * on currentState and the dedicated fields.
         */
        private set
    /**
     * Last non-null frame handed out; playCustomAnimation uses it as the transition start, and it
     * is null before the first frame, after reset and after release.
     */
    private var lastFrameData: AnimationFrame? = null

    // Callbacks
    var onStateChanged: ((AnimationState) -> Unit)? = null
    var onFrameChanged: ((AnimationFrame) -> Unit)? = null

    companion object {
        private const val TAG = "AnimationManager"
        private const val TRANSITION_DURATION = 0.2
    }

    enum class AnimationState {
        IDLE,           // Idle state
        TRANSITION,     // Transitioning between states
        CONVERSATION,   // Playing conversation animation
        CUSTOM          // Playing custom animation
    }

    /**
     * Initialize animation manager
     */
    suspend fun initialize(context: Context, avatarCore: AvatarCore): Boolean {
        // The whole setup runs on the IO dispatcher, and the caller suspends until it returns true
        // or false.
        return withContext(Dispatchers.IO) {
            try {
                SPLogger.i(TAG, "Initializing AnimationManager...")
                
                // Create idle animation using AVATAR SDK animation system
                idleAnimation = createAnimationFromAvatarCore(avatarCore, "vulkan_animation")

                // Load default idle animation if AVATAR SDK animation creation failed
                if (idleAnimation == null) {
                    SPLogger.w(TAG, "Failed to create animation from AvatarCore, using default")
                    idleAnimation = createDefaultIdleAnimation()
                }

                // Set current animation to idle
                currentAnimation = idleAnimation
                // State is set without invoking onStateChanged, so listeners get no callback for
                // the initial idle state.
                currentState = AnimationState.IDLE

                SPLogger.i(TAG, "AnimationManager initialized successfully")
                
                // frameCount and duration are computed only for the log line below.
                val frameCount = when (val anim = idleAnimation) {
                    is Animation -> anim.frameCount
                    is AvatarCoreAnimation -> anim.getFrameCount()
                    else -> 0
                }
                val duration = when (val anim = idleAnimation) {
                    is Animation -> anim.duration
                    is AvatarCoreAnimation -> anim.getDuration()
                    else -> 0.0
                }
                SPLogger.i(TAG, "Idle animation: $frameCount frames, duration=${"%.2f".format(duration)}s")

                true
            } catch (e: Exception) {
                SPLogger.e(TAG, "Failed to initialize AnimationManager", e)
                false
            }
        }
    }
    
    /**
     * Create animation from AVATAR SDK system
     */
    private suspend fun createAnimationFromAvatarCore(
        avatarCore: AvatarCore,
        animationName: String
    ): AvatarCoreAnimation? {
        return try {
            AvatarCoreAnimation(avatarCore, animationName)
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to create animation from AvatarCore", e)
            null
        }
    }

    /**
     * Get next frame animation data
     */
    fun getNextFrame(): AnimationFrame? {
        // Before initialize or after release this returns null, so no frame is recorded and no
        // callback fires.
        if (currentAnimation == null) {
            SPLogger.w(TAG, "No current animation available")
            return null
        }
        
        val frame = when (currentState) {
            AnimationState.IDLE -> getNextIdleFrame()
            AnimationState.TRANSITION -> getNextTransitionFrame()
            AnimationState.CONVERSATION -> getNextConversationFrame()
            AnimationState.CUSTOM -> getNextCustomFrame()
        }

        // Record the frame and notify only when a frame is available
        if (frame != null) {
            lastFrameData = frame
            onFrameChanged?.invoke(frame)
        }

        return frame
    }

    /**
     * Get next frame of idle animation
     */
    private fun getNextIdleFrame(): AnimationFrame? {
        // Handle different animation types
        return when (val anim = idleAnimation) {
            is Animation -> anim.pickNextFrame()
            is AvatarCoreAnimation -> anim.pickNextFrame()
            else -> null
        }
    }

    /**
     * Get next frame of transition animation
     */
    private fun getNextTransitionFrame(): AnimationFrame? {
        // In TRANSITION state with no transition object, this returns null and the state stays
        // TRANSITION.
        val transition = transitionAnimation ?: return null
        val frame = transition.pickNextFrame()

        // Check if transition is complete
        if (frame == null || transition.isLastFrame) {
            // Transition complete, switch to target state
            val custom = customAnimation
            // customAnimation is checked first, so a pending custom animation wins over the
            // transition's toIdle flag.
            if (custom != null) {
                currentAnimation = custom
                currentState = AnimationState.CUSTOM
                onStateChanged?.invoke(currentState)
            } else if (transition.toIdle) {
                switchToIdle()
            } else {
                // If conversationAnimation is null, switchToConversation only logs and returns,
                // and the state stays TRANSITION.
                switchToConversation(conversationAnimation)
            }
        }

        // The frame that completed the transition is still returned, and the next call reads from
        // the new state.
        return frame
    }

    /**
     * Get next frame of conversation animation
     */
    private fun getNextConversationFrame(): AnimationFrame? {
        // Returns null when no conversation animation was given, and getNextFrame then skips the
        // callback.
        return conversationAnimation?.pickNextFrame()
    }

    /**
     * Get next frame of custom animation
     */
    private fun getNextCustomFrame(): AnimationFrame? {
        return customAnimation?.pickNextFrame()
    }

    /**
     * Switch to idle animation
     */
    fun switchToIdle() {
        // Because of this early return, no onStateChanged callback fires when the manager is
        // already idle.
        if (currentState == AnimationState.IDLE) {
            SPLogger.d(TAG, "Already in idle state")
            return
        }

        SPLogger.d(TAG, "Switching to idle state")

        val idleAnim = idleAnimation
        // idleAnimation is null only before initialize or after release.
        if (idleAnim == null) {
            SPLogger.e(TAG, "Idle animation not available")
            return
        }

        // Direct switch without transition
        currentAnimation = idleAnim
        currentState = AnimationState.IDLE
        onStateChanged?.invoke(currentState)
        SPLogger.i(TAG, "Switched to idle animation directly")
    }

    /**
     * Switch to conversation animation
     */
    fun switchToConversation(animation: Animation?) {
        if (animation == null) {
            SPLogger.w(TAG, "Cannot switch to conversation without animation")
            return
        }

        SPLogger.d(TAG, "Switching to conversation state")

        // Kept so that a transition that ends without toIdle can return to this animation.
        conversationAnimation = animation
        
        // Direct switch without transition
        currentAnimation = animation
        currentState = AnimationState.CONVERSATION
        onStateChanged?.invoke(currentState)
        SPLogger.i(TAG, "Switched to conversation animation directly (no transition to avoid view angle change)")
    }

    /**
     * Play custom animation
     */
    fun playCustomAnimation(animation: Animation) {
        SPLogger.d(TAG, "Playing custom animation with ${animation.frameCount} frames")

        // Stored before the branch so that, when a transition ends, getNextTransitionFrame finds
        // it and switches to CUSTOM.
        customAnimation = animation

        // Create transition animation
        val currentFrame = lastFrameData
        val targetFrame = animation.frames.firstOrNull()

        // A transition is built only when a frame has already been shown, the custom animation has
        // a first frame and the two are not equal. Otherwise playback starts on the custom
        // animation directly.
        if (currentFrame != null && targetFrame != null && currentFrame != targetFrame) {
            transitionAnimation = animation.createTransitionAnimation(
                currentFrame,
                targetFrame,
                TRANSITION_DURATION
            )
            currentAnimation = transitionAnimation
            currentState = AnimationState.TRANSITION
        } else {
            currentAnimation = animation
            currentState = AnimationState.CUSTOM
        }

        // Fires once, with TRANSITION or CUSTOM depending on the branch taken.
        onStateChanged?.invoke(currentState)
    }

    /**
     * Stop current animation
     */
    fun stopCurrentAnimation() {
        SPLogger.d(TAG, "Stopping current animation, returning to idle")
        // Does nothing if the manager is already idle, since switchToIdle returns early.
        switchToIdle()
    }

    /**
     * Create transition animation
     */
    private fun createTransitionAnimation(
        fromFrame: AnimationFrame,
        toFrame: AnimationFrame,
        toIdle: Boolean
    ) {
        SPLogger.d(TAG, "Creating transition animation, toIdle=$toIdle")
        
        // The duration comes from the idle animation's transitionDuration and falls back to
        // TRANSITION_DURATION only when idleAnimation is neither type.
        val duration = when (val anim = idleAnimation) {
            is Animation -> anim.transitionDuration
            is AvatarCoreAnimation -> anim.transitionDuration
            else -> TRANSITION_DURATION
        }
        
        // Create a temporary Animation for transition
        val tempAnimation = Animation(
            frames = emptyList(),
            transitionDuration = duration,
            isRepeat = false,
            toIdle = toIdle
        )
        
        // Clearing this makes the end of the transition follow toIdle instead of jumping to a
        // custom animation.
        customAnimation = null
        transitionAnimation = tempAnimation.createTransitionAnimation(
            fromFrame,
            toFrame,
            duration
        )
        currentAnimation = transitionAnimation
        currentState = AnimationState.TRANSITION
        onStateChanged?.invoke(currentState)
    }

    /**
     * Reset animation manager
     */
    fun reset() {
        SPLogger.d(TAG, "Resetting animation manager")

        // Reset all animations based on their type
        when (val anim = idleAnimation) {
            is Animation -> anim.reset()
            is AvatarCoreAnimation -> anim.reset()
        }
        // The idle and conversation animations are rewound, while the transition and custom
        // animations are dropped.
        conversationAnimation?.reset()
        transitionAnimation = null
        customAnimation = null

        // Reset state
        currentAnimation = idleAnimation
        currentState = AnimationState.IDLE
        // With no last frame, the next playCustomAnimation starts directly, without a transition.
        lastFrameData = null

        // Unlike switchToIdle, this notifies even when the state was already IDLE.
        onStateChanged?.invoke(currentState)
    }

    /**
     * Get current animation information
     */
    fun getAnimationInfo(): String {
        return when (val anim = currentAnimation) {
            is Animation -> {
                "State: $currentState, Frame: ${anim.currentFrameIndex}/${anim.frameCount}, Progress: ${
                    "%.1f".format(
                        Locale.US,
                        anim.progress * 100
                    )
                }%"
            }
            is AvatarCoreAnimation -> {
                "State: $currentState, FrameCount: ${anim.getFrameCount()}"
            }
            null -> "No animation"
            else -> "State: $currentState, Unknown animation type"
        }
    }

    /**
     * Create default idle animation
     */
    private fun createDefaultIdleAnimation(): Animation {
        SPLogger.d(TAG, "Creating default idle animation")

        // Create simple idle animation with breathing effect
        val frames = mutableListOf<AnimationFrame>()
        val baseFrame = AnimationFrame()

        // Each step adds 1/50 to progress, which runs from 0 to 0.98, so the sine completes one
        // full cycle and the loop joins smoothly.
        for (i in 0 until 50) { // 50-frame idle animation
            val progress = i / 50.0f
            // breathingEffect stays within ±0.1; for i=12, progress is 0.24, sin(0.24·2π)≈0.998
            // and the effect is ≈0.0998.
            val breathingEffect = sin(progress * Math.PI * 2).toFloat() * 0.1f

            val frame = baseFrame.copy()
            // Simulate subtle breathing effect via translation and expression params
            frame.translation[1] = breathingEffect * 0.01f // Subtle vertical movement
            frame.exprParams[0] = breathingEffect * 0.05f // Subtle expression change

            frames.add(frame)
        }

        val animation = Animation.fromFrames(frames, 0.5)
        SPLogger.i(TAG, "Default idle animation created: ${frames.size} frames")
        return animation
    }

    /**
     * Release resources
     */
    fun release() {
        SPLogger.d(TAG, "Releasing AnimationManager resources")

        // After release, getNextFrame returns null until initialize runs again.
        idleAnimation = null
        conversationAnimation = null
        transitionAnimation = null
        customAnimation = null
        currentAnimation = null
        lastFrameData = null
        // Clearing the callbacks drops the manager's references to its listeners.
        onStateChanged = null
        onFrameChanged = null
    }
}
