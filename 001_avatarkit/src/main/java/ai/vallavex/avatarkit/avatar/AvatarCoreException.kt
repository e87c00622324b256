package ai.vallavex.avatarkit.avatar

/** A failure of the native engine, with its error code. */
class AvatarCoreException(message: String, val errorCode: AvatarErrorCode) : Exception(message)
