/*
 * Wraps a batch of log entries in one serializable object under "logs".
 */
package ai.vallavex.avatarkit.logger

import kotlinx.serialization.Serializable

@Serializable
internal data class LogUploadPayload(
    val logs: List<LogEntry>,
)
