// Renderer stand-in (no GPU here): stands in for the Vulkan pipelines, render passes, offscreen
// target and descriptor sets of VulkanGSRenderer; it hands out plain non-zero handles.
package ai.vallavex.avatarkit.vulkan

import ai.vallavex.avatarkit.vulkan.VulkanShaderManager.VulkanShaderProgram

class VulkanPipeline(private val vulkanCore: VulkanCore, private val swapchain: VulkanSwapchain) {
    /** Handle of the 3DGS (offscreen) pipeline; 0 when none. */
    @Volatile
    var graphicsPipeline: Long = 0L
        private set

    /** Handle of the offscreen render pass; 0 when none. */
    @Volatile
    var renderPass: Long = 0L
        private set

    fun createOffscreenResources(width: Int, height: Int): Boolean {
        renderPass = if (width > 0 && height > 0) 1L else 0L
        return renderPass != 0L
    }

    fun create3DGSPipelineForOffscreen(shaderProgram: VulkanShaderProgram, width: Int, height: Int): Boolean {
        graphicsPipeline = if (renderPass != 0L) 2L else 0L
        return graphicsPipeline != 0L
    }

    fun createBlitPipeline(blitShaderProgram: VulkanShaderProgram): Boolean = graphicsPipeline != 0L

    fun recreateSwapchainFramebuffersForBlit(): Boolean = graphicsPipeline != 0L

    fun createDescriptorSets(uniformBufferHandle: Long): Boolean = uniformBufferHandle != 0L

    fun recreatePipeline(
        shaderProgram: VulkanShaderProgram,
        blitShaderProgram: VulkanShaderProgram?,
        width: Int,
        height: Int
    ): Boolean = blitShaderProgram != null && createOffscreenResources(width, height) &&
        create3DGSPipelineForOffscreen(shaderProgram, width, height)

    fun cleanup() {
        graphicsPipeline = 0L
        renderPass = 0L
    }
}
