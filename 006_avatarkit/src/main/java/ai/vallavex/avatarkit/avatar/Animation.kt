package ai.vallavex.avatarkit.avatar

import ai.vallavex.avatarkit.SPLogger
import java.util.Locale

/**
 * Manages the state of video playback by encapsulating a sequence of
 * `AnimationFrame`s and the current playback index.
 */
class Animation(
    /**
     * The sequence of frames that make up the animation.
     */
    val frames: List<AnimationFrame>,

    /**
     * The current index in the frames sequence that is being displayed.
     */
    private var currentIndex: Int = 0,

    /**
     * Duration of transition from the previous animation to this animation (in seconds).
     */
    val transitionDuration: Double = 0.2,

    /**
     * Indicates whether the animation should repeat indefinitely.
     */
    val isRepeat: Boolean = true,

    /**
     * Indicates whether this animation should transition to the idle animation after playing.
     */
    val toIdle: Boolean = false
) {
    
    companion object {
        private const val TAG = "Animation"
        
        /**
         * Video frame rate constant.
         */
        const val VIDEO_FPS = 25f
        
        /**
         * Creates an empty animation.
         */
        fun empty(): Animation {
            return Animation(frames = emptyList())
        }
        
        /**
         * Creates an animation from a list of frames.
         */
        fun fromFrames(
            frames: List<AnimationFrame>,
            transitionDuration: Double = 0.2
        ): Animation {
            return Animation(
                frames = frames,
                transitionDuration = transitionDuration
            )
        }
    }

    /**
     * Checks if the current frame is the last frame in the animation.
     */
    val isLastFrame: Boolean
        get() = currentIndex == frames.size - 1

    /**
     * Checks if this animation contains no frames.
     */
    val isEmpty: Boolean
        get() = frames.isEmpty()

    /**
     * Gets the total number of frames in the animation.
     */
    val frameCount: Int
        get() = frames.size

    /**
     * Gets the current frame index in the animation.
     */
    val currentFrameIndex: Int
        get() = currentIndex

    /**
     * Computes the animation duration in seconds.
     */
    val duration: Double
        get() = frames.size.toDouble() / VIDEO_FPS

    /**
     * Gets the progress of the animation as a value between 0.0 and 1.0.
     */
    val progress: Float
        get() = if (isEmpty) 0f else if (frames.size == 1) 1f else currentIndex.toFloat() / (frames.size - 1)

    /**
     * Retrieves the frame at the current index.
     * @return The current frame, or null if the animation is empty or index is out of bounds.
     */
    fun currentFrame(): AnimationFrame? {
        // This also covers the -1 index left by reset.
        return if (isEmpty || currentIndex < 0 || currentIndex >= frames.size) {
            SPLogger.w(TAG, "Invalid current index: $currentIndex, frames count: ${frames.size}")
            null
        } else {
            frames[currentIndex]
        }
    }

    /**
     * Advances to the next frame in the animation and returns it.
     * @return The next frame, or null if the animation is empty or reaches the end.
     */
    fun pickNextFrame(): AnimationFrame? {
        if (isEmpty) {
            SPLogger.w(TAG, "Animation is empty, cannot pick next frame")
            return null
        }
        
        val nextIndex = getNextFrameIndex()
        // currentIndex is left unchanged here, so currentFrame keeps returning the last frame
        // after a non-repeating animation ends.
        if (nextIndex == -1) {
            SPLogger.w(TAG, "Reached end of non-repeating animation")
            return null
        }
        
        currentIndex = nextIndex
        return frames[currentIndex]
    }

    /**
     * Retrieves a frame at a specific index without changing the current index.
     * @param index The index of the desired frame.
     * @return The frame at the specified index, or null if the index is out of bounds.
     */
    fun getFrame(index: Int): AnimationFrame? {
        return if (isEmpty || index < 0 || index >= frames.size) {
            SPLogger.w(TAG, "Invalid frame index: $index, frames count: ${frames.size}")
            null
        } else {
            frames[index]
        }
    }

    /**
     * Resets the animation to the start by setting the current index to -1.
     */
    fun reset() {
        // An empty animation keeps index 0, so currentFrame still returns null for it.
        if (isEmpty) return
        // Setting -1 rather than 0 makes the next pickNextFrame return frames[0]. Until then,
        // currentFrame returns null and logs a warning.
        currentIndex = -1
        SPLogger.d(TAG, "Animation reset to start position (currentIndex = -1)")
    }

    /**
     * Seeks to a specific frame index in the animation.
     * @param frameIndex The target frame index to seek to.
     */
    fun seekToFrame(frameIndex: Int) {
        if (isEmpty) return
        
        // Out-of-range targets are clamped rather than rejected. With 10 frames, 12 becomes 9 and
        // -3 becomes 0.
        val clampedIndex = frameIndex.coerceIn(0, frames.size - 1)
        currentIndex = clampedIndex
    }

    /**
     * Determines the index of the next frame to be displayed.
     * @return The index of the next frame, or -1 if there is none.
     */
    private fun getNextFrameIndex(): Int {
        if (isEmpty) return -1
        
        val nextIndex = currentIndex + 1
        // Past the end, only a repeating animation wraps to 0. Otherwise -1 signals the end to
        // pickNextFrame.
        return if (nextIndex >= frames.size) {
            if (isRepeat) 0 else -1  // Loop back to start if repeating
        } else {
            nextIndex
        }
    }

    /**
     * Creates an interpolation animation between two frames.
     * @param fromFrame The starting frame.
     * @param toFrame The ending frame.
     * @param duration The duration of the interpolation animation.
     * @return Interpolation animation.
     */
    fun createTransitionAnimation(
        fromFrame: AnimationFrame,
        toFrame: AnimationFrame,
        duration: Double = transitionDuration
    ): Animation {
        // At 25 fps the default 0.2 s gives 5 frames. coerceAtLeast(1) keeps a zero or negative
        // duration from producing an empty animation.
        val frameCount = (duration * VIDEO_FPS).toInt().coerceAtLeast(1)
        val transitionFrames = (0 until frameCount).map { step ->
            val progress = step.toFloat() / frameCount
            AnimationFrame.lerp(fromFrame, toFrame, progress)
        }
        
        // Non-repeating, so pickNextFrame returns null after the last blended frame. Starting at
        // index 0 means the first pickNextFrame yields frames[1] unless reset is called first.
        return Animation(
            frames = transitionFrames,
            currentIndex = 0,
            transitionDuration = duration,
            isRepeat = false,
            toIdle = this.toIdle
        )
    }

    override fun toString(): String {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return "Animation(frames=${frames.size}, currentIndex=$currentIndex, isRepeat=$isRepeat, toIdle=$toIdle, duration=${String.format(Locale.US, "%.2f", duration)}s)"
    }
}
