// Renderer stand-in (no GPU here): stands in for the SPIR-V shader loader of VulkanGSRenderer; the
// programs it hands out hold nothing.
package ai.vallavex.avatarkit.vulkan

import android.content.Context

class VulkanShaderManager(context: Context, private val vulkanCore: VulkanCore) {
    /** A loaded shader program (vertex + fragment stage). */
    class VulkanShaderProgram

    fun load3DGSShaderProgram(): VulkanShaderProgram? = if (vulkanCore.nativeHandle != 0L) VulkanShaderProgram() else null

    fun loadBlitShaderProgram(): VulkanShaderProgram? = if (vulkanCore.nativeHandle != 0L) VulkanShaderProgram() else null

    fun cleanup() {}
}
