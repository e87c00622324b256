package ai.vallavex.avatarkit

/**
 * The sampleRate argument is not kept as given; for Opus input it is ignored and replaced below.
 */
class AudioFormat (
    sampleRate: Int,
    val opusBitrate: Int = DEFAULT_OPUS_BITRATE,
    val inputAudioFormat: AudioCodec = AudioCodec.PCM,
    val opusUplinkEnabled: Boolean = true
) {
    // Avatar SDK operates on 48000 Hz internally for Opus input
    val sampleRate: Int = if (inputAudioFormat == AudioCodec.OPUS) {
        OPUS_DECODE_SAMPLE_RATE
    } else {
        sampleRate
    }
    // Avatar SDK enforces Mono audio input.
    val channelCount: Int = 1
    init {
        // Checks the resolved rate, so Opus input always passes, while PCM at 11025 Hz throws
        // IllegalArgumentException.
        require(supportedSampleRates.contains(this.sampleRate)) {
            "Unsupported sample rate: ${this.sampleRate}. Supported rates are: $supportedSampleRates"
        }
    }

    companion object {
        // Supported sample rates
        private val supportedSampleRates = listOf(8000, 16000, 22050, 24000, 32000, 44100, 48000)
        // Supported Opus encoder input sample rates.
        val opusUplinkSampleRates = listOf(8000, 16000, 24000, 48000)
    }
}
