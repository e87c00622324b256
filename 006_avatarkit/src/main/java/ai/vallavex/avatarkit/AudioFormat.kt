package ai.vallavex.avatarkit

/**
 * Represents the audio format configuration.
 *
 * Only mono audio is supported.
 * Allowable sample rates include: 8000, 16000, 22050, 24000, 32000, 44100, 48000.
 */
class AudioFormat(
    val sampleRate: Int
) {
    companion object {
        private val supportedSampleRates = listOf(8000, 16000, 22050, 24000, 32000, 44100, 48000)
    }

    /**
     * Construction throws IllegalArgumentException for any rate outside the list, so every
     * instance holds a supported rate.
     */
    init {
        require(sampleRate in supportedSampleRates) {
            "Unsupported sample rate: $sampleRate. Supported rates are: $supportedSampleRates"
        }
    }

    /**
     * Number of audio channels: always 1 (mono).
     */
    val channelCount: Int = 1
}
