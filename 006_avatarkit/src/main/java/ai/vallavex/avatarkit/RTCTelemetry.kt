/*
 * Forwards telemetry events to SPLogger.track, translating its three severity levels into LogLevel
 * values; INFO is sent as LogLevel.ALL.
 */
package ai.vallavex.avatarkit

internal object RTCTelemetry {
    enum class Level { INFO, WARNING, ERROR }

    fun track(level: Level, event: String, vararg props: Pair<String, String>) {
        val logLevel = when (level) {
            Level.INFO -> LogLevel.ALL
            Level.WARNING -> LogLevel.WARNING
            Level.ERROR -> LogLevel.ERROR
        }
        SPLogger.track(logLevel, event, *props)
    }
}
