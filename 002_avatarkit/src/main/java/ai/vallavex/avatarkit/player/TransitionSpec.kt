package ai.vallavex.avatarkit.player

/**
 * A resolved transition: bezier-eased when [bezier], otherwise linear, lasting [durationS] seconds.
 */
data class TransitionSpec(val durationS: Float, val bezier: Boolean)
