/*
 * Each rejection carries a message for the caller that says what input to send instead.
 */
package ai.vallavex.avatarkit.audio

/** Actionable Opus input rejection categories. */
enum class OpusInputRejection(val message: String) {
    UNSUPPORTED_CONTAINER(
        "Unsupported audio container for inputAudioFormat \"opus\". Provide Ogg Opus, or bare Opus " +
            "packets one per send() call. WebM, MP4 and WAV are not demuxed by the SDK.",
    ),
    STEREO_NOT_SUPPORTED(
        "Stereo Opus is not supported; the driving service expects mono. Request mono from your " +
            "TTS provider (e.g. Azure \"ogg-48khz-16bit-mono-opus\").",
    ),
    /**
     * Returned when a segment's detected shape differs from the shape locked earlier in the same
     * conversation.
     */
    SHAPE_CHANGED(
        "The Opus input shape changed mid-conversation. Send either Ogg Opus or bare packets for " +
            "a whole conversation, not both.",
    ),
}
