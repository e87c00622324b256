/*
 * Defines the SDK's error cases as a sealed hierarchy, so a when over them can be checked for
 * exhaustiveness. Each other case is a singleton object with a fixed message, while ServerError
 * takes its message and a numeric code from the caller.
 */
package ai.vallavex.avatarkit

/**
 * Typed avatar SDK errors.
 * Each subclass carries a specific error context.
 */
sealed class AvatarError(open val message: String) {
    object AppIDUnrecognized : AvatarError("App ID is unrecognized.")
    object InvalidAvatarMetadata : AvatarError("Avatar data is invalid. Please contact Example Corp support.")
    object AvatarIDUnrecognized : AvatarError("Avatar ID unrecognized.")
    object FailedToFetchAvatarMetadata : AvatarError("Failed to load avatar due to network issues, please check your connection and try again.")
    object FailedToDownloadAvatarAssets : AvatarError("Failed to download avatar assets.")
    object IncompatibleAvatarAsset : AvatarError("Avatar asset format or version is incompatible. Please download the latest asset from the developer platform.")
    object InvalidAnimationData : AvatarError("Invalid animation data.")
    object ConcurrentLimitExceeded : AvatarError("Concurrent connection limit exceeded.")
    object SessionTokenExpired : AvatarError("Session token has expired.")
    object SessionTokenInvalid : AvatarError("Session token is invalid.")
    object SessionTimeout : AvatarError("Session timeout.")
    object InsufficientBalance : AvatarError("Insufficient balance.")
    /**
     * The code defaults to 0 when none is given; as a data class, two ServerErrors with equal
     * message and code compare equal.
     */
    data class ServerError(override val message: String, val code: Int = 0) : AvatarError(message)
}
