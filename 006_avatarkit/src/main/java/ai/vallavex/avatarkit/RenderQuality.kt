package ai.vallavex.avatarkit

/**
 * Rendering quality presets.
 *
 * Higher quality uses a higher internal render scale and a larger splat kernel
 * radius.
 */
enum class RenderQuality(internal val renderScale: Float, internal val splatRadius: Float) {
    /** Lowest render scale and splat radius. */
    STANDARD(renderScale = 0.55f, splatRadius = 2.0f),

    /** Higher render scale and larger splat radius. */
    HIGH(renderScale = 0.7f, splatRadius = 2.5f),

    /** Full render scale with the largest splat radius. */
    ULTRA(renderScale = 1.0f, splatRadius = 3.0f),
}
