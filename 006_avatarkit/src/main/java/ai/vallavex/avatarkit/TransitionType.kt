/*
 * Lists three transition kinds; only their names are defined here.
 */
package ai.vallavex.avatarkit

enum class TransitionType {
    NONE,
    LINEAR,
    BEZIER
}
