/*
 * Maps each animation kind to the file name holding its data.
 */
package ai.vallavex.avatarkit

enum class AnimationType(val fileName: String) {
    IDLE("idle.pb"),
    MONO("mono.pb")
}
