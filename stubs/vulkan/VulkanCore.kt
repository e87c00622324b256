// Renderer stand-in (no GPU here): stands in for the Vulkan instance, physical device and logical
// device that VulkanGSRenderer drives. Its handle goes to the native stand-in (stubs/native).
package ai.vallavex.avatarkit.vulkan

import java.util.concurrent.atomic.AtomicLong

class VulkanCore {
    /** Core handle for the native frame calls; 0 until [initializeInstance]. */
    @Volatile
    var nativeHandle: Long = 0L
        private set

    /** Set by VulkanGSRenderer once the devices are up. */
    @Volatile
    var isInitialized: Boolean = false

    val isVulkanInitialized: Boolean get() = nativeHandle != 0L

    val deviceInfo: String get() = if (nativeHandle != 0L) "stand-in device #$nativeHandle (no GPU)" else "N/A"

    fun initializeInstance(): Boolean {
        if (nativeHandle == 0L) nativeHandle = handles.incrementAndGet()
        return true
    }

    fun isDeviceSelected(): Boolean = nativeHandle != 0L

    fun isLogicalDeviceCreated(): Boolean = nativeHandle != 0L

    private companion object {
        val handles = AtomicLong()
    }
}
