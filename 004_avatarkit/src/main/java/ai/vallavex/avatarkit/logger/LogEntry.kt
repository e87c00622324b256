/*
 * Serializable log record holding a level, timestamp, message and string extras.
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
