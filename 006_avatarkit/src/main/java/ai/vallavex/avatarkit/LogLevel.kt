package ai.vallavex.avatarkit

/**
 * SDK log level.
 *
 * Controls what is emitted by [SPLogger]. Default is [OFF].
 */
enum class LogLevel {
    /** Emit all log messages at every level. */
    ALL,
    /** Emit warnings and errors only. */
    WARNING,
    /** Emit errors only. */
    ERROR,
    /** No SDK logging (default). */
    OFF
}
