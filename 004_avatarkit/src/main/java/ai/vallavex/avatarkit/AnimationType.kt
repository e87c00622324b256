/*
 * Pairs each animation kind with a fixed file name string.
 */
package ai.vallavex.avatarkit

enum class AnimationType(val fileName: String) {
    IDLE("idle.pb"),
    MONO("mono.pb")
}
