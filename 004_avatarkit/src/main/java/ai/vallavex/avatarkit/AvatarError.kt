/*
 * Defines a closed set of error kinds, each with a user-facing message: singleton objects for
 * fixed cases and a data class for server errors whose code defaults to 0.
 */
package ai.vallavex.avatarkit

/**
 * Being sealed, a when over an AvatarError can cover every case without an else branch.
 */
sealed class AvatarError(open val message: String) {
    // App authentication errors
    object AppIDUnrecognized : AvatarError("App ID is unrecognized.")

    // Business logic errors
    object AvatarIDUnrecognized : AvatarError("Avatar ID unrecognized.")
    object SessionTokenInvalid : AvatarError("Session token is invalid.")
    object SessionTokenExpired : AvatarError("Session token has expired.")

    /**
     * Each object is a singleton, so equality and identity checks give the same result.
     */
    object FailedToFetchAvatarMetadata : AvatarError("Failed to load avatar due to network issues, please check your connection and try again.")
    object InvalidAvatarMetadata : AvatarError("Avatar data is invalid. Please contact Vallavex support.")
    object IncompatibleAvatarAsset : AvatarError("Avatar asset format or version is incompatible. Please download the latest asset from the developer platform.")
    object FailedToDownloadAvatarAssets : AvatarError("Failed to download avatar assets.")

    object InsufficientBalance : AvatarError("Insufficient balance.")
    object SessionTimeout : AvatarError("Session timeout.")
    object ConcurrentLimitExceeded : AvatarError("Concurrent connection limit exceeded.")

    // Server errors
    data class ServerError(override val message: String, val code: Int = 0) : AvatarError(message)
}
