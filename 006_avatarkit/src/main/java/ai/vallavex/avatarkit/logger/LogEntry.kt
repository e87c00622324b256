/*
 * Describes one serializable log record: a level string, a ts value, message text and a map of
 * string extras.
 */
package ai.vallavex.avatarkit.logger

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry(
    val level: String,
    val ts: Long,
    val msg: String,
    val extra: Map<String, String>
)
