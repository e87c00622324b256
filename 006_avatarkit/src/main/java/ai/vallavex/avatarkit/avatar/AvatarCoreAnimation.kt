/*
 * Steps through animation frames by index, pulling each from AvatarCore and converting it to
 * AnimationFrame, with a generated sine breathing frame as a fallback. currentIndex and
 * usingDefaultFrames are the shared state. pickNextFrame advances the index modulo 500 on success,
 * restarts at 0 when a later frame is missing, and switches to a 50-step generated loop when the
 * first frame fails or the call throws. Frame count, duration and the last-frame check all come
 * from the fixed 500-frame limit, not from a native frame count.
 */
package ai.vallavex.avatarkit.avatar

import ai.vallavex.avatarkit.SPLogger
import kotlin.math.PI
import kotlin.math.sin

/**
 * AvatarCore 动画类
 * 
 * 功能：
 * - 封装 AvatarCore 动画帧访问
 * - 管理动画状态和定时
 */
class AvatarCoreAnimation(
    private val avatarCore: AvatarCore,
    private val animationName: String
) {
    companion object {
        private const val TAG = "AvatarCoreAnimation"
    }
    
    // 当前帧索引
    private var currentIndex: Int = 0
    
    // 当前是否在使用默认帧循环
    private var usingDefaultFrames: Boolean = false
    
    // 动画最大帧数（这里设置一个合理的默认值）
    private val maxFrames: Int = 500
    
    // 过渡时间
    val transitionDuration = 0.2 // seconds
    
    init {
        SPLogger.d(TAG, "AvatarCoreAnimation created for animation: $animationName")
    }
    
    /**
     * 获取下一帧动画数据
     * 
     * 从 AvatarCore 中获取实际的动画帧数据
     * 
     * @return AnimationFrame 动画帧数据，出错时返回默认帧
     */
    fun pickNextFrame(): AnimationFrame? {
        return try {
            val frameParams = avatarCore.getFrameFromAnimation(0, currentIndex)
            
            if (frameParams != null) {
                // 移动到下一帧
                currentIndex = (currentIndex + 1) % maxFrames
                usingDefaultFrames = false
                AnimationFrame.fromAvatarFrameParams(frameParams)
            } else {
                // 如果获取失败，可能是到了动画末尾，重置到开始
                if (currentIndex > 0 && !usingDefaultFrames) {
                    SPLogger.d(TAG, "Reached end of animation at frame $currentIndex, restarting")
                    currentIndex = 0
                    // This recursion goes at most one level. With currentIndex now 0, a second
                    // miss takes the else branch.
                    pickNextFrame() // 递归调用获取第一帧
                } else {
                    // 如果第一帧都获取不到，返回默认帧
                    SPLogger.w(TAG, "Failed to get frame 0, using default animation")
                    usingDefaultFrames = true
                    // While usingDefaultFrames is true, later misses skip the restart branch, and
                    // the index cycles 0 to 49 as the breathing phase.
                    currentIndex = (currentIndex + 1) % 50 // 使用默认的50帧循环
                    generateDefaultFrame()
                }
            }
        } catch (e: Exception) {
            SPLogger.w(TAG, "Error getting frame $currentIndex from AvatarCore: ${e.message}")
            
            // 出错时使用默认动画帧
            currentIndex = (currentIndex + 1) % 50
            // The catch path also advances the index modulo 50, but it leaves usingDefaultFrames
            // unchanged.
            generateDefaultFrame()
        }
    }
    
    /**
     * 生成默认的动画帧（备用方案）
     */
    private fun generateDefaultFrame(): AnimationFrame {
        // 生成简单的循环动画
        val progress = (currentIndex % 50) / 50.0f
        // Example: currentIndex 12 gives progress 0.24 and sin(0.48π) × 0.1 ≈ 0.0998. That makes
        // translation[1] ≈ 0.000998 and exprParams[0] ≈ 0.00499.
        val breathingEffect = sin(progress * PI * 2).toFloat() * 0.1f
        
        return AnimationFrame().apply {
            translation[1] = breathingEffect * 0.01f
            exprParams[0] = breathingEffect * 0.05f // 轻微的面部表情变化
        }
    }
    
    /**
     * 重置动画到开始位置
     */
    fun reset() {
        // usingDefaultFrames is not cleared, so reset does not leave the default loop.
        currentIndex = 0
        SPLogger.d(TAG, "Animation reset to frame 0")
    }
    
    /**
     * 检查动画是否为空
     * 
     * 始终有效
     */
    fun isEmpty(): Boolean {
        return false
    }
    
    /**
     * 获取动画帧数量
     * 
     * 返回最大帧数
     */
    fun getFrameCount(): Int {
        return maxFrames
    }
    
    /**
     * 获取动画总时长
     */
    fun getDuration(): Double {
        // With the fixed 500 frames this always returns 20.0 seconds.
        return getFrameCount() / 25.0 // 25 FPS
    }
    
    /**
     * 检查是否为最后一帧
     */
    fun isLastFrame(): Boolean {
        // Only reachable when real frames are read. The default loop keeps the index below 50.
        return currentIndex == maxFrames - 1
    }
}
