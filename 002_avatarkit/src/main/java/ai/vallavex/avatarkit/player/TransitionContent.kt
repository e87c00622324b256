package ai.vallavex.avatarkit.player

/**
 * What a frame semantically shows, used to look up transitions.
 */
enum class TransitionContent {
    /**
     * Each value needs rows in ContentTransitions, otherwise its pairs resolve to null.
     */
    IDLE,
    SPEAKING,
    CUSTOM;
}
