package ai.vallavex.avatarkit

/**
 * Config-time enum controlling how frame starvation is handled.
 */
enum class FrameStarvationMode {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes those values.
     */
    AUDIO_INDEPENDENT,
    STRICT_SYNC
}
