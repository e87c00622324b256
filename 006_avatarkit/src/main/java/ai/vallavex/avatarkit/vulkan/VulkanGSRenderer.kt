package ai.vallavex.avatarkit.vulkan

import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.RenderQuality
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.Transform
import ai.vallavex.avatarkit.assets.CameraSettings
import android.content.Context
import android.graphics.RectF
import android.view.Surface
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Vulkan renderer for 3D Gaussian Splatting.
 *
 * Splats are drawn into an offscreen image and then blitted to the swapchain,
 * applying the avatar placement [transform].
 */
class VulkanGSRenderer(private val context: Context) {
    companion object {
        /**
         * Private constant for log tag
         */
        private const val TAG = "VulkanGSRenderer"

        init {
            try {
                // This runs once, when the companion is first used. If loading fails, the later
                // external calls throw UnsatisfiedLinkError.
                System.loadLibrary("androidsdk")
            } catch (_: UnsatisfiedLinkError) {
                // The native library may be unavailable; loading failure is ignored.
            }
        }

        private fun safeValue(value: Float, fallbackValue: Float): Float {
            // isFinite alone already rejects NaN and both infinities, and any finite Float passes
            // the abs check. Such values are replaced by fallbackValue.
            return if (value.isFinite() && abs(value) <= Float.MAX_VALUE) value else fallbackValue
        }

    }

    // Core Vulkan components
    private val vulkanCore = VulkanCore()
    private var swapchain: VulkanSwapchain? = null
    private var shaderManager: VulkanShaderManager? = null
    private var pipeline: VulkanPipeline? = null
    private var bufferManager: VulkanBufferManager? = null

    // Renderer state
    @Volatile
    private var isInitialized = false

    @Volatile
    private var isRenderingReady = false

    /**
     * This falls back to ULTRA when the SDK config cannot be read.
     */
    @Volatile
    private var appliedQuality: RenderQuality =
        runCatching { AvatarSDK.config.renderQuality }.getOrDefault(RenderQuality.ULTRA)

    /**
     * Render-quality parameters taken from [appliedQuality].
     *
     * They are updated by [syncRenderQualityIfChanged] and read while rendering,
     * so they are [Volatile].
     */
    @Volatile
    internal var splatRadius: Float = appliedQuality.splatRadius

    @Volatile
    internal var renderScale: Float = appliedQuality.renderScale

    /**
     * The offscreen size follows the surface size times renderScale. For example, 1080x1920 at
     * scale 0.5 gives 540x960. coerceAtLeast(1) keeps a zero-sized surface, as before initialize,
     * at 1x1.
     */
    private val offscreenWidth get() = (surfaceWidth * renderScale).toInt().coerceAtLeast(1)
    private val offscreenHeight get() = (surfaceHeight * renderScale).toInt().coerceAtLeast(1)

    /**
     * Apply [RenderQuality] changes made through the SDK config to the live renderer.
     *
     *  - `splatRadius` is a uniform pushed every frame in updateUniforms(), so updating
     *    the field is enough.
     *  - `renderScale` changes the offscreen framebuffer size; when it changes, the
     *    resources are rebuilt through [onSurfaceChanged] with `force = true`.
     *
     * Called from [renderFrame] before the frame lock is taken.
     */
    private fun syncRenderQualityIfChanged() {
        // If the config cannot be read, the quality already applied is kept.
        val q = runCatching { AvatarSDK.config.renderQuality }.getOrNull() ?: return
        if (q == appliedQuality) return
        // Only a renderScale change resizes the offscreen target. A change to splatRadius alone
        // just updates the field.
        val needsRebuild = q.renderScale != appliedQuality.renderScale
        appliedQuality = q
        splatRadius = q.splatRadius  // picked up by the next updateUniforms() frame
        renderScale = q.renderScale
        // Before initialize, no rebuild is needed because initialize reads renderScale through
        // offscreenWidth and offscreenHeight. force = true skips the equal-size early return in
        // onSurfaceChanged.
        if (needsRebuild && isInitialized) {
            onSurfaceChanged(surfaceWidth, surfaceHeight, force = true)
        }
    }

    /**
     * Guards a frame in flight against concurrent teardown in [cleanup].
     *
     * [renderFrame] acquires it with a non-blocking [ReentrantLock.tryLock] and skips the
     * frame if it is already held.
     */
    private val frameLock = ReentrantLock()

    // Surface and camera state
    private var currentSurface: Surface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    // Camera system
    private var cameraConfig = CameraConfig.default
    private val viewMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)

    // Splat rendering state
    private var currentSplatCount = 0
    private var currentSplatBufferName: String? = null
    private var frameCount = 0
    private var idlePositions: FloatArray? = null

    /** Avatar placement transform (translation and scale) applied when blitting to the swapchain. */
    var transform: Transform = Transform.identity

    /** The stage whose step failed in the last [initialize] that returned false, e.g. "vulkan_instance". */
    internal var initFailureStage: String? = null
        private set

    // Blit shader used to copy the offscreen image to the swapchain
    private var blitShaderProgram: VulkanShaderManager.VulkanShaderProgram? = null

    /**
     * Initialize the Vulkan renderer with a surface
     */
    fun initialize(surface: Surface, width: Int, height: Int): Boolean {
        SPLogger.i(TAG, "🔄 Starting Renderer initialization, Surface: ${width}x${height}, isInitialized: $isInitialized")

        // A repeated call keeps the first surface and ignores the new surface and its size.
        if (isInitialized) {
            SPLogger.w(TAG, "VulkanGSRenderer already initialized")
            return true
        }

        if (!surface.isValid) {
            initFailureStage = "surface"
            SPLogger.e(TAG, "Surface is not valid!")
            return false
        }

        SPLogger.i(TAG, "🔄 Initializing Vulkan 3DGS Renderer...")

        try {
            if (!vulkanCore.initializeInstance()) {
                initFailureStage = "vulkan_instance"
                SPLogger.e(TAG, "Failed to initialize Vulkan instance")
                return false
            }
            SPLogger.d(TAG, "✅ Vulkan instance created")

            swapchain = VulkanSwapchain(vulkanCore)
            if (!swapchain!!.createSwapchain(surface, width, height)) {
                initFailureStage = "swapchain"
                SPLogger.e(TAG, "Failed to create swapchain")
                cleanup()
                return false
            }
            // The surface size must be set before the offscreen resources below are created,
            // because their size is derived from it.
            currentSurface = surface
            surfaceWidth = width
            surfaceHeight = height
            SPLogger.d(TAG, "✅ Swapchain and surface created")

            // Device selection and logical-device creation are checked only after swapchain
            // creation, which the log text ties to surface creation.
            if (!vulkanCore.isDeviceSelected()) {
                initFailureStage = "physical_device"
                SPLogger.e(TAG, "Physical device selection failed in nativeCreateSurface")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Physical device selected (automatically)")

            if (!vulkanCore.isLogicalDeviceCreated()) {
                initFailureStage = "logical_device"
                SPLogger.e(TAG, "Logical device creation failed in nativeCreateSurface")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Logical device created (automatically in nativeCreateSurface)")

            // Mark VulkanCore as initialized on the Kotlin side
            vulkanCore.isInitialized = true
            SPLogger.d(TAG, "✅ VulkanCore initialization state synchronized")

            shaderManager = VulkanShaderManager(context, vulkanCore)
            val shaderProgram = shaderManager!!.load3DGSShaderProgram()
            if (shaderProgram == null) {
                initFailureStage = "shader_program"
                SPLogger.e(TAG, "Failed to load 3DGS shader program")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Shaders loaded")

            pipeline = VulkanPipeline(vulkanCore, swapchain!!)
            // Create offscreen resources (RGBA16F) first
            if (!pipeline!!.createOffscreenResources(offscreenWidth, offscreenHeight)) {
                initFailureStage = "offscreen_resources"
                SPLogger.e(TAG, "Failed to create offscreen resources")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Offscreen resources created (RGBA16F) ${offscreenWidth}x${offscreenHeight} @ scale=$renderScale")

            // Create 3DGS pipeline targeting offscreen render pass & framebuffer
            if (!pipeline!!.create3DGSPipelineForOffscreen(shaderProgram, width = offscreenWidth, height = offscreenHeight)) {
                initFailureStage = "graphics_pipeline"
                SPLogger.e(TAG, "Failed to create graphics pipeline")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Graphics pipeline created (offscreen)")

            // Load blit shader program and build blit pipeline
            blitShaderProgram = shaderManager!!.loadBlitShaderProgram()
            if (blitShaderProgram == null) {
                initFailureStage = "blit_shader_program"
                SPLogger.e(TAG, "Failed to load blit shader program")
                cleanup()
                return false
            }
            if (!pipeline!!.createBlitPipeline(blitShaderProgram!!)) {
                initFailureStage = "blit_pipeline"
                SPLogger.e(TAG, "Failed to create blit pipeline")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Blit pipeline created")

            // Recreate swapchain framebuffers to match blit pipeline's render pass
            if (!pipeline!!.recreateSwapchainFramebuffersForBlit()) {
                initFailureStage = "swapchain_framebuffers"
                SPLogger.e(TAG, "Failed to recreate swapchain framebuffers for blit")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Swapchain framebuffers recreated for blit render pass")
            bufferManager = VulkanBufferManager(vulkanCore)
            if (!bufferManager!!.initialize()) {
                initFailureStage = "buffer_manager"
                SPLogger.e(TAG, "Failed to initialize buffer manager")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Buffer manager initialized")

            SPLogger.d(TAG, "Creating descriptor sets...")
            // The same "mvp_uniform" name is used by updateUniforms and renderFrame. A handle of 0
            // means the buffer does not exist.
            val uniformBufferHandle = bufferManager!!.getBufferHandle("mvp_uniform")
            if (uniformBufferHandle == 0L) {
                initFailureStage = "uniform_buffer"
                SPLogger.e(TAG, "Failed to get uniform buffer handle")
                cleanup()
                return false
            }
            if (!pipeline!!.createDescriptorSets(uniformBufferHandle)) {
                initFailureStage = "descriptor_sets"
                SPLogger.e(TAG, "Failed to create descriptor sets")
                cleanup()
                return false
            }
            SPLogger.d(TAG, "✅ Descriptor sets created")

            // The aspect ratio is surfaceWidth divided by surfaceHeight, so a height of 0 gives a
            // non-finite aspect.
            updateCameraMatrices()
            // These flags are set only after every step succeeds; every failure path above goes
            // through cleanup and leaves them false.
            isInitialized = true
            isRenderingReady = true
            SPLogger.i(TAG, "Device: ${vulkanCore.deviceInfo}")

            return true
        } catch (e: Exception) {
            initFailureStage = "exception"
            SPLogger.e(TAG, "Exception initializing VulkanGSRenderer", e)
            cleanup()
            return false
        }
    }

    class RendererException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Data class for renderer information
     */
    data class RendererInfo(
        val vulkanInitialized: Boolean,
        val rendererInitialized: Boolean,
        val renderingReady: Boolean,
        val surfaceSize: Pair<Int, Int>,
        val splatCount: Int,
        val deviceInfo: String,
        val swapchainInfo: String,
        val bufferStats: String
    ) {
        override fun toString(): String {
            return "VulkanRenderer(ready=$renderingReady, " +
                    "surface=${surfaceSize.first}x${surfaceSize.second}, " +
                    "splats=$splatCount, device='$deviceInfo')"
        }
    }

    // region GPU Timestamp Timing
    /** Enable or disable native GPU timestamp timing; no-op without a native handle. */
    internal fun setGpuTimingEnabled(enabled: Boolean) {
        val handle = vulkanCore.nativeHandle
        // A zero native handle means no native core exists, so the call is skipped.
        if (handle == 0L) return
        nativeSetGpuTimingEnabled(handle, enabled)
    }

    /** Last measured GPU render time in milliseconds, or 0 without a native handle. */
    internal val lastGpuRenderMs: Float
        get() {
            val handle = vulkanCore.nativeHandle
            if (handle == 0L) return 0.0f
            return nativeGetLastGpuRenderMs(handle)
        }
    // endregion

    private external fun nativeBeginFrame(handle: Long): Long
    private external fun nativeEndFrame(handle: Long, commandBuffer: Long): Boolean
    private external fun nativeAbortFrame(handle: Long, commandBuffer: Long)
    private external fun nativeDrawSplats(
        handle: Long,
        commandBuffer: Long,
        pipeline: Long,
        vertexBuffer: Long,
        uniformBuffer: Long,
        splatCount: Int,
        renderPass: Long
    ): Boolean
    private external fun nativeBlitToSwapchain(
        handle: Long,
        commandBuffer: Long,
        transformX: Float,
        transformY: Float,
        transformScale: Float
    ): Boolean
    private external fun nativeSetGpuTimingEnabled(handle: Long, enabled: Boolean)
    private external fun nativeGetLastGpuRenderMs(handle: Long): Float

    /**
     * Set splat data from an existing FloatArray
     * Uploads the entire array into a new buffer
     *
     * @param splatData Raw splat data buffer (FloatArray)
     * @param pointCount Number of points to create buffer for
     * @return true if successful
     */
    fun setSplatDataFromFloatArray(splatData: FloatArray, pointCount: Int): Boolean {
        if (!isInitialized || bufferManager == null) {
            SPLogger.e(TAG, "Renderer not initialized")
            return false
        }

        val startTime = System.nanoTime()

        try {
            // The buffer name is switched only after a successful upload. A failed upload leaves
            // the previous buffer and count in use.
            val bufferName = "splat_data_${System.currentTimeMillis()}"

            if (!bufferManager!!.uploadSplatDataFromFloatArray(
                    splatData,
                    pointCount,
                    bufferName,
                    cameraConfig.position,
                    cameraConfig.getCameraForward()
            )) {
                SPLogger.e(TAG, "Failed to upload splat data from float array")
                return false
            }

            // The name and the count are updated together, so renderFrame draws this buffer with
            // its own point count.
            currentSplatBufferName = bufferName
            currentSplatCount = pointCount

            return true
        } catch (e: Exception) {
            SPLogger.e(TAG, "Exception setting splat data from float array", e)
            return false
        }
    }

    /**
     * Render a single frame
     */
    fun renderFrame(): Boolean {
        if (!isRenderingReady) {
            return false
        }

        // With no splat data uploaded, no frame is produced.
        if (currentSplatCount == 0) {
            return false
        }

        // Pick up render-quality changes (splatRadius / renderScale) made after
        // initialize(). Runs before the lock so a rebuild is not nested inside
        // the frame's critical section.
        syncRenderQualityIfChanged()

        // This is a non-blocking tryLock, unlike cleanup, which waits on withLock. A second caller
        // drops its frame instead of queueing behind the current one.
        if (!frameLock.tryLock()) {
            // A frame is in flight — skip this invocation entirely.
            return false
        }
        try {
            // Re-read under lock.
            if (!isRenderingReady) return false
            val bufMgr = bufferManager ?: return false
            val pipe = pipeline ?: return false
            val splatBufferName = currentSplatBufferName ?: return false

            updateUniforms()
            // A zero handle means no frame was begun, so there is nothing to abort.
            val cmdHandle = nativeBeginFrame(vulkanCore.nativeHandle)
            if (cmdHandle == 0L) {
                SPLogger.e(TAG, "Failed to begin frame")
                return false
            }

            val vertexBufferHandle = bufMgr.getBufferHandle(splatBufferName)
            val uniformBufferHandle = bufMgr.getBufferHandle("mvp_uniform")
            // Handles are read under frameLock, so cleanup cannot release them until this frame
            // returns.
            val pipelineHandle = pipe.graphicsPipeline
            val renderPassHandle = pipe.renderPass
            val drew = nativeDrawSplats(
                vulkanCore.nativeHandle,
                cmdHandle,
                pipelineHandle,
                vertexBufferHandle,
                uniformBufferHandle,
                currentSplatCount,
                renderPassHandle
            )
            if (!drew) {
                SPLogger.e(TAG, "Failed to draw splats, aborting frame")
                // A frame that has begun is aborted on draw or blit failure so it is not left
                // open.
                nativeAbortFrame(vulkanCore.nativeHandle, cmdHandle)
                return false
            }

            val blitted = nativeBlitToSwapchain(
                vulkanCore.nativeHandle,
                cmdHandle,
                transform.x,
                transform.y,
                transform.scale
            )
            if (!blitted) {
                SPLogger.e(TAG, "Failed to blit to swapchain, aborting frame")
                nativeAbortFrame(vulkanCore.nativeHandle, cmdHandle)
                return false
            }

            val submitted = nativeEndFrame(vulkanCore.nativeHandle, cmdHandle)
            if (!submitted) {
                SPLogger.e(TAG, "Failed to end frame")
                return false
            }

            // Only frames that were submitted successfully are counted.
            frameCount++

            return true
        } catch (e: Exception) {
            SPLogger.e(TAG, "Exception rendering frame", e)
            return false
        } finally {
            frameLock.unlock()
        }
    }

    /**
     * Handle surface size changes
     */
    fun onSurfaceChanged(width: Int, height: Int, force: Boolean = false): Boolean {
        if (!isInitialized) {
            SPLogger.e(TAG, "Renderer not initialized")
            return false
        }
        // When force is false and the size is unchanged, nothing is rebuilt.
        if (!force && width == surfaceWidth && height == surfaceHeight) {
            return true
        }

        SPLogger.i(TAG, "🔄 Surface changed from ${surfaceWidth}x${surfaceHeight} to ${width}x${height}")

        val sc = swapchain ?: return false
        val sm = shaderManager ?: return false
        val pl = pipeline ?: return false

        // Rendering stays disabled if any step below fails, and this method does not set it back
        // to true in that case.
        isRenderingReady = false

        try {
            if (!sc.recreateSwapchain(width, height)) {
                SPLogger.e(TAG, "Failed to recreate swapchain")
                return false
            }

            val shaderProgram = sm.load3DGSShaderProgram() ?: run {
                SPLogger.e(TAG, "Failed to load 3DGS shader program during rebuild")
                return false
            }

            // The surface size is stored before recreatePipeline because offscreenWidth and
            // offscreenHeight are computed from these fields; if it were stored later, the
            // pipeline would be rebuilt at the old size.
            surfaceWidth = width
            surfaceHeight = height

            if (!pl.recreatePipeline(shaderProgram, blitShaderProgram, offscreenWidth, offscreenHeight)) {
                SPLogger.e(TAG, "Failed to recreate pipeline")
                return false
            }

            updateCameraMatrices()

            isRenderingReady = true
            SPLogger.i(TAG, "✅ Surface change handled successfully")
            return true
        } catch (e: Exception) {
            SPLogger.e(TAG, "Exception handling surface change", e)
            isRenderingReady = false
            return false
        }
    }

    /**
     * Update camera settings
     */
    fun setCameraSettings(cameraSettings: CameraSettings?) {
        if (cameraSettings == null) return
        // Rotation (yaw) represents rotation around the Y axis in radians
        cameraConfig = deriveCameraConfigFromSettings(cameraSettings, CameraConfig.default)
        updateCameraMatrices()
    }

    /**
     * Set camera matrices directly (for VulkanGSView compatibility)
     */
    fun setCameraMatrices(viewMatrix: FloatArray, projectionMatrix: FloatArray) {
        // On a size mismatch the current matrices are kept. Both are overwritten by the next
        // updateCameraMatrices call, from setCameraSettings or a surface change.
        if (viewMatrix.size == 16 && projectionMatrix.size == 16) {
            System.arraycopy(viewMatrix, 0, this.viewMatrix, 0, 16)
            System.arraycopy(projectionMatrix, 0, this.projectionMatrix, 0, 16)
        } else {
            SPLogger.e(TAG, "Invalid matrix size")
        }
    }

    /**
     * Store idle-state positions for cold-path bounding-rect computation.
     * The flat array has layout [x0, y0, z0, x1, y1, z1, ...].
     */
    fun setIdlePositions(positions: FloatArray) {
        // The array reference is stored, so later changes the caller makes to it affect
        // computeBoundingRect.
        idlePositions = positions
    }

    /**
     * Compute the pixel-space bounding rectangle of the idle positions in screen coordinates.
     *
     * ## Algorithm
     * 1. Build MVP by multiplying proj * view (applied to column vectors).
     * 2. For each position, transform to clip space via MVP.
     * 3. Guard: skip if clip-w <= 0 (behind camera) or ndc-x/y outside [-1, 1].
     * 4. Track min/max of NDC x/y across all visible positions.
     * 5. Apply [transform.x/y/scale]: screenCoord = transform * ndcCoord.
     * 6. Convert NDC (x:[-1,1] left=-1, y:[-1,1] top=1) to pixels:
     *    - pixelX = (ndc + 1f) / 2f * surfaceWidth        (left edge)
     *    - pixelY = (1f - ndc.y) / 2f * surfaceHeight    (top edge)
     * 7. Return RectF(left, top, right, bottom) in pixel coordinates.
     *
     * @return [android.graphics.RectF] in pixel coordinates, or `null` when no
     *   valid vertices are visible or idle positions have not been set.
     */
    fun computeBoundingRect(
        surfaceWidth: Int,
        surfaceHeight: Int
    ): android.graphics.RectF? {
        val positions = idlePositions ?: return null
        // Trailing elements beyond a multiple of 3 are ignored.
        val vertexCount = positions.size / 3
        if (vertexCount == 0) return null

        // Build MVP by column-major multiplication: proj * view
        val v = viewMatrix
        val p = projectionMatrix
        val mvp = FloatArray(16)
        for (col in 0 until 4) {
            for (row in 0 until 4) {
                // This is a column-major product, mvp[col*4+row] = sum over k of p[k*4+row] *
                // v[col*4+k], which gives proj * view.
                mvp[col * 4 + row] = p[row + 0 * 4] * v[col * 4 + 0] +
                        p[row + 1 * 4] * v[col * 4 + 1] +
                        p[row + 2 * 4] * v[col * 4 + 2] +
                        p[row + 3 * 4] * v[col * 4 + 3]
            }
        }

        var minNdcX = Float.MAX_VALUE
        var minNdcY = Float.MAX_VALUE
        var maxNdcX = -Float.MAX_VALUE
        var maxNdcY = -Float.MAX_VALUE

        for (i in 0 until vertexCount) {
            val offset = i * 3
            val wx = positions[offset]
            val wy = positions[offset + 1]
            val wz = positions[offset + 2]

            // Transform to clip space: clip = MVP * (wx, wy, wz, 1)
            val clipX = mvp[0] * wx + mvp[4] * wy + mvp[8] * wz + mvp[12]
            // Clip z is not computed because only the x/y bounds are needed.
            val clipY = mvp[1] * wx + mvp[5] * wy + mvp[9] * wz + mvp[13]
            val clipW = mvp[3] * wx + mvp[7] * wy + mvp[11] * wz + mvp[15]

            // Skip vertices behind the camera
            if (clipW <= 0f) continue

            // The division is by a positive w, since vertices with w <= 0 are skipped above.
            val ndcX = clipX / clipW
            val ndcY = clipY / clipW

            // Skip vertices whose NDC coordinates are outside the viewport
            if (ndcX < -1f || ndcX > 1f || ndcY < -1f || ndcY > 1f) continue

            if (ndcX < minNdcX) minNdcX = ndcX
            if (ndcY < minNdcY) minNdcY = ndcY
            if (ndcX > maxNdcX) maxNdcX = ndcX
            if (ndcY > maxNdcY) maxNdcY = ndcY
        }

        // minNdcX still holds its start value only if no vertex passed the checks.
        if (minNdcX == Float.MAX_VALUE) return null  // No visible vertices

        // Apply AvatarView transform: screen = transform * ndc
        val left = transform.x + minNdcX * transform.scale
        // For example, with transform.x = 0.2, scale = 0.5 and minNdcX = -0.8, left = 0.2 - 0.4 =
        // -0.2.
        val right = transform.x + maxNdcX * transform.scale
        val bottom = transform.y + minNdcY * transform.scale
        val top = transform.y + maxNdcY * transform.scale

        // Clamp to viewport bounds in NDC space before pixel conversion
        val clampedLeft = left.coerceAtLeast(-1f)
        // After clamping, the rectangle lies within NDC [-1, 1], so the pixel values lie within
        // the given surface size.
        val clampedRight = right.coerceAtMost(1f)
        val clampedBottom = bottom.coerceAtLeast(-1f)
        val clampedTop = top.coerceAtMost(1f)

        // Convert NDC to pixels: NDC [-1,1] -> [0, widthOrHeight]
        // X: left=-1 -> 0px, right=1 -> width px
        val pixelLeft = (clampedLeft + 1f) / 2f * surfaceWidth

        // The parameters surfaceWidth and surfaceHeight shadow the fields. For example,
        // clampedLeft = -0.2 with width 1000 gives (0.8 / 2) * 1000 = 400 px.
        val pixelRight = (clampedRight + 1f) / 2f * surfaceWidth
        // Y: top=1 -> 0px, bottom=-1 -> height px (Y is inverted in NDC)
        val pixelTop = (1f - clampedTop) / 2f * surfaceHeight
        // For example, clampedTop = 0.5 with height 2000 gives pixelTop = 500 px.
        val pixelBottom = (1f - clampedBottom) / 2f * surfaceHeight

        return android.graphics.RectF(pixelLeft, pixelTop, pixelRight, pixelBottom)
    }

    /**
     * Update camera matrices based on current settings
     */
    private fun updateCameraMatrices() {
        // Update aspect ratio
        cameraConfig = cameraConfig.copy(aspect = surfaceWidth.toFloat() / surfaceHeight.toFloat())

        // Update projection matrix
        updatePerspectiveMatrix(cameraConfig.fov, cameraConfig.aspect, cameraConfig.near, cameraConfig.far)

        // Update view matrix
        updateViewMatrix(cameraConfig.position, cameraConfig.target, cameraConfig.up)
    }

    /**
     * Update uniform buffers with current transformation matrices
     */
    private fun updateUniforms() {
        // The viewport passed here is the offscreen size, not the surface size. Without a buffer
        // manager, the update is skipped.
        bufferManager?.updateUniformBuffer(
            "mvp_uniform",
            viewMatrix,
            projectionMatrix,
            floatArrayOf(offscreenWidth.toFloat(), offscreenHeight.toFloat()),
            splatRadius
        )
    }

    /**
     * Get renderer information for debugging
     */
    fun getRendererInfo(): RendererInfo {
        return RendererInfo(
            vulkanInitialized = vulkanCore.isVulkanInitialized,
            rendererInitialized = isInitialized,
            renderingReady = isRenderingReady,
            surfaceSize = Pair(surfaceWidth, surfaceHeight),
            splatCount = currentSplatCount,
            deviceInfo = vulkanCore.deviceInfo,
            swapchainInfo = swapchain?.swapchainStats ?: "N/A",
            bufferStats = bufferManager?.bufferStats ?: "N/A"
        )
    }

    /**
     * Get performance statistics
     */
    fun getPerformanceStats(): PerformanceStats {
        return PerformanceStats(
            splatCount = currentSplatCount,
            bufferStats = bufferManager?.bufferStats ?: "N/A"
        )
    }

    /**
     * Pause rendering (for app lifecycle)
     */
    fun onPause() {
        // Pausing only stops renderFrame; GPU resources stay allocated.
        isRenderingReady = false
        SPLogger.i(TAG, "Renderer paused")
    }

    /**
     * Resume rendering (for app lifecycle)
     */
    fun onResume() {
        // Resuming has no effect if the renderer was never initialized or has been cleaned up.
        if (isInitialized) {
            isRenderingReady = true
            SPLogger.i(TAG, "Renderer resumed")
        }
    }

    /**
     * Cleanup all renderer resources
     */
    fun cleanup() {
        SPLogger.i(TAG, "🔄 Cleaning up Vulkan renderer resources...")

        // This flag is cleared before the lock is taken, so new renderFrame calls bail out early
        // while an in-flight frame finishes.
        isRenderingReady = false

        // Drop the cached idle positions so [computeBoundingRect] returns null
        // until new positions are set.
        idlePositions = null

        // Hold frameLock so teardown cannot overlap a frame in flight.
        frameLock.withLock {

            // Resources are released in this order: buffers, pipeline, shaders, swapchain.
            bufferManager?.cleanup()
            bufferManager = null

            currentSplatCount = 0
            currentSplatBufferName = null

            pipeline?.cleanup()
            pipeline = null

            shaderManager?.cleanup()
            shaderManager = null

            swapchain?.cleanup()
            swapchain = null

            isInitialized = false
            currentSurface = null
        }

        SPLogger.i(TAG, "✅ Vulkan renderer cleanup completed")
    }

    /**
     * Ensure cleanup on finalization
     */
    protected fun finalize() {
        // This runs only if cleanup was never called, since cleanup resets isInitialized.
        if (isInitialized) {
            SPLogger.w(TAG, "⚠️ VulkanGSRenderer was not properly cleaned up, auto-cleaning...")
            cleanup()
        }
    }

    data class PerformanceStats(
        val splatCount: Int,
        val bufferStats: String
    )

    data class CameraConfig(
        val position: FloatArray,
        val target: FloatArray,
        val fov: Float,
        val near: Float,
        val far: Float,
        val up: FloatArray,
        val aspect: Float
    ) {
        companion object {
            /**
             * fov is the vertical field of view in degrees.
             */
            val default = CameraConfig(
                position = floatArrayOf(-0.020f, -0.013f, 1.5f),
                target = floatArrayOf(0f, 0f, 0f),
                fov = 22f,
                near = 0.01f,
                far = 100.0f,
                up = floatArrayOf(0f, 1f, 0f),
                aspect = 1.0f
            )
        }
    }

    fun deriveCameraConfigFromSettings(
        cameraSettings: CameraSettings,
        fallback: CameraConfig
    ): CameraConfig {
        // A non-finite translation component falls back to the matching component of the fallback
        // position.
        val translationXRaw = safeValue(cameraSettings.translationX, fallback.position[0])
        val translationYRaw = safeValue(cameraSettings.translationY, fallback.position[1])
        val translationZRaw = safeValue(cameraSettings.translationZ, fallback.position[2])
        val yawRaw = safeValue(cameraSettings.rotation, 0f)
        // A fov of 0 (also used for NaN or infinity) means no custom fov.
        val fovRaw = safeValue(cameraSettings.fovYRadians, 0f)

        // A translation shorter than 1e-4 counts as not set, so a zero translation keeps the
        // fallback position.
        val hasCustomTranslation =
            sqrt(
                translationXRaw.pow(2) +
                    translationYRaw.pow(2) +
                    translationZRaw.pow(2)
            ) > 1e-4

        val hasCustomFov = fovRaw > 0f
        val hasCustomRotation = abs(yawRaw) > 1e-4

        // With no custom values, fallback is returned as is, including its target.
        if (!hasCustomTranslation && !hasCustomFov && !hasCustomRotation) {
            return fallback
        }

        // Position from translation (or fallback)
        val position =
            if (hasCustomTranslation) {
                floatArrayOf(translationXRaw, translationYRaw, translationZRaw)
            } else {
                fallback.position
            }

        // Build forward vector from yaw (rotation around Y axis).
        // yaw=0 -> forward=(0,0,-1).
        val sinYaw = sin(yawRaw)
        // yaw = 0 gives forward (0, 0, -1), and yaw = PI/2 gives (-1, 0, 0).
        val cosYaw = cos(yawRaw)

        // Forward direction (yaw only)
        val forwardVec =
            floatArrayOf(
                -sinYaw,
                0f,
                -cosYaw
            )

        // Normalize forward vector (guard against degenerate zero-length)
        var forwardLen =
            sqrt(
                (forwardVec[0].pow(2)) +
                    (forwardVec[1].pow(2)) +
                    (forwardVec[2].pow(2))
            )
        // (-sin, 0, -cos) already has length 1 up to rounding, so the guard only covers degenerate
        // input.
        if (forwardLen <= 1e-6) forwardLen = 1f
        val forwardNormalized =
            floatArrayOf(
                forwardVec[0] / forwardLen,
                forwardVec[1] / forwardLen,
                forwardVec[2] / forwardLen
            )

        // Target = position + forward
        val target =
            floatArrayOf(
                position[0] + forwardNormalized[0],
                position[1] + forwardNormalized[1],
                position[2] + forwardNormalized[2]
            )

        // Up vector fixed to world up (no pitch/roll)
        val up = floatArrayOf(0f, 1f, 0f)

        // Radians are converted to degrees because updatePerspectiveMatrix expects degrees. For
        // example, 0.384 rad is about 22°.
        val fov =
            if (hasCustomFov) {
                (fovRaw * 180.0 / PI).toFloat()
            } else {
                fallback.fov
            }

        // near, far and aspect come from fallback. aspect is replaced by updateCameraMatrices
        // right after.
        return fallback.copy(
            position = position,
            target = target,
            fov = fov,
            up = up
        )
    }


    /**
     * Calculate the perspective projection matrix for a camera (column-major order)
     */
    fun updatePerspectiveMatrix(fov: Float, aspect: Float, near: Float, far: Float) {
        // f = 1 / tan(fov / 2). For fov = 22°, tan(11°) ≈ 0.194, so f ≈ 5.14.
        val fieldOfView = fov * Math.PI.toFloat() / 180f
        val f = 1f / tan(fieldOfView / 2f)

        // Vulkan view space has -Z as forward
        // Clip space has Z in [0, 1] range
        // NDC space has Y pointing down (reversed from OpenGL)
        // We need to perform perspective divide by W
        val zRange = far / (near - far)

        projectionMatrix.apply {
            // Column 1 (first column) - NO Y flip for physical clip space
            this[0] = f / aspect
            this[1] = 0f
            this[2] = 0f
            this[3] = 0f
            
            // Column 2 (second column) - standard perspective (no flip)
            this[4] = 0f
            this[5] = f
            this[6] = 0f
            this[7] = 0f
            
            // Column 3 (third column) - Vulkan clip space mapping: [0,1]
            this[8] = 0f
            this[9] = 0f
            this[10] = zRange     // Z = near -> 0, Z = far -> 1
            this[11] = -1f        // Set W to -Z for perspective divide
            
            // Column 4 (fourth column)
            this[12] = 0f
            this[13] = 0f
            this[14] = zRange * near
            this[15] = 0f
        }
    }

    /**
     * Calculate the view matrix for a camera (column-major order)
     */
    fun updateViewMatrix(position: FloatArray, target: FloatArray, up: FloatArray) {
        require(viewMatrix.size == 16) { "viewMatrix must be a FloatArray of size 16" }
        require(position.size == 3 && target.size == 3 && up.size == 3) { "position, target, and up must be FloatArray of size 3" }

        // Forward vector (z)
        val z = floatArrayOf(target[0] - position[0], target[1] - position[1], target[2] - position[2])
        // If target equals position, len is 0 and z stays zero, which leaves the matrix
        // degenerate.
        var len = sqrt(z[0] * z[0] + z[1] * z[1] + z[2] * z[2])
        val invLen = if (len > 0f) 1f / len else 1f
        z[0] *= invLen; z[1] *= invLen; z[2] *= invLen

        // Right vector (x) = forward x up
        val x = floatArrayOf(
            z[1] * up[2] - z[2] * up[1],
            z[2] * up[0] - z[0] * up[2],
            z[0] * up[1] - z[1] * up[0]
        )
        len = sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2])
        // A forward vector parallel to up gives a zero cross product, and x stays zero.
        val invLenX = if (len > 0f) 1f / len else 1f
        x[0] *= invLenX; x[1] *= invLenX; x[2] *= invLenX

        // Recompute up vector (y) = right x forward
        val y = floatArrayOf(
            x[1] * z[2] - x[2] * z[1],
            x[2] * z[0] - x[0] * z[2],
            x[0] * z[1] - x[1] * z[0]
        )
        val negEye = floatArrayOf(-position[0], -position[1], -position[2])
        viewMatrix.run {
            // The rows of the upper 3x3 block are x, y and -z, stored column-major.
            this[0] = x[0]
            this[1] = y[0]
            this[2] = -z[0]
            this[3] = 0f
            this[4] = x[1]
            this[5] = y[1]
            this[6] = -z[1]
            this[7] = 0f
            this[8] = x[2]
            this[9] = y[2]
            this[10] = -z[2]
            this[11] = 0f
            this[12] = -(x[0] * position[0] + x[1] * position[1] + x[2] * position[2])
            this[13] = -(y[0] * position[0] + y[1] * position[1] + y[2] * position[2])
            // The sign is positive because the third row is -z, so this is -dot(-z, eye).
            this[14] = z[0] * position[0] + z[1] * position[1] + z[2] * position[2]
            this[15] = 1f
        }
    }

    /**
     * Compute the camera forward vector from CameraConfig
     */
    fun CameraConfig.getCameraForward(): FloatArray {
        // This returns (0, 0, 0) when target equals position.
        var dx = target[0] - position[0]
        var dy = target[1] - position[1]
        var dz = target[2] - position[2]
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        if (len > 0f) {
            dx /= len; dy /= len; dz /= len
        } else {
            dx = 0f; dy = 0f; dz = 0f
        }
        return floatArrayOf(dx, dy, dz)
    }
}
