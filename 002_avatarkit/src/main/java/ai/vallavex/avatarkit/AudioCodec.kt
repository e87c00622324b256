package ai.vallavex.avatarkit

/**
 * Supported audio codec formats
 */
enum class AudioCodec {
    /** PCM format */
    PCM,

    /** Opus compressed audio format */
    OPUS,
}
