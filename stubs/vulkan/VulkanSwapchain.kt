// Renderer stand-in (no GPU here): stands in for the Vulkan swapchain of VulkanGSRenderer; it only
// keeps the size it was given.
package ai.vallavex.avatarkit.vulkan

import android.view.Surface

class VulkanSwapchain(private val vulkanCore: VulkanCore) {
    private var width = 0
    private var height = 0

    val swapchainStats: String get() = "${width}x$height"

    fun createSwapchain(surface: Surface, width: Int, height: Int): Boolean = recreateSwapchain(width, height)

    fun recreateSwapchain(width: Int, height: Int): Boolean {
        this.width = width
        this.height = height
        return vulkanCore.nativeHandle != 0L && width > 0 && height > 0
    }

    fun cleanup() {
        width = 0
        height = 0
    }
}
