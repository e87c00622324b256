/*
 * Drives avatar playback as a four-state machine: each getNextFrame call pulls one frame from the
 * animation that matches currentState, records it as the last shown frame and reports it to
 * onFrameChanged. initialize must run first, on the IO dispatcher, to install the idle source,
 * which is either an AvatarCoreAnimation wrapper or a built 50-frame breathing loop. The switch
 * methods jump straight to idle or conversation. playCustomAnimation can insert a short transition
 * from the last shown frame, and getNextTransitionFrame leaves that transition once it ends.
 */
package ai.vallavex.avatarkit.avatar

import ai.vallavex.avatarkit.SPLogger
import android.content.Context
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 动画管理器
 * 
 * 负责管理动画状态和帧序列，包括：
 * - idle 动画播放
 * - conversation 动画播放
 * - 转场动画生成（直接赋值到 idle/conversation，避免视角变化）
 */
class AnimationManager {
    
    companion object {
        private const val TAG = "AnimationManager"
    }
    
    /**
     * 动画状态
     */
    enum class AnimationState {
        IDLE,           // 待机状态
        TRANSITION,     // 转场状态
        CONVERSATION,   // 对话状态
        CUSTOM          // 自定义动画
    }
    
    // 当前动画状态
    var currentState: AnimationState = AnimationState.IDLE
        /**
         * Changed only inside this class. initialize sets it without calling onStateChanged, while
         * the switch, play, reset and transition-completion paths do notify.
         */
        private set
    
    // 各类型动画
    private var idleAnimation: Any? = null // Can be Animation or AvatarCoreAnimation
    /**
     * Kept after leaving conversation, so a finished transition whose toIdle is false can resume
     * it. reset rewinds it but does not drop it.
     */
    private var conversationAnimation: Animation? = null
    /**
     * Stays referenced after it completes; only reset and release clear it.
     */
    private var transitionAnimation: Animation? = null
    
    /**
     * Stays the frame source while in CUSTOM until switchToIdle, stopCurrentAnimation, reset or
     * release moves the state away.
     */
    private var customAnimation: Animation? = null
    
    // 当前转场是否以自定义动画为目标
    private var transitionToCustom = false
    
    // 当前活动动画
    var currentAnimation: Any? = null
        /**
         * Frames are never read from this field. getNextFrame only checks it for null, and
         * getAnimationInfo reports on it.
         */
        private set
    
    // 最后的帧数据
    private var lastFrameData: AnimationFrame? = null
    
    // 监听器
    var onStateChanged: ((AnimationState) -> Unit)? = null
    /**
     * Both listeners run synchronously on the caller's thread, inside getNextFrame or the
     * state-changing method that fired them.
     */
    var onFrameChanged: ((AnimationFrame) -> Unit)? = null
    
    /**
     * 初始化动画管理器
     */
    suspend fun initialize(
        context: Context,
        avatarCore: AvatarCore
    ): Boolean = withContext(Dispatchers.IO) {
        // Any exception during setup makes the call return false instead of throwing.
        try {
            SPLogger.i(TAG, "Initializing AnimationManager...")
            
            // Create idle animation from AvatarCore
            idleAnimation = createAnimationFromAvatarCore(avatarCore, "vulkan_animation")
            
            // If no animation available, create default idle
            if (idleAnimation == null) {
                // Reached only if the wrapper constructor threw, since
                // createAnimationFromAvatarCore turns exceptions into null.
                SPLogger.w(TAG, "Failed to create animation from AvatarCore, using default")
                idleAnimation = createDefaultIdleAnimation()
            }
            
            // Set initial state
            currentAnimation = idleAnimation
            // No onStateChanged call here, so a listener set before initialize does not hear the
            // initial IDLE.
            currentState = AnimationState.IDLE
            
            SPLogger.i(TAG, "AnimationManager initialized successfully")
            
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
            SPLogger.i(TAG, "Idle animation: $frameCount frames, duration=${String.format("%.2f", duration)}s")
            
            return@withContext true
            
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to initialize AnimationManager", e)
            false
        }
    }
    
    /**
     * Create AvatarCoreAnimation from AvatarCore
     */
    private suspend fun createAnimationFromAvatarCore(
        avatarCore: AvatarCore, 
        animationName: String
    ): AvatarCoreAnimation? {
        // A constructor failure is logged and becomes null, which initialize reads as the cue to
        // build the default idle clip.
        return try {
            // Create AvatarCoreAnimation wrapper that uses AvatarCore's timing system
            AvatarCoreAnimation(avatarCore, animationName)
        } catch (e: Exception) {
            SPLogger.e(TAG, "Failed to create animation from AvatarCore", e)
            null
        }
    }
    
    /**
     * 获取下一帧数据
     */
    fun getNextFrame(): AnimationFrame? {
        // Null before initialize or after release, and a warning is logged on every such call.
        if (currentAnimation == null) {
            SPLogger.w(TAG, "No current animation available")
            return null
        }
        
        // The source is chosen by currentState, not by currentAnimation. For example, CONVERSATION
        // with no stored conversation clip yields null.
        val frameData = when (currentState) {
            AnimationState.IDLE -> getNextIdleFrame()
            AnimationState.TRANSITION -> getNextTransitionFrame()
            AnimationState.CONVERSATION -> getNextConversationFrame()
            AnimationState.CUSTOM -> getNextCustomFrame()
        }
        
        // Null frames leave lastFrameData alone, so a later playCustomAnimation still starts its
        // transition from the last frame actually produced.
        if (frameData != null) {
            lastFrameData = frameData
            onFrameChanged?.invoke(frameData)
        }
        
        return frameData
    }
    
    /**
     * 获取 idle 动画帧
     */
    private fun getNextIdleFrame(): AnimationFrame? {
        // Any other stored type gives null frames.
        return when (val anim = idleAnimation) {
            is Animation -> anim.pickNextFrame()
            is AvatarCoreAnimation -> anim.pickNextFrame()
            else -> null
        }
    }
    
    /**
     * 获取转场动画帧
     */
    private fun getNextTransitionFrame(): AnimationFrame? {
        // Without a transition clip this returns null and the state stays TRANSITION.
        val transition = transitionAnimation ?: return null
        
        // The frame is fetched before the end check, so the final transition frame is still
        // returned on the same call that switches state. The next call reads from the target.
        val frameData = transition.pickNextFrame()
        
        // 检查是否转场完成
        if (frameData == null || transition.isLastFrame()) {
            // 转场完成，切换到目标状态
            val custom = customAnimation
            // A custom target wins over the toIdle flag. The flag is cleared so later transitions
            // follow toIdle again.
            if (transitionToCustom && custom != null) {
                transitionToCustom = false
                currentAnimation = custom
                currentState = AnimationState.CUSTOM
                onStateChanged?.invoke(currentState)
            } else if (transition.toIdle) {
                switchToIdle()
            } else {
                // If no conversation clip was stored, switchToConversation refuses and the state
                // stays TRANSITION, so each later call repeats this end check.
                switchToConversation(conversationAnimation)
            }
        }
        
        return frameData
    }
    
    /**
     * 获取 conversation 动画帧
     */
    private fun getNextConversationFrame(): AnimationFrame? {
        return conversationAnimation?.pickNextFrame()
    }
    
    /**
     * 获取自定义动画帧
     */
    private fun getNextCustomFrame(): AnimationFrame? {
        return customAnimation?.pickNextFrame()
    }
    
    /**
     * 切换到 idle 状态 - 直接赋值，不经过转场（避免视角变化）
     */
    fun switchToIdle() {
        // When already idle this returns without notifying.
        if (currentState == AnimationState.IDLE) {
            SPLogger.d(TAG, "Already in idle state")
            return
        }
        
        SPLogger.d(TAG, "Switching to idle state")
        
        val idleAnim = idleAnimation
        // Only possible after release; the state is left unchanged.
        if (idleAnim == null) {
            SPLogger.e(TAG, "Idle animation not available")
            return
        }
        
        // 直接赋值，不生成转场动画
        currentAnimation = idleAnim
        currentState = AnimationState.IDLE
        
        onStateChanged?.invoke(currentState)
        
        SPLogger.i(TAG, "Switched to idle animation directly")
    }
    
    /**
     * 切换到 conversation 状态 - 直接赋值，不经过转场（避免视角变化）
     */
    fun switchToConversation(animation: Animation?) {
        if (animation == null) {
            SPLogger.w(TAG, "Cannot switch to conversation without animation")
            return
        }
        
        SPLogger.d(TAG, "Switching to conversation state")
        
        // Stored so that a later transition ending with toIdle false can return to this clip.
        conversationAnimation = animation
        
        // 直接赋值，不生成转场动画
        currentAnimation = animation
        currentState = AnimationState.CONVERSATION
        
        onStateChanged?.invoke(currentState)
        
        SPLogger.i(TAG, "Switched to conversation animation directly (no transition to avoid view angle change)")
    }
    
    /**
     * 播放自定义动画
     */
    fun playCustomAnimation(animation: Animation) {
        SPLogger.d(TAG, "Playing custom animation with ${animation.frameCount} frames")
        
        // Stored before any transition is built, so getNextTransitionFrame can find it when the
        // transition ends.
        customAnimation = animation
        
        // 如果当前有动画播放，先过渡
        val currentFrame = lastFrameData
        val targetFrame = animation.frames.firstOrNull()
        
        // A transition is built only when a frame has already been shown and the clip has a first
        // frame that differs from it by equals. For example, right after reset lastFrameData is
        // null, so the clip plays directly in CUSTOM, and an empty clip also skips the transition.
        if (currentFrame != null && targetFrame != null && currentFrame != targetFrame) {
            // 创建转场
            transitionAnimation = animation.createTransitionAnimation(
                currentFrame,
                targetFrame,
                0.2 // 0.2秒转场
            )
            // Routes the end of this transition to CUSTOM instead of following the transition's
            // toIdle flag.
            transitionToCustom = true
            currentAnimation = transitionAnimation
            currentState = AnimationState.TRANSITION
        } else {
            currentAnimation = animation
            currentState = AnimationState.CUSTOM
        }
        
        // Fires once, with either TRANSITION or CUSTOM.
        onStateChanged?.invoke(currentState)
    }
    
    /**
     * 停止当前动画并返回 idle
     */
    fun stopCurrentAnimation() {
        SPLogger.d(TAG, "Stopping current animation, returning to idle")
        // Behaves exactly like switchToIdle, including the silent no-op when already IDLE. The
        // custom clip stays stored.
        switchToIdle()
    }
    
    /**
     * 创建新的转场动画
     */
    private fun createTransitionAnimation(
        fromFrame: AnimationFrame,
        toFrame: AnimationFrame,
        toIdleState: Boolean
    ) {
        // The duration comes from the idle clip, or 0.2 for an unknown type. The empty template
        // matters only for its toIdle flag, which decides where getNextTransitionFrame goes
        // afterwards.
        SPLogger.d(TAG, "Creating transition animation, toIdle=$toIdleState")
        
        // 转场时长（秒），使用 idle 动画的配置
        val transitionDuration = when (val anim = idleAnimation) {
            is Animation -> anim.transitionDuration
            is AvatarCoreAnimation -> anim.transitionDuration
            else -> 0.2
        }
        
        // 使用空动画作为模板创建转场，目标状态由 toIdle 决定
        val template = Animation(
            frames = emptyList(),
            transitionDuration = transitionDuration,
            loop = false,
            toIdle = toIdleState
        )
        
        // Clears custom routing so the end of this transition follows toIdleState.
        transitionToCustom = false
        transitionAnimation = template.createTransitionAnimation(
            fromFrame,
            toFrame,
            transitionDuration
        )
        
        currentAnimation = transitionAnimation
        currentState = AnimationState.TRANSITION
        onStateChanged?.invoke(currentState)
    }
    
    /**
     * 重置动画状态
     */
    fun reset() {
        SPLogger.d(TAG, "Resetting animation manager")
        
        // Rewinds idle and conversation, and drops the transition and custom clips. Clearing
        // lastFrameData means the next custom clip plays without a transition.
        when (val anim = idleAnimation) {
            is Animation -> anim.reset()
            is AvatarCoreAnimation -> anim.reset()
        }
        conversationAnimation?.reset()
        transitionAnimation = null
        customAnimation = null
        
        currentAnimation = idleAnimation
        currentState = AnimationState.IDLE
        lastFrameData = null
        
        // Unlike switchToIdle, this notifies even if the state was already IDLE.
        onStateChanged?.invoke(currentState)
    }
    
    /**
     * 获取当前动画信息
     */
    fun getAnimationInfo(): String {
        // During a transition this reports the transition clip's index and progress. Locale.US
        // keeps a dot separator, so a progress of 0.256 prints as 25.6%.
        val current = currentAnimation
        if (current == null) return "No animation"
        
        return when (current) {
            is Animation -> {
                val stats = "State: $currentState, Frame: ${current.getCurrentFrameIndex()}/${current.frameCount}, " +
                           "Progress: ${String.format(Locale.US, "%.1f", current.getProgress() * 100)}%"
                stats
            }
            is AvatarCoreAnimation -> {
                "State: $currentState, FrameCount: ${current.getFrameCount()}"
            }
            else -> "State: $currentState, Unknown animation type"
        }
    }
    
    /**
     * 创建默认的idle动画
     */
    private fun createDefaultIdleAnimation(): Animation {
        SPLogger.d(TAG, "Creating default idle animation")
        
        val frames = mutableListOf<AnimationFrame>()
        
        // 基于默认帧创建一些简单的frame，模拟idle动画的轻微变化
        val baseFrame = AnimationFrame()
        
        // One sine cycle over 50 steps; i = 50 is excluded so the loop does not repeat its start.
        // For i = 12, progress is 0.24, sin(0.48π) is about 0.998 and the effect is about 0.0998.
        // That gives translation[1] of about 0.001 and exprParams[0] of about 0.005, the largest
        // values.
        for (i in 0 until 50) {
            val progress = i / 50f
            
            // 轻微的呼吸效果
            val breathingEffect = sin(progress * PI * 2).toFloat() * 0.1f
            
            val frame = baseFrame.copy().apply {
                translation[1] = breathingEffect * 0.01f
                exprParams[0] = breathingEffect * 0.05f
            }
            frames.add(frame)
        }
        
        val idleAnimation = Animation.fromFrames(frames, 0.5)
        SPLogger.i(TAG, "Default idle animation created: ${frames.size} frames")
        return idleAnimation
    }
    
    /**
     * 释放所有资源
     */
    fun release() {
        // Drops every clip and listener. Afterwards getNextFrame returns null and switchToIdle
        // cannot recover, so initialize must run again.
        SPLogger.d(TAG, "Releasing AnimationManager resources")
        
        idleAnimation = null
        conversationAnimation = null
        transitionAnimation = null
        customAnimation = null
        currentAnimation = null
        lastFrameData = null
        
        onStateChanged = null
        onFrameChanged = null
    }
}
