/*
 * Defines a closed set of SDK error kinds, each carrying a user-facing message. Most are singleton
 * objects with fixed text, while ServerError and InvalidAudioInput take their message from the
 * caller. telemetryCode derives a snake-case code from the concrete class's simple name, so
 * renaming a subtype changes its reported code.
 */
package ai.vallavex.avatarkit

/**
 * The message is open so the data-class subtypes can expose their own constructor property; they
 * pass the same string up to this base.
 */
sealed class AvatarError(open val message: String) {
    // Metadata Error
    object InvalidAvatarMetadata : AvatarError("Avatar data is invalid. Please contact Vallavex support.")

    // Asset Errors
    object IncompatibleAvatarAsset : AvatarError("Avatar asset format or version is incompatible. Please download the latest asset from the developer platform.")
    object FailedToFetchAvatarMetadata : AvatarError("Failed to load avatar due to network issues, please check your connection and try again.")
    object FailedToDownloadAvatarAssets : AvatarError("Failed to download avatar assets.")
    /**
     * Both regex boundaries apply here: "AvatarIDUnrecognized" splits into
     * "Avatar_ID_Unrecognized" and becomes "avatar_id_unrecognized".
     */
    object AvatarIDUnrecognized : AvatarError("Avatar ID unrecognized.")

    // Authentication Errors
    object AppIDUnrecognized : AvatarError("App ID is unrecognized.")
    /**
     * Two consecutive capitals followed by a lowercase letter are not split, so
     * "SessionTokenInvalid" yields "session_token_invalid".
     */
    object SessionTokenInvalid : AvatarError("Session token is invalid.")
    object SessionTokenExpired : AvatarError("Session token has expired.")
    object InsufficientBalance : AvatarError("Insufficient balance.")
    object ConcurrentLimitExceeded : AvatarError("Concurrent connection limit exceeded.")

    // Session Errors
    object SessionTimeout : AvatarError("Session timeout.")

    // Service Errors
    data class ServerError(override val message: String, val code: Int = 0) : AvatarError(message)

    // Data Errors
    object InvalidAnimationData : AvatarError("Invalid animation data.")

    // Audio Input Errors
    data class InvalidAudioInput(override val message: String) : AvatarError(message)

    // Render Errors
    object RenderNotSupported : AvatarError("This device does not support Vulkan rendering.")
    object RenderInitFailed : AvatarError("Failed to initialize the renderer.")
}

/**
 * The error's telemetry code: its class name in snake case, e.g. RenderInitFailed -> "render_init_failed",
 * AppIDUnrecognized -> "app_id_unrecognized".
 */
fun telemetryCode(error: AvatarError): String =
    error::class.java.simpleName.replace(Regex("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"), "_").lowercase()
