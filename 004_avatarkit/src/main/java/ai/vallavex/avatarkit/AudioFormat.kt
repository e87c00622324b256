/*
 * Describes single-channel audio at a sample rate, rejecting any rate outside a fixed list when
 * constructed.
 */
package ai.vallavex.avatarkit

class AudioFormat(val sampleRate: Int) {
    val channelCount: Int = 1

    companion object {
        private val supportedSampleRates = listOf(8000, 16000, 22050, 24000, 32000, 44100, 48000)
    }

    /**
     * Construction fails with IllegalArgumentException, for example at 11025.
     */
    init {
        require(supportedSampleRates.contains(sampleRate)) {
            "Unsupported sample rate: $sampleRate. Supported rates are: $supportedSampleRates"
        }
    }
}
