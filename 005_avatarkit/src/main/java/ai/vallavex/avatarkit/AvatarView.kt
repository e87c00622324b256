package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.vulkan.VulkanGSRenderer
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

/**
 * A view with a texture for displaying a Gaussian Splatting avatar.
 *
 * This view provides two mutually exclusive usage modes:
 *
 * 1. Protobuf mode (standalone):
 * Use [init] and [renderFromProtobuf] to decode and render protobuf animation data.
 *
 * 2. ARKit mode (with runtime):
 * Use [init], [renderFrame], [generateTransitionToFrame], and [generateTransitionToIdle]
 * to stream frames directly from an external runtime.
 */
class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener, DefaultLifecycleObserver {

    // Controller for the attached avatar
    var controller: AvatarController? = null
        private set

    // Base transform (from asset config) and user transform (from SDK manipulation)
    // Final transform sent to renderer = base + user (combined)
    private var baseTransform: Transform = Transform.identity
    private var userTransform: Transform = Transform.identity

    /** User-manipulable transform (position/scale offset from the asset config transform). */
    var avatarTransform: Transform
        get() = userTransform
        set(value) {
            userTransform = value
            applyFinalTransform()
        }

    /** Called after the first frame is presented. */
    var onFirstRendering: (() -> Unit)? = null

    // Vulkan renderer for this view
    private var renderer: VulkanGSRenderer? = null
    private val backgroundImageView: ImageView
    private val textureView: TextureView
    private var currentSurface: Surface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var isInitialized = false

    /** Packed (width, height) for a pending surface resize, written by the
     * surface callbacks and consumed by [renderFrame].
     * Encoded as `(w shl 32) or (h and 0xffffffffL)`; `0` means no pending resize. */
    @Volatile
    private var pendingSurfaceSize: Long = 0L

    // Rendering state - tracks whether rendering is active, can be controlled by user and lifecycle
    private var pausedByUser = false
    private var activityPaused = false
    private var observedLifecycle: Lifecycle? = null

    // On-screen presentation FPS tracking
    private val presentationTimestamps = ArrayDeque<Long>(64)
    @Volatile
    private var lastPresentationFps: Float = 0f

    init {
        SPLogger.i(TAG, "AvatarView created (FrameLayout)")
        // Background image below the transparent rendering texture
        backgroundImageView = ImageView(context)
        backgroundImageView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        backgroundImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The background is added first so it sits under the TextureView in the drawing order.
        addView(backgroundImageView)

        textureView = TextureView(context)
        textureView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // A non-opaque texture lets transparent splat pixels show the background image added
        // beneath it.
        textureView.isOpaque = false
        textureView.surfaceTextureListener = this
        addView(textureView)

        // Paired with unregister in dispose().
        AvatarViewRegistry.register(this)
    }

    /** Current on-screen presentation FPS (smoothed over ~2 s). */
    val presentationFps: Float get() = lastPresentationFps

    /** Current render surface dimensions in pixels. */
    fun getRenderSize(): Size = Size(surfaceWidth, surfaceHeight)

    /**
     * Records the timestamp of a frame that was actually drawn, and updates
     * the smoothed presentation FPS. Call from the render loop.
     */
    internal fun recordPresentationTimestamp() {
        val now = System.currentTimeMillis()
        presentationTimestamps.addLast(now)
        // Keeps only the last 2 s of timestamps. FPS is intervals over span: 61 timestamps
        // spanning 2000 ms give 60 * 1000 / 2000 = 30. With fewer than two timestamps, the
        // previous value is kept.
        val cutoff = now - 2000
        while (presentationTimestamps.isNotEmpty() && presentationTimestamps.first() < cutoff) {
            presentationTimestamps.removeFirst()
        }
        if (presentationTimestamps.size >= 2) {
            val dt = (presentationTimestamps.last() - presentationTimestamps.first()).toFloat()
            lastPresentationFps =
                if (dt > 0) 1000f * (presentationTimestamps.size - 1) / dt else 0f
        }
    }

    /**
     * Initializes the view
     *
     * @param avatar The avatar to initialize
     * @param scope Coroutine scope for controller operations
     */
    fun init(avatar: Avatar, scope: kotlinx.coroutines.CoroutineScope) {
        SPLogger.i(TAG, "init AvatarView with avatar: ${avatar.id}")
        if (isDisposed) {
            isDisposed = false
            AvatarViewRegistry.register(this)
            if (isAttachedToWindow) {
                observedLifecycle = findViewTreeLifecycleOwner()?.lifecycle
                observedLifecycle?.addObserver(this)
            }
        }

        // Handle case where surface was destroyed and then re-created (View navigation)
        if (!isInitialized && currentSurface != null && surfaceWidth > 0 && surfaceHeight > 0) {
            SPLogger.i(TAG, "Re-initializing renderer on existing surface after dispose")
            if (renderer == null) {
                renderer = VulkanGSRenderer(context)
            }
            renderer?.let { r ->
                try {
                    val surface = currentSurface!!
                    if (r.initialize(surface, surfaceWidth, surfaceHeight)) {
                        isInitialized = true
                        SPLogger.i(TAG, "Renderer re-initialized successfully")
                    } else {
                        SPLogger.e(TAG, "Failed to re-initialize renderer")
                        trackRenderInitFailed(avatar.id, r.initFailureStage, "Failed to re-initialize renderer", "init")
                    }
                } catch (e: Exception) {
                    SPLogger.e(TAG, "Exception during renderer re-initialization", e)
                    trackRenderInitFailed(avatar.id, "exception", e.toString(), "init")
                }
            }
        }

        attachAvatarWhenReady(avatar, scope)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SPLogger.i(TAG, "onAttachedToWindow")
        // With no lifecycle owner in the view tree, no observer is added, and lifecycle pause and
        // resume never reach this view.
        observedLifecycle = findViewTreeLifecycleOwner()?.lifecycle
        observedLifecycle?.addObserver(this)

        // Only enable rendering if not paused by user or lifecycle
        if (!pausedByUser && !activityPaused) {
            SPLogger.d(TAG, "View attached to window, activating rendering")
            updateRenderingState()
        } else {
            SPLogger.d(TAG, "View attached to window, but rendering paused (pausedByUser=$pausedByUser, activityPaused=$activityPaused)")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        SPLogger.i(TAG, "onDetachedFromWindow")
        updateRenderingState()
    }

    /**
     * Caps the `TextureView` buffer height at the SDK's maximum render height,
     * scaling the width proportionally, when the cap is enabled.
     *
     * @return The effective (width, height) of the buffer.
     */
    private fun applyResolutionCap(surface: SurfaceTexture, width: Int, height: Int): Pair<Int, Int> {
        val cap = AvatarSDK.renderResolutionMaxHeight
        if (!AvatarSDK.renderResolutionCapEnabled || height <= cap) {
            // An uncapped buffer is set back to the full size, in case an earlier cap shrank it.
            surface.setDefaultBufferSize(width, height)
            return width to height
        }
        val newH = cap
        // The product is computed as Long so width times cap cannot overflow Int. For example,
        // 1080x2400 with a cap of 1280 gives 1080 * 1280 / 2400 = 576. The result is held at 1 or
        // more so a very narrow view never yields a zero-width buffer.
        val newW = ((width.toLong() * newH / height).toInt()).coerceAtLeast(1)
        SPLogger.i(TAG, "SurfaceTexture buffer capped: ${width}x${height} -> ${newW}x${newH}")
        // Shrinks the buffer below the view size; the TextureView scales it up for display. Every
        // later use of surfaceWidth/surfaceHeight refers to this capped size.
        surface.setDefaultBufferSize(newW, newH)
        return newW to newH
    }

    /**
     * Re-applies the resolution cap from [AvatarSDK] to the live `TextureView`
     * and schedules a swapchain resize when the effective size changes.
     */
    internal fun applyResolutionCapFromSdk() {
        val tex = textureView.surfaceTexture ?: return
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return
        val viewW = width
        val viewH = height
        // Uses the view's own size as the uncapped source, so turning the cap off restores the
        // full view resolution.
        if (viewW <= 0 || viewH <= 0) return
        val (newW, newH) = applyResolutionCap(tex, viewW, viewH)
        // A resize is queued only when the effective size actually changes, which avoids needless
        // swapchain rebuilds.
        if (newW != surfaceWidth || newH != surfaceHeight) {
            // Mirror onSurfaceTextureSizeChanged's bookkeeping so the next renderFrame
            // resizes the Vulkan swapchain to the new size.
            surfaceWidth = newW
            surfaceHeight = newH
            // Packs both dimensions into one volatile Long so a reader never pairs a width from
            // one resize with a height from another. For example, 576x1280 becomes (576 shl 32) or
            // 1280. A 0x0 size packs to 0, which reads the same as "no pending resize".
            synchronized(this) { pendingSurfaceSize = (newW.toLong() shl 32) or (newH.toLong() and 0xFFFFFFFFL) }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        SPLogger.i(TAG, "SurfaceTexture available: ${width}x${height}")

        // A renderer still initialized from a previous surface is cleaned up
        // before it is re-initialized on the new one.
        if (renderer != null && isInitialized) {
            SPLogger.w(TAG, "Renderer still initialized on new surface, forcing cleanup before re-init")
            try {
                renderer?.cleanup()
            } catch (e: Exception) {
                SPLogger.e(TAG, "Error cleaning stale renderer before re-init", e)
            } finally {
                isInitialized = false
            }
        }

        val (effectiveW, effectiveH) = applyResolutionCap(surface, width, height)
        val newSurface = Surface(surface)
        currentSurface = newSurface
        surfaceWidth = effectiveW
        surfaceHeight = effectiveH

        if (renderer == null) {
            renderer = VulkanGSRenderer(context)
        }

        renderer?.let { r ->
            try {
                SPLogger.i(TAG, "Initializing Vulkan renderer...")
                if (r.initialize(newSurface, effectiveW, effectiveH)) {
                    isInitialized = true
                    // Lets the controller report a first frame again for this new surface.
                    controller?.resetFirstFrameState()
                    SPLogger.i(TAG, "Vulkan renderer initialized successfully")
                } else {
                    SPLogger.e(TAG, "Failed to initialize Vulkan renderer")
                    trackRenderInitFailed(
                        controller?.avatar?.id ?: "", r.initFailureStage,
                        "Failed to initialize Vulkan renderer", "onSurfaceTextureAvailable",
                    )
                }
            } catch (e: Exception) {
                SPLogger.e(TAG, "Exception during renderer initialization/update", e)
                trackRenderInitFailed(controller?.avatar?.id ?: "", "exception", e.toString(), "onSurfaceTextureAvailable")
            }
        }
    }

    /** Sends `avatar_render_init_failed` for a renderer that did not start, with the stage its failing step names. */
    private fun trackRenderInitFailed(avatarId: String, stage: String?, reason: String, path: String) {
        SPLogger.track(
            LogLevel.ERROR, "avatar_render_init_failed",
            *renderInitFailedProps(avatarId, stage ?: "unknown", reason, path),
        )
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Only update surface dimensions here -- the actual Vulkan swapchain
        // resize is deferred to renderFrame().
        SPLogger.i(TAG, "SurfaceTexture size changed: ${width}x${height}")
        val (effectiveW, effectiveH) = applyResolutionCap(surface, width, height)
        surfaceWidth = effectiveW
        surfaceHeight = effectiveH
        synchronized(this) { pendingSurfaceSize = (effectiveW.toLong() shl 32) or (effectiveH.toLong() and 0xFFFFFFFFL) }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Mark as uninitialized BEFORE cleanup so renderFrame() stops calling into
        // the renderer immediately.
        SPLogger.i(TAG, "SurfaceTexture destroyed")
        isInitialized = false
        try {
            renderer?.cleanup()
        } catch (e: Exception) {
            SPLogger.e(TAG, "Error during renderer cleanup on surface destroy", e)
        }
        // Releases the Surface wrapper created in onSurfaceTextureAvailable; a new one is created
        // when the texture becomes available again.
        currentSurface?.release()
        currentSurface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // No-op
    }

    /**
     * Manually pause rendering (independent of lifecycle)
     *
     * This allows the SDK user to control rendering state without relying on lifecycle callbacks
     */
    fun pauseRendering() {
        if (pausedByUser) {
            SPLogger.d(TAG, "Rendering already paused by user")
            return
        }
        pausedByUser = true
        // The controller's render loop is paused along with the flag, so frames stop being
        // produced rather than only being dropped here.
        controller?.pauseRenderLoop()
        updateRenderingState()
        SPLogger.d(TAG, "Rendering paused by user")
    }

    /**
     * Manually resume rendering (independent of lifecycle)
     *
     * This allows the SDK user to control rendering state without relying on lifecycle callbacks
     */
    fun resumeRendering() {
        if (!pausedByUser) {
            SPLogger.d(TAG, "Rendering already resumed")
            return
        }
        pausedByUser = false
        controller?.resumeRenderLoop()
        updateRenderingState()
        SPLogger.d(TAG, "Rendering resumed by user")
    }

    /**
     * Check if rendering is currently active
     *
     * @return true if rendering is enabled (not paused by user or lifecycle)
     */
    fun isRenderingEnabled(): Boolean {
        return !pausedByUser && !activityPaused
    }

    /**
     * Capture the current rendered frame as a Bitmap
     *
     * @return Bitmap of the current frame, or null if rendering is not active
     */
    fun exportBitmap(): Bitmap? {
        // Returns a full-resolution copy of the current buffer, so each call allocates a new
        // Bitmap.
        return if (isInitialized && isRenderingEnabled()) {
            textureView.bitmap
        } else {
            null
        }
    }

    /**
     * Get the bounding rectangle of the Gaussian point cloud
     *
     * @return RectF containing the bounding box in screen coordinates, or null if not available
     */
    fun getBoundingRect(): RectF? {
        if (!isInitialized) {
            SPLogger.w(TAG, "getBoundingRect() called before first frame rendered, returning null")
            return null
        }
        // Passes the capped buffer size, which can be smaller than the view when the resolution
        // cap applies.
        return renderer?.computeBoundingRect(surfaceWidth, surfaceHeight)
    }

    /** Forwards idle positions to the renderer. */
    internal fun setIdlePositions(positions: FloatArray) {
        renderer?.setIdlePositions(positions)
    }

    /**
     * Set splat data from a float array (for Android/VulkanGSRenderer)
     *
     * Gate on [isRenderingEnabled] so pointCloudData set by an externally
     * synchronized pipeline is not applied when the view is hidden.
     *
     * @param splatData Flattened splat data
     * @param pointCount Number of splats
     * @return true if the upload was applied, false if it was dropped because
     *         rendering is paused/disabled. Callers driving an externally
     *         synchronized bus (e.g. a frame queue) should not consume their
     *         frame when this returns false.
     */
    internal fun setSplatDataFromFloatArray(splatData: FloatArray, pointCount: Int): Boolean {
        // Returning false tells the caller the frame was not applied, so a frame queue keeps it
        // for later instead of losing it.
        if (!isInitialized || !isRenderingEnabled()) {
            SPLogger.w(
                TAG,
                "Dropping splat data upload: initialized=$isInitialized " +
                    "renderingEnabled=${isRenderingEnabled()} pointCount=$pointCount",
            )
            return false
        }
        renderer?.setSplatDataFromFloatArray(splatData, pointCount)
        return true
    }

    /**
     * Upload splat data directly, bypassing the [isRenderingEnabled] gate.
     * Used by benchmarks where [isRenderingEnabled] may be false (no user-initiated
     * resume), but the measurement still needs actual GPU work to happen
     * against a window-bound Surface.
     */
    internal fun setSplatDataForBenchmark(splatData: FloatArray, pointCount: Int) {
        // Checks only initialization, so uploads proceed while the user or lifecycle has paused
        // rendering.
        if (!isInitialized) return
        renderer?.setSplatDataFromFloatArray(splatData, pointCount)
    }

    /**
     * Applies any pending surface resize and renders one frame.
     *
     * @return true if a frame was rendered, false if the renderer is not
     *         initialized or rendering is disabled.
     */
    internal fun renderFrame(): Boolean {
        if (!isInitialized) {
            SPLogger.w(TAG, "Skipping renderFrame: initialized=$isInitialized")
            return false
        }
        // Reads the volatile field once and clears it before decoding, so one pending size is
        // applied at most once. A size written after this read stays pending for the next frame.
        val pending = synchronized(this) { pendingSurfaceSize.also { pendingSurfaceSize = 0L } }
        if (pending != 0L) {
            // The high 32 bits hold the width and the low 32 bits the height, matching the packing
            // in the surface callbacks.
            val w = (pending shr 32).toInt()
            val h = (pending and 0xFFFFFFFFL).toInt()
            renderer?.onSurfaceChanged(w, h)
        }
        // The pending resize above is applied even while rendering is disabled, so the swapchain
        // already matches the surface when rendering resumes.
        if (!isRenderingEnabled()) return false
        renderer?.renderFrame()
        return true
    }

    internal fun renderFrameForBenchmark(): Boolean {
        // Renders without the isRenderingEnabled gate and without applying a pending resize.
        if (!isInitialized) return false
        renderer?.renderFrame()
        return true
    }

    /** Enable per-frame GPU timing (Vulkan timestamp queries). */
    internal var gpuTimingEnabled: Boolean = false
        set(enabled) { field = enabled; renderer?.setGpuTimingEnabled(enabled) }

    /** GPU draw-pass time in ms from the most recent frame, or 0 without a renderer. */
    internal val lastGpuRenderMs: Float
        get() = renderer?.lastGpuRenderMs ?: 0f

    /**
     * Called after the first frame has been presented.
     * Invokes any registered [onFirstRendering] listener, then schedules a
     * check [blankCheckDelayMs] later that verifies the TextureView actually
     * has pixels — if not, logs a structured error.
     */
    internal fun notifyFirstRendering() {
        onFirstRendering?.invoke()
        scheduleBlankCanvasCheck()
    }

    /** Whether the delayed blank-canvas check has already been scheduled for
     *  this view instance. A single invocation is enough. */
    private var blankCheckScheduled = false

    /** Delay between first-rendering and the blank-canvas diagnostic check. */
    private val blankCheckDelayMs: Long = 1_000L

    /** Take a tiny 64×128 scaled bitmap at `blankCheckDelayMs` after
     *  first-rendering and verify at least one pixel is non-transparent.
     *  Only logs on the unhappy path so normal renders produce no extra
     *  logcat traffic. */
    private fun scheduleBlankCanvasCheck() {
        // Runs at most once per view instance; the flag is never reset, so a re-created surface is
        // not checked again.
        if (blankCheckScheduled) return
        blankCheckScheduled = true
        postDelayed({ runBlankCanvasCheck() }, blankCheckDelayMs)
    }

    /** Sampling resolution for the blank-canvas check. */
    private val blankCheckWidth: Int = 64
    private val blankCheckHeight: Int = 128

    private fun runBlankCanvasCheck() {
        // A paused or uninitialized view may legitimately be blank, so the check is skipped rather
        // than reported.
        if (!isInitialized || !isRenderingEnabled()) {
            SPLogger.i(TAG, "Blank canvas check skipped: not rendering")
            return
        }
        // getBitmap(w, h) downsamples directly inside TextureView — no need
        // to read the full buffer for this check.
        val bmp = try {
            textureView.getBitmap(blankCheckWidth, blankCheckHeight)
        } catch (t: Throwable) {
            SPLogger.w(TAG, "Blank canvas check: getBitmap failed", t)
            null
        }
        if (bmp == null) {
            SPLogger.i(TAG, "Blank canvas check skipped: no bitmap")
            return
        }
        val start = System.nanoTime()
        // Holds the non-transparent pixel count; a single such pixel is enough to treat the frame
        // as drawn.
        var blackPixels: Int
        try {
            blackPixels = countOpaquePixels(bmp)
        } finally {
            // The thumbnail is recycled even if counting throws.
            bmp.recycle()
        }
        val elapsedMs = (System.nanoTime() - start) / 1_000_000.0
        if (blackPixels > 0) return
        SPLogger.track(
            LogLevel.ERROR, "render_blank_canvas",
            "surface_width" to surfaceWidth.toString(),
            "surface_height" to surfaceHeight.toString(),
            "sampled_pixels" to (blankCheckWidth * blankCheckHeight).toString(),
            "delay_ms" to blankCheckDelayMs.toString(),
            "sample_ms" to "%.1f".format(Locale.US, elapsedMs),
        )
        SPLogger.e(
            TAG,
            "❌ Blank canvas: first frame fired ${blankCheckDelayMs}ms ago but nothing was drawn " +
                "(surface ${surfaceWidth}x${surfaceHeight})",
        )
    }

    /** Returns the number of non-transparent pixels in [bitmap]. Samples at
     *  1 px stride (bitmap is already a downsampled thumbnail). */
    private fun countOpaquePixels(bitmap: Bitmap): Int {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return 0
        // 64 * 128 = 8192 ints for the default sampling size.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        var count = 0
        for (pixel in pixels) {
            // ARGB layout: top byte is alpha.
            if (pixel ushr 24 != 0) count++
        }
        return count
    }

    /**
     * Renders a frame. Starts idle if `frame` is null and `startIdle` is true.
     */
    fun renderFrame(frame: AnimationFrame?, startIdle: Boolean = false) {
        val c = controller ?: run {
            SPLogger.w(TAG, "renderFrame ignored: no controller")
            return
        }
        if (frame != null) {
            // An explicit frame switches the controller into pure rendering mode before the frame
            // is handed over. A null frame with startIdle false does nothing.
            c.isPureRenderingMode = true
            c.renderFrameForRTC(frame)
        } else if (startIdle) {
            // The idle loop is reset before pure rendering mode is left, so idle playback starts
            // from its beginning.
            c.resetIdleLoop()
            c.isPureRenderingMode = false
        }
    }

    /** Render the first frame decoded from protobuf animation data. */
    fun renderFromProtobuf(data: ByteArray) {
        val c = controller ?: run {
            SPLogger.w(TAG, "renderFromProtobuf ignored: no controller")
            return
        }
        // An empty decode result raises InvalidAnimationData; only the first decoded frame is
        // rendered.
        val frames = AvatarSDK.decodeAnimationFrames(data, c.firstFrame, c.avatar.id)
        val firstFrame = frames.firstOrNull()
            ?: throw AvatarKitException(AvatarError.InvalidAnimationData)
        renderFrame(firstFrame)
    }

    /** Generate a linear transition from the current frame to the first frame of `data`. */
    fun generateTransitionToFrame(data: ByteArray, frameCount: Int): List<AnimationFrame> {
        val c = controller ?: run {
            SPLogger.w(TAG, "generateTransitionToFrame ignored: no controller")
            return emptyList()
        }
        val frames = AvatarSDK.decodeAnimationFrames(data, c.firstFrame, c.avatar.id)
        val toFrame = frames.firstOrNull()
            ?: throw AvatarKitException(AvatarError.InvalidAnimationData)
        return makeTransition(c, toFrame, frameCount, useBezier = false)
    }

    /** Generate a Bezier transition from the current frame to the idle start frame. */
    fun generateTransitionToIdle(frameCount: Int): List<AnimationFrame> {
        val c = controller ?: run {
            SPLogger.w(TAG, "generateTransitionToIdle ignored: no controller")
            return emptyList()
        }
        return makeTransition(c, c.idleStartFrame, frameCount, useBezier = true)
    }

    /**
     * Interpolates `frameCount` frames from the controller's current frame to [toFrame],
     * the last one being [toFrame] itself.
     */
    private fun makeTransition(
        c: AvatarController,
        toFrame: AnimationFrame,
        frameCount: Int,
        useBezier: Boolean
    ): List<AnimationFrame> {
        // A frameCount of 0 or less yields no frames, and 1 yields only the target. Otherwise the
        // first frame equals the current frame at progress 0 and the last equals toFrame at
        // progress 1.
        if (frameCount <= 0) return emptyList()
        // The current frame is read once, so every interpolated frame starts from the same source.
        val fromFrame = c.currentFrame
        if (frameCount == 1) return listOf(toFrame)
        return (0 until frameCount).map { i ->
            val progress = i.toFloat() / (frameCount - 1)
            if (useBezier) {
                AnimationFrame.bezierLerp(fromFrame, toFrame, progress)
            } else {
                AnimationFrame.lerp(fromFrame, toFrame, progress)
            }
        }
    }

    /**
     * Clean up resources when done with the view
     */
    fun dispose() {
        // Repeated calls are ignored until init() clears isDisposed again.
        if (isDisposed) {
            return
        }
        isDisposed = true
        SPLogger.i(TAG, "Disposing resources...")
        AvatarViewRegistry.unregister(this)
        observedLifecycle?.removeObserver(this)
        observedLifecycle = null
        controller?.close()
        renderer?.cleanup()
        controller?.cleanup()
        // Clearing this lets a later init() rebuild the renderer on a surface that is still live.
        isInitialized = false
    }

    /**
     * Logs the current rendering state
     */
    private fun updateRenderingState() {
        // TextureView drawing is controlled by our flags; no need for setWillNotDraw on TextureView
        // Log rendering state for debugging
        SPLogger.d(TAG, "Rendering state updated: enabled=${isRenderingEnabled()} " +
                "(pausedByUser=$pausedByUser, activityPaused=$activityPaused)")
    }

    // Lifecycle integration
    override fun onPause(owner: LifecycleOwner) {
        SPLogger.d(TAG, "Activity paused (lifecycle)")
        activityPaused = true
        controller?.activityPaused = true
        updateRenderingState()
    }

    override fun onResume(owner: LifecycleOwner) {
        // Only resume if not paused by user and attached to window
        activityPaused = false
        controller?.activityPaused = false
        if (pausedByUser) {
            SPLogger.d(TAG, "Activity resumed (lifecycle), but rendering paused by user")
            return
        }
        if (!isAttachedToWindow) {
            SPLogger.d(TAG, "Activity resumed (lifecycle), but view not attached to window")
            return
        }
        updateRenderingState()
        SPLogger.d(TAG, "Activity resumed (lifecycle)")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        dispose()
    }

    /**
     * Offsets add while scales multiply. For example, base (0.1, 0, 1.2) combined with user (0.05,
     * 0, 0.5) gives (0.15, 0, 0.6).
     */
    private fun applyFinalTransform() {
        renderer?.transform =
            Transform(
                x = baseTransform.x + userTransform.x,
                y = baseTransform.y + userTransform.y,
                scale = baseTransform.scale * userTransform.scale
            )
    }

    private var isDisposed = false

    private fun attachAvatarWhenReady(avatar: Avatar, scope: CoroutineScope) {
        // The previous controller is closed and cleaned up before it is replaced, so only one
        // controller is ever attached to this view.
        controller?.let {
            it.close()
            it.cleanup()
            SPLogger.w(TAG, "Cleaning old controller.")
        }
        this.controller = AvatarController(context, avatar, scope)
        controller?.setup(this)

        if (renderer == null) {
            renderer = VulkanGSRenderer(context)
        }
        // The renderer is created here if needed, so camera settings can be set before any surface
        // exists.
        renderer?.setCameraSettings(avatar.meta.characterSettings.camera)

        // Store base transform from asset config and apply combined transform
        avatar.meta.characterSettings.transform?.let { config ->
            baseTransform = Transform(x = config.x, y = config.y, scale = config.scale)
        }
        // Applied with or without a base transform, so a user transform set before init reaches
        // the new renderer.
        applyFinalTransform()
    }

    companion object {
        private const val TAG = "View"
    }

}
