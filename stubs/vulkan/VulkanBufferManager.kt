// Renderer stand-in (no GPU here): stands in for the Vulkan buffer manager of VulkanGSRenderer; a
// "buffer" is a name with a plain handle, and uploads are only counted.
package ai.vallavex.avatarkit.vulkan

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class VulkanBufferManager(private val vulkanCore: VulkanCore) {
    private val buffers = ConcurrentHashMap<String, Long>()
    private val nextHandle = AtomicLong()
    private val uploads = AtomicLong()
    private val uploadedBytes = AtomicLong()

    val bufferStats: String get() = "buffers=${buffers.size} uploads=${uploads.get()} bytes=${uploadedBytes.get()}"

    /** Creates the "mvp_uniform" buffer. */
    fun initialize(): Boolean {
        if (vulkanCore.nativeHandle == 0L) return false
        buffers[UNIFORM] = nextHandle.incrementAndGet()
        return true
    }

    /** Handle of the named buffer, or 0 if there is none. */
    fun getBufferHandle(name: String): Long = buffers[name] ?: 0L

    /** Stores the splats under [bufferName]; earlier splat buffers are released. */
    fun uploadSplatDataFromFloatArray(
        splatData: FloatArray,
        pointCount: Int,
        bufferName: String,
        cameraPosition: FloatArray,
        cameraForward: FloatArray
    ): Boolean {
        if (pointCount < 0 || !buffers.containsKey(UNIFORM)) return false
        buffers[bufferName] = nextHandle.incrementAndGet()
        buffers.keys.removeIf { it != UNIFORM && it != bufferName }
        uploads.incrementAndGet()
        uploadedBytes.addAndGet(splatData.size * 4L)
        return true
    }

    fun updateUniformBuffer(
        name: String,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        viewport: FloatArray,
        splatRadius: Float
    ): Boolean = buffers.containsKey(name)

    fun cleanup() {
        buffers.clear()
    }

    private companion object {
        const val UNIFORM = "mvp_uniform"
    }
}
