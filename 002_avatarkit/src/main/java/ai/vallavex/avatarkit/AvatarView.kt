package ai.vallavex.avatarkit

/**
 * Session-init stages that indicate the device has no usable Vulkan support.
 */
val RENDER_NOT_SUPPORTED_STAGES = setOf("vulkan_instance", "physical_device", "logical_device")

/**
 * Maps a Vulkan session-init stage string to the concrete error class:
 *  - stage "vulkan_instance" | "physical_device" | "logical_device" -> RenderNotSupported
 *  - all other stages -> RenderInitFailed
 */
public fun renderInitError(stage: String): AvatarError =
    if (stage in RENDER_NOT_SUPPORTED_STAGES) {
        // The match is exact and case-sensitive. Any other spelling of these three stages maps to
        // RenderInitFailed.
        AvatarError.RenderNotSupported
    } else {
        // All other stages collapse to the generic render-init error. Any stage string this
        // code does not recognize also falls here.
        AvatarError.RenderInitFailed
    }

/**
 * The `avatar_render_init_failed` error_code echoed in its props.
 */
public fun renderInitErrorCode(stage: String): String = telemetryCode(renderInitError(stage))

/**
 * Props for the `avatar_render_init_failed` telemetry event.
 *
 * [stage] and [reason] describe the failed session init, and [path] names the code path
 * that attempted it.
 */
public fun renderInitFailedProps(
    avatarId: String,
    stage: String,
    reason: String,
    path: String,
): Array<Pair<String, String>> =
    arrayOf(
        "avatar_id" to avatarId,
        "stage" to stage,
        "error_code" to renderInitErrorCode(stage),
        "reason" to reason,
        "renderer_backend" to "vulkan",
        "path" to path,
    )
