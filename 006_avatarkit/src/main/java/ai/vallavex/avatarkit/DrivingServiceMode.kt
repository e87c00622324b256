package ai.vallavex.avatarkit

/**
 * Driving service mode configuration.
 *
 * Controls how frame requests are routed:
 * - [DIRECT]: Frame request sent directly (default)
 * - [BACKEND]: Frame request sent through an intermediate backend server.
 */
enum class DrivingServiceMode {
    /** Frame request sent directly (default). */
    DIRECT,

    /** Frame request sent through an intermediate backend server. */
    BACKEND
}
