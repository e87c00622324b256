/*
 * Wraps a list of log entries so they serialize together as one object under a logs field.
 */
package ai.vallavex.avatarkit.logger

import kotlinx.serialization.Serializable

@Serializable
internal data class LogUploadPayload(
    val logs: List<LogEntry>
)
