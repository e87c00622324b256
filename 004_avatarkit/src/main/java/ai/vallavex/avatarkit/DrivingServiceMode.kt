package ai.vallavex.avatarkit

/**
 * Configuration defaults to DIRECT.
 */
enum class DrivingServiceMode {
    DIRECT,   // Direct connection to driving service
    BACKEND   // Connection through backend service
}
