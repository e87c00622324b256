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
import androidx.lifecycle.ViewTreeLifecycleOwner
import kotlinx.coroutines.CoroutineScope

class AvatarView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener, DefaultLifecycleObserver {

    companion object {
        private const val TAG = "View"
    }

    public var controller: AvatarController? = null
        private set

    private var baseTransform: Transform = Transform.identity  // 服务端调试值
    private var userTransform: Transform = Transform.identity  // 开发者设置值

    /**
     * 开发者设置的偏移/缩放，会叠加在服务端值之上
     */
    var avatarTransform: Transform
        get() = userTransform
        set(value) {
            // The value is stored even without a renderer, and it is combined again whenever the
            // base transform is applied.
            userTransform = value
            applyFinalTransform()
        }

    var onFirstRendering: (() -> Unit)? = null

    private fun applyFinalTransform() {
        // Offsets add and scales multiply. For example, base (10, 0, 1.2) plus user (5, -3, 0.5)
        // gives (15, -3, 0.6). With no renderer yet this does nothing.
        renderer?.setTransform(Transform(
            x = baseTransform.x + userTransform.x,
            y = baseTransform.y + userTransform.y,
            scale = baseTransform.scale * userTransform.scale
        ))
    }

    private var renderer: VulkanGSRenderer? = null

    private val backgroundImageView: ImageView
    private val textureView: TextureView

    // State tracking
    private var currentSurface: Surface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var isInitialized = false
    @Volatile private var pendingSurfaceSize: Long = 0L

    private var pausedByUser = false
    private var activityPaused = false
    private var observedLifecycle: Lifecycle? = null

    // Presentation FPS tracking (wall-clock)
    private val presentationTimestamps = ArrayDeque<Long>(64)
    @Volatile
    private var lastPresentationFps = 0f

    internal fun recordPresentationTimestamp() {
        val now = System.currentTimeMillis()
        presentationTimestamps.addLast(now)
        // Prune timestamps older than 2 seconds
        while (presentationTimestamps.isNotEmpty() && now - presentationTimestamps.first() > 2000L) {
            presentationTimestamps.removeFirst()
        }
        if (presentationTimestamps.size >= 2) {
            val windowMs = presentationTimestamps.last() - presentationTimestamps.first()
            lastPresentationFps = if (windowMs > 0) {
                // Frames per second is intervals divided by elapsed time. For example, 61
                // timestamps spanning 1000 ms give 60 fps. With fewer than two samples the last
                // value is kept, and a zero-length window reports 0.
                1000f * (presentationTimestamps.size - 1) / windowMs
            } else 0f
        }
    }

    val presentationFps: Float get() = lastPresentationFps

    val renderSize: Size get() = Size(surfaceWidth, surfaceHeight)

    private var isDisposed = false

    init {
        SPLogger.i(TAG, "AvatarView created (FrameLayout)")

        // Initialize background ImageView (bottom layer)
        backgroundImageView = ImageView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        addView(backgroundImageView)

        // Initialize TextureView (top layer)
        textureView = TextureView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            isOpaque = false  // Allow background to show through
            surfaceTextureListener = this@AvatarView
        }
        addView(textureView)

        AvatarViewRegistry.register(this)
    }

    fun init(avatar: Avatar, scope: CoroutineScope) {
        SPLogger.i(TAG, "init AvatarView with avatar: ${avatar.id}")

        if (isDisposed) {
            isDisposed = false
            AvatarViewRegistry.register(this)
            if (isAttachedToWindow && observedLifecycle == null) {
                observedLifecycle = ViewTreeLifecycleOwner.get(this)?.lifecycle
                observedLifecycle?.addObserver(this)
            }
        }

        // After dispose, the renderer is cleaned up but the Surface may still be valid.
        // Re-initialize immediately so the view is ready before avatar loading completes.
        if (!isInitialized && currentSurface != null && surfaceWidth > 0 && surfaceHeight > 0) {
            SPLogger.i(TAG, "Re-initializing renderer on existing surface after dispose")
            if (renderer == null) {
                renderer = VulkanGSRenderer(context)
            }

            renderer?.let { vkRenderer ->
                try {
                    // currentSurface was checked as non-null in the condition above.
                    if (vkRenderer.initialize(currentSurface!!, surfaceWidth, surfaceHeight)) {
                        isInitialized = true
                        SPLogger.i(TAG, "Renderer re-initialized successfully")
                    } else {
                        SPLogger.e(TAG, "Failed to re-initialize renderer")
                    }
                } catch (e: Exception) {
                    SPLogger.e(TAG, "Exception during renderer re-initialization", e)
                }
            }
        }

        attachAvatarWhenReady(avatar, scope)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SPLogger.i(TAG, "onAttachedToWindow")

        // The lifecycle callbacks (onPause, onResume, onDestroy) only arrive if a lifecycle owner
        // is found in the view tree.
        observedLifecycle = ViewTreeLifecycleOwner.get(this)?.lifecycle
        observedLifecycle?.addObserver(this) ?: run {
        }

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

        // updateRenderingState only logs. The render loop itself is paused and resumed through the
        // controller calls.
        updateRenderingState()
    }

    /**
     * Calculate capped render resolution for a SurfaceTexture.
     * If renderResolutionCapEnabled is true and HEIGHT exceeds renderResolutionMaxHeight,
     * scales down proportionally. Otherwise returns the original dimensions.
     * Returns (effectiveWidth, effectiveHeight).
     */
    private fun applyResolutionCap(surface: SurfaceTexture, width: Int, height: Int): Pair<Int, Int> {
        if (!AvatarSDK.renderResolutionCapEnabled) {
            surface.setDefaultBufferSize(width, height)
            return Pair(width, height)
        }
        val maxH = AvatarSDK.renderResolutionMaxHeight
        if (height <= maxH) {
            surface.setDefaultBufferSize(width, height)
            return Pair(width, height)
        }
        val newH = maxH
        // Scale the width by the same ratio as the height, using Long math so the product cannot
        // overflow Int. For example, 1440x3200 with a max height of 1920 gives 1440*1920/3200 =
        // 864, so 864x1920. The width is kept at least 1 so a very narrow surface never gets a
        // zero-width buffer.
        val newW = (width.toLong() * newH / height).toInt().coerceAtLeast(1)
        SPLogger.i(TAG, "SurfaceTexture buffer capped: ${width}x${height} -> ${newW}x${newH}")
        // Shrinks the SurfaceTexture's buffer; the TextureView still fills its own layout bounds
        // with the smaller buffer.
        surface.setDefaultBufferSize(newW, newH)
        return Pair(newW, newH)
    }

    /**
     * Internal helper invoked by AvatarSDK to re-apply the cap on an already-live TextureView.
     * If the effective size changes, it is queued so the renderer picks it up on the next frame.
     */
    internal fun applyResolutionCapFromSdk() {
        val surface = textureView.surfaceTexture ?: return
        // Only re-cap after a surface size is known. The view's own width and height serve as the
        // uncapped source size.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return
        // Re-apply the cap with the latest view dimensions
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        val (effectiveW, effectiveH) = applyResolutionCap(surface, w, h)
        // Only queue a resize when the capped size really differs, so the renderer is not rebuilt
        // on every SDK call.
        if (effectiveW != surfaceWidth || effectiveH != surfaceHeight) {
            surfaceWidth = effectiveW
            surfaceHeight = effectiveH
            // Width goes in the high 32 bits and height in the low 32 bits, so both land in one
            // volatile write. For example, 864x1920 becomes (864 shl 32) or 1920. A value of 0L
            // means nothing is pending, so a 0x0 size cannot be queued.
            pendingSurfaceSize = (effectiveW.toLong() shl 32) or (effectiveH.toLong() and 0xFFFFFFFFL)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        SPLogger.i(TAG, "SurfaceTexture available: ${width}x${height}")

        // Clean up any stale renderer from a previous surface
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

        // Initialize Vulkan renderer
        if (renderer == null) {
            renderer = VulkanGSRenderer(context)
        }

        renderer?.let { vkRenderer ->
            try {
                SPLogger.i(TAG, "Initializing Vulkan renderer...")
                if (vkRenderer.initialize(newSurface, effectiveW, effectiveH)) {
                    isInitialized = true
                    // Reset the controller's first-frame state so the first-frame handling runs
                    // again on the new surface.
                    controller?.resetFirstFrameState()
                    SPLogger.i(TAG, "Vulkan renderer initialized successfully")
                } else {
                    SPLogger.e(TAG, "Failed to initialize Vulkan renderer")
                }
            } catch (e: Exception) {
                SPLogger.e(TAG, "Exception during renderer initialization/update", e)
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        SPLogger.i(TAG, "SurfaceTexture size changed: ${width}x${height}")
        val (effectiveW, effectiveH) = applyResolutionCap(surface, width, height)
        surfaceWidth = effectiveW
        surfaceHeight = effectiveH
        // Encode into Long to avoid torn reads from two volatile writes
        pendingSurfaceSize = (effectiveW.toLong() shl 32) or (effectiveH.toLong() and 0xFFFFFFFFL)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        SPLogger.i(TAG, "SurfaceTexture destroyed")

        // Must set isInitialized=false FIRST to prevent renderFrame()
        // from running during the cleanup window
        isInitialized = false

        // Cleanup Vulkan renderer before the Surface is released
        try {
            renderer?.cleanup()
        } catch (e: Exception) {
            SPLogger.e(TAG, "Error during renderer cleanup on surface destroy", e)
            // Swallow exception to ensure surface is released
        }

        // Only release the surface after renderer cleanup completes
        currentSurface?.release()
        currentSurface = null

        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // This is called when a new frame is rendered
    }


    /**
     * Pause rendering (user-controlled)
     */
    fun pauseRendering() {
        if (pausedByUser) {
            SPLogger.d(TAG, "Rendering already paused by user")
            return
        }

        pausedByUser = true
        // Set the flag before telling the controller, so isRenderingEnabled() is already false for
        // any frame that runs in between.
        controller?.pauseRenderLoop()
        updateRenderingState()

        SPLogger.d(TAG, "Rendering paused by user")
    }

    /**
     * Resume rendering (restart user control)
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
     * Check if rendering is currently enabled
     */
    fun isRenderingEnabled(): Boolean {
        return !pausedByUser && !activityPaused
    }

    /**
     * Export current frame as Bitmap
     * @return Bitmap representation of current frame, or null if not available
     */
    fun exportBitmap(): Bitmap? {
        // Returns null while paused, not a stale image.
        if (!isInitialized || !isRenderingEnabled()) {
            return null
        }
        return textureView.bitmap
    }

    /**
     * Get the 2D pixel bounding rectangle of the current avatar in renderSize pixel space.
     *
     * @return RectF with left/top/right/bottom in renderSize pixels, or null if unavailable.
     */
    fun getBoundingRect(): RectF? {
        // isInitialized means the renderer is bound to a surface. The rectangle is in the capped
        // render size, not the view size.
        if (!isInitialized) {
            SPLogger.w(TAG, "getBoundingRect() called before first frame rendered, returning null")
            return null
        }
        return renderer?.computeBoundingRect(surfaceWidth, surfaceHeight)
    }

    // MARK: - Benchmark interface (internal)

    internal fun setIdlePositions(positions: FloatArray) {
        renderer?.setIdlePositions(positions)
    }

    /**
     * Uploads splat data to the renderer; drops it when not initialized or rendering is paused.
     * @return true if the data was handed to the renderer
     */
    internal fun setSplatDataFromFloatArray(splatData: FloatArray, pointCount: Int): Boolean {
        // Uploads are dropped while paused. The caller gets false so it can tell the data was not
        // handed on.
        if (isInitialized && isRenderingEnabled()) {
            renderer?.setSplatDataFromFloatArray(splatData, pointCount)
            return true
        }
        SPLogger.w(TAG, "Dropping splat data upload: initialized=$isInitialized renderingEnabled=${isRenderingEnabled()} pointCount=$pointCount")
        return false
    }

    // The benchmark path skips the pause check and only needs an initialized renderer.
    internal fun setSplatDataForBenchmark(splatData: FloatArray, pointCount: Int) {
        if (!isInitialized) return
        renderer?.setSplatDataFromFloatArray(splatData, pointCount)
    }

    /**
     * Applies any pending surface size change, then renders a frame if rendering is enabled.
     * @return true if a frame was rendered
     */
    internal fun renderFrame(): Boolean {
        if (!isInitialized) {
            SPLogger.w(TAG, "Skipping renderFrame: initialized=$isInitialized")
            return false
        }
        // Read the packed size once and clear it, then split it back into width (high half) and
        // height (low half, masked).
        val pending = pendingSurfaceSize
        if (pending != 0L) {
            pendingSurfaceSize = 0L
            val w = (pending shr 32).toInt()
            val h = (pending and 0xFFFFFFFFL).toInt()
            renderer?.onSurfaceChanged(w, h)
        }
        // The pending resize is applied even while paused, so the renderer already has the right
        // size when rendering resumes.
        if (!isRenderingEnabled()) return false
        renderer?.renderFrame()
        return true
    }

    // Renders even while paused and ignores any pending resize.
    internal fun renderFrameForBenchmark(): Boolean {
        if (!isInitialized) return false
        renderer?.renderFrame()
        return true
    }

    internal fun setGpuTimingEnabled(enabled: Boolean) {
        renderer?.setGpuTimingEnabled(enabled)
    }

    internal fun getLastGpuRenderMs(): Float {
        return renderer?.lastGpuRenderMs ?: 0f
    }

    /**
     * Invokes the onFirstRendering callback.
     */
    internal fun notifyFirstRendering() {
        onFirstRendering?.invoke()
    }

    override fun onPause(owner: LifecycleOwner) {
        SPLogger.d(TAG, "Activity paused (lifecycle)")
        activityPaused = true
        controller?.setActivityPaused(true)
        updateRenderingState()
    }

    override fun onResume(owner: LifecycleOwner) {
        activityPaused = false
        controller?.setActivityPaused(false)
        // The controller is told the activity resumed even if the user pause keeps rendering off.
        if (pausedByUser) {
            SPLogger.d(TAG, "Activity resumed (lifecycle), but rendering paused by user")
            return
        }
        // A view that is not attached has nothing to show, so the state refresh waits for
        // onAttachedToWindow.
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
     * 直接传 AnimationFrame, 渲染的过程也由我内部驱动, 您不必（也不建议）使用此函数设计逻辑.
     * @param frame Pass null together with startIdle to reset the idle loop.
     * @param startIdle If true and frame is null, enables idle rendering. Default false.
     */
    fun renderFrame(frame: AnimationFrame?, startIdle: Boolean = false) {
        val ctrl = controller ?: run {
            SPLogger.w(TAG, "renderFrame ignored: no controller")
            return
        }
        // A non-null frame switches the controller to pure rendering mode. A null frame with
        // startIdle restarts the idle loop and leaves that mode. A null frame without startIdle
        // does nothing.
        if (frame != null) {
            ctrl.setPureRenderingMode(true)
            ctrl.renderFrameForRTC(frame)
        } else if (startIdle) {
            ctrl.resetIdleLoop()
            ctrl.setPureRenderingMode(false)
        }
    }

    /**
     * 直接传 protobuf 数据. (eg. websocket服务端接收的数据)
     * @param data Raw protobuf bytes
     * @throws AvatarKitException if decoding fails.
     */
    fun renderFromProtobuf(data: ByteArray) {
        val ctrl = controller ?: run {
            SPLogger.w(TAG, "renderFromProtobuf ignored: no controller")
            return
        }
        val frames = AvatarSDK.decodeAnimationFrames(data, ctrl.firstFrame, ctrl.avatar.id)
        // A payload that decodes to no frames is treated as invalid data.
        val frame = frames.firstOrNull() ?: throw AvatarKitException(AvatarError.InvalidAnimationData)
        renderFrame(frame)
    }

    /**
     * 生成从当前帧到protobuf数据到第一帧的插值帧列表. (您可以拿着此方法的返回缓存, 后续把这些值丢给 #renderFrame(frame) )
     * @param data Raw protobuf bytes (contains full animation, we take the first frame)
     * @return List of interpolated frames between current frame and target first frame
     * @throws AvatarKitException if decoding fails.
     */
    fun generateTransitionToFrame(data: ByteArray, frameCount: Int): List<AnimationFrame> {
        val ctrl = controller ?: run {
            SPLogger.w(TAG, "generateTransitionToFrame ignored: no controller")
            return emptyList()
        }
        val frames = AvatarSDK.decodeAnimationFrames(data, ctrl.firstFrame, ctrl.avatar.id)
        val toFrame = frames.firstOrNull() ?: throw AvatarKitException(AvatarError.InvalidAnimationData)
        return makeTransition(ctrl, toFrame, frameCount, useBezier = false)
    }

    /**
     * 生成从当前帧到闲置帧(Closed Loop的首帧)的插值帧列表 - 使用 Bezier 曲线.
     * @return List of interpolated frames using Bezier curve to idle first frame
     * @param frameCount 插值帧数量
     */
    fun generateTransitionToIdle(frameCount: Int): List<AnimationFrame> {
        val ctrl = controller ?: run {
            SPLogger.w(TAG, "generateTransitionToIdle ignored: no controller")
            return emptyList()
        }
        return makeTransition(ctrl, ctrl.idleStartFrame, frameCount, useBezier = true)
    }

    private fun makeTransition(
        ctrl: AvatarController,
        toFrame: AnimationFrame,
        frameCount: Int,
        useBezier: Boolean
    ): List<AnimationFrame> {
        if (frameCount <= 0) return emptyList()
        val fromFrame = ctrl.currentFrame
        // With one frame, only the target is returned. Otherwise t = i/(n-1), so the first frame
        // equals the current frame and the last equals the target. For example, n=5 gives t = 0,
        // 0.25, 0.5, 0.75, 1.
        return if (frameCount == 1) {
            listOf(toFrame)
        } else {
            (0 until frameCount).map { i ->
                val t = i.toFloat() / (frameCount - 1)
                if (useBezier) AnimationFrame.bezierLerp(fromFrame, toFrame, t)
                else AnimationFrame.lerp(fromFrame, toFrame, t)
            }
        }
    }

    fun dispose() {
        // dispose runs only once per init. The controller is closed before the renderer is cleaned up, and
        // its own cleanup comes after.
        if (isDisposed) {
            return
        }
        isDisposed = true
        SPLogger.i(TAG, "Disposing resources...")

        observedLifecycle?.removeObserver(this)
        observedLifecycle = null

        // Matches the register call in the constructor.
        AvatarViewRegistry.unregister(this)

        controller?.close()
        renderer?.cleanup()
        controller?.cleanup()
        isInitialized = false
    }

    private fun updateRenderingState() {
        val enabled = isRenderingEnabled()

        SPLogger.d(TAG, "Rendering state updated: enabled=$enabled (pausedByUser=$pausedByUser, activityPaused=$activityPaused)")
    }

    private fun attachAvatarWhenReady(avatar: Avatar, scope: CoroutineScope) {

        // The previous controller is closed and cleaned up before it is replaced, so two
        // controllers never drive this view.
        controller?.let {
            it.close()
            it.cleanup()
            SPLogger.w(TAG, "Cleaning old controller.")
        }
        controller = AvatarController(context = context, avatar = avatar, scope = scope)

        // Bind the new controller to this view
        controller?.setup(this)

        // Initialize renderer if not already created
        if (renderer == null) {
            renderer = VulkanGSRenderer(context)
        }

        // Apply initial camera settings
        renderer?.setCameraSettings(avatar.meta.characterSettings.camera)

        // Apply transform settings (base wrapper, will add user offset)
        avatar.meta.characterSettings.transform?.let {
            baseTransform = Transform(x = it.x, y = it.y, scale = it.scale)
        }
        applyFinalTransform()
    }


}
