package ai.vallavex.avatarkit

/**
 * Configuration defaults to OFF.
 */
enum class LogLevel {
    ALL,     // Log all messages
    WARNING,
    ERROR,
    OFF      // Do not log any messages
}
