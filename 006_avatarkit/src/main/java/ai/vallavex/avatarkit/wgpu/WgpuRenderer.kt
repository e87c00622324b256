/*
 * Wraps a native renderer from the wgpu_renderer library behind a handle that nativeInit returns
 * and every later native call receives. A ReentrantLock guards the handle, the viewport size and
 * the camera state. init must run first; before that, resize, loadSplats and render do nothing.
 * Camera settings become a CameraConfig, which updateCameraMatrices turns into column-major view
 * and projection arrays that render hands to native code each frame. loadSplats orders splats on
 * the Kotlin side from the camera position and forward direction before upload.
 */
package ai.vallavex.avatarkit.wgpu

import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.assets.CameraSettings
import ai.vallavex.avatarkit.utils.SplatSorter
import ai.vallavex.avatarkit.vulkan.VulkanGSRenderer
import android.view.Surface
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class WgpuRenderer {
    /**
     * Zero means no native instance exists; each method checks this before calling native code.
     */
    private var nativePtr: Long = 0
    private val lock = ReentrantLock()

    private var width: Int = 0
    private var height: Int = 0
    /**
     * Its aspect field is overwritten from width and height every time the matrices are
     * recomputed.
     */
    private var cameraConfig: VulkanGSRenderer.CameraConfig = VulkanGSRenderer.CameraConfig.default

    /**
     * Both matrices are filled in place by the update methods, and render passes these same arrays
     * to native code.
     */
    private var viewMatrix = FloatArray(16)
    private var projectionMatrix = FloatArray(16)

    companion object {
        private const val LOG_TAG = "WgpuRenderer"

        init {
            System.loadLibrary("wgpu_renderer")
        }
    }

    /**
     * A second call destroys the earlier native instance before replacing the handle, so handles
     * are not left behind.
     */
    fun init(surface: Surface, width: Int, height: Int) {
        lock.withLock {
            if (nativePtr != 0L) {
                nativeDestroy(nativePtr)
                nativePtr = 0L
            }
            this.width = width
            this.height = height
            nativePtr = nativeInit(surface, width, height)
            // Runs after width and height are stored, because the projection's aspect ratio comes
            // from them.
            updateCameraMatrices()
        }
    }

    /**
     * Before init, this returns without storing the size.
     */
    fun resize(width: Int, height: Int) {
        lock.withLock {
            if (nativePtr != 0L) {
                this.width = width
                this.height = height
                nativeResize(nativePtr, width, height)
                updateCameraMatrices()
            }
        }
    }

    fun loadSplats(data: FloatArray, count: Int) {
        // The unlocked check and the sort run outside the lock, so a long sort does not stall
        // render; the handle is checked again under the lock because destroy may run in between.
        if (nativePtr == 0L) return
        val sortOrder = SplatSorter.sort(data, count, cameraConfig.position, cameraConfig.getCameraForward())

        lock.withLock {
            if (nativePtr != 0L) {
                nativeLoadSplats(nativePtr, data, count, sortOrder)
            }
        }
    }

    fun render() {
        // tryLock makes render skip the frame rather than wait while another call holds the lock.
        if (lock.tryLock()) {
            try {
                if (nativePtr != 0L) {
                    nativeRender(nativePtr, viewMatrix, projectionMatrix)
                }
            } finally {
                lock.unlock()
            }
        }
    }

    fun destroy() {
        // Waits at most 200 ms for the lock; on timeout it only logs, and the handle stays
        // allocated.
        if (lock.tryLock(200, TimeUnit.MILLISECONDS)) {
            try {
                if (nativePtr != 0L) {
                    nativeDestroy(nativePtr)
                    nativePtr = 0L
                }
            } finally {
                lock.unlock()
            }
        } else {
            SPLogger.e(LOG_TAG, "Destroy timed out - potential deadlock avoided")
        }
    }

    /**
     * Non-null settings are applied on top of the default config, not the current one; null keeps
     * the current config but still rebuilds the matrices.
     */
    fun setCameraSettings(cameraSettings: CameraSettings?) {
         lock.withLock {
             cameraSettings?.let {
                 cameraConfig = deriveCameraConfigFromSettings(it, VulkanGSRenderer.CameraConfig.default)
             }
             updateCameraMatrices()
         }
    }

    private fun updateCameraMatrices() {
        // With height 0 this division gives infinity or NaN, so init and resize expect positive
        // sizes.
        cameraConfig = cameraConfig.copy(aspect = width.toFloat() / height.toFloat())
        val config = cameraConfig
        updatePerspectiveMatrix(config.fov, config.aspect, config.near, config.far)
        updateViewMatrix(config.position, config.target, config.up)
    }

    /**
     * Returns the unit vector from position to target, or all zeros when the two points coincide.
     */
    fun VulkanGSRenderer.CameraConfig.getCameraForward(): FloatArray {
        val fx = target[0] - position[0]
        val fy = target[1] - position[1]
        val fz = target[2] - position[2]
        val len = kotlin.math.sqrt(fx * fx + fy * fy + fz * fz)
        return if (len > 0f) {
            floatArrayOf(fx / len, fy / len, fz / len)
        } else {
            floatArrayOf(0f, 0f, 0f)
        }
    }

    /**
     * Non-finite fields fall back: translation to the fallback position, yaw and fov to 0. If no
     * value is custom, fallback is returned unchanged; otherwise position, target, fov and up are
     * replaced and its other fields are kept.
     */
    fun deriveCameraConfigFromSettings(
        cameraSettings: CameraSettings,
        fallback: VulkanGSRenderer.CameraConfig
    ): VulkanGSRenderer.CameraConfig {
        val tx = safeValue(cameraSettings.translationX, fallback.position[0])
        val ty = safeValue(cameraSettings.translationY, fallback.position[1])
        val tz = safeValue(cameraSettings.translationZ, fallback.position[2])
        val yaw = safeValue(cameraSettings.rotation, 0f)
        val fovYRadians = safeValue(cameraSettings.fovYRadians, 0f)

        val translationMagnitude = sqrt(tx * tx + ty * ty + tz * tz)
        // A translation within 1e-4 of the origin counts as unset, so an explicit (0,0,0) keeps
        // the fallback position.
        val hasCustomTranslation = translationMagnitude > 1e-4
        val hasCustomFov = fovYRadians > 0f
        val hasCustomRotation = abs(yaw) > 1e-4

        if (!hasCustomTranslation && !hasCustomFov && !hasCustomRotation) {
            return fallback
        }

        val sinYaw = sin(yaw)
        val cosYaw = cos(yaw)

        val position = if (hasCustomTranslation) {
            floatArrayOf(tx, ty, tz)
        } else {
            fallback.position
        }

        // Yaw turns the view about Y: yaw 0 gives (0,0,-1), looking down -Z, and yaw π/2 gives
        // (-1,0,0). The vector is already unit length for finite yaw.
        val forwardVector = floatArrayOf(-sinYaw, 0f, -cosYaw)
        val forwardLength = sqrt(
            forwardVector[0] * forwardVector[0] +
                forwardVector[1] * forwardVector[1] +
                forwardVector[2] * forwardVector[2]
        )
        val safeForwardLength = if (forwardLength > 1e-6) forwardLength else 1f
        val normalizedForward = floatArrayOf(
            forwardVector[0] / safeForwardLength,
            forwardVector[1] / safeForwardLength,
            forwardVector[2] / safeForwardLength
        )
        // The target sits one unit ahead of the position, so only the direction matters to the
        // view matrix.
        val target = floatArrayOf(
            position[0] + normalizedForward[0],
            position[1] + normalizedForward[1],
            position[2] + normalizedForward[2]
        )
        val up = floatArrayOf(0f, 1f, 0f)

        // Settings give radians but updatePerspectiveMatrix takes degrees; for example, 0.7854 rad
        // becomes about 45°.
        val fov = if (hasCustomFov) {
            (fovYRadians * 180.0 / PI).toFloat()
        } else {
            fallback.fov
        }

        return fallback.copy(
            position = position,
            target = target,
            fov = fov,
            up = up
        )
    }

    /**
     * Maps view depth to 0..1. With zs = far/(near-far), a point at z = -near gets clip depth 0,
     * and at z = -far it gets far with w = far, which is 1. For fov 90°, f = 1.
     */
    fun updatePerspectiveMatrix(fov: Float, aspect: Float, near: Float, far: Float) {
        val fovRad = fov * PI.toFloat() / 180.0f
        val f = 1.0f / tan(fovRad / 2.0f)
        val zs = far / (near - far)

        // Column-major.
        projectionMatrix.fill(0.0f)
        projectionMatrix[0] = f / aspect
        projectionMatrix[5] = f
        projectionMatrix[10] = zs
        projectionMatrix[11] = -1.0f
        projectionMatrix[14] = zs * near
    }

    /**
     * Builds a look-at matrix: s = f × up and u = s × f. If forward is parallel to up, s has
     * length 0 and stays a zero vector.
     */
    fun updateViewMatrix(position: FloatArray, target: FloatArray, up: FloatArray) {
        if (viewMatrix.size != 16) throw IllegalArgumentException("viewMatrix must be a FloatArray of size 16")
        if (position.size != 3 || target.size != 3 || up.size != 3) throw IllegalArgumentException("position, target, and up must be FloatArray of size 3")

        val f = FloatArray(3)
        f[0] = target[0] - position[0]
        f[1] = target[1] - position[1]
        f[2] = target[2] - position[2]
        val fLen = sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2])
        val invFLen = if (fLen > 0) 1.0f / fLen else 1.0f
        f[0] *= invFLen; f[1] *= invFLen; f[2] *= invFLen

        val s = FloatArray(3)
        s[0] = f[1] * up[2] - f[2] * up[1]
        s[1] = f[2] * up[0] - f[0] * up[2]
        s[2] = f[0] * up[1] - f[1] * up[0]
        val sLen = sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2])
        val invSLen = if (sLen > 0) 1.0f / sLen else 1.0f
        s[0] *= invSLen; s[1] *= invSLen; s[2] *= invSLen

        val u = FloatArray(3)
        u[0] = s[1] * f[2] - s[2] * f[1]
        u[1] = s[2] * f[0] - s[0] * f[2]
        u[2] = s[0] * f[1] - s[1] * f[0]

        // View Matrix (Right-handed, looking down -Z)
        viewMatrix[0] = s[0]
        viewMatrix[1] = u[0]
        viewMatrix[2] = -f[0]
        viewMatrix[3] = 0f

        viewMatrix[4] = s[1]
        viewMatrix[5] = u[1]
        viewMatrix[6] = -f[1]
        viewMatrix[7] = 0f

        viewMatrix[8] = s[2]
        viewMatrix[9] = u[2]
        viewMatrix[10] = -f[2]
        viewMatrix[11] = 0f

        // The translation column holds the rotated, negated position. Index 14 uses +f because the
        // third row holds -f.
        viewMatrix[12] = -(s[0] * position[0] + s[1] * position[1] + s[2] * position[2])
        viewMatrix[13] = -(u[0] * position[0] + u[1] * position[1] + u[2] * position[2])
        viewMatrix[14] = f[0] * position[0] + f[1] * position[1] + f[2] * position[2]
        viewMatrix[15] = 1f
    }

    private external fun nativeInit(surface: Surface, width: Int, height: Int): Long
    private external fun nativeResize(ptr: Long, width: Int, height: Int)
    private external fun nativeLoadSplats(ptr: Long, data: FloatArray, count: Int, sortOrder: IntArray)
    private external fun nativeRender(ptr: Long, viewMatrix: FloatArray, projMatrix: FloatArray)
    private external fun nativeDestroy(ptr: Long)

    /**
     * Replaces NaN and infinities with fallbackValue.
     */
    private fun safeValue(value: Float, fallbackValue: Float): Float {
        return if (value.isFinite()) value else fallbackValue
    }
}
