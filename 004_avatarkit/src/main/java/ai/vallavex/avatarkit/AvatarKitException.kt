/*
 * Wraps an AvatarError in a throwable whose message defaults to the error's own.
 */
package ai.vallavex.avatarkit

class AvatarKitException(
    val error: AvatarError,
    override val message: String = error.message
) : Exception(message)
