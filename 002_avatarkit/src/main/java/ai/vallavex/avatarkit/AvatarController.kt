package ai.vallavex.avatarkit

/** Opus-compatible uplink rates (8/16/24/48 kHz). */
private val OPUS_UPLINK_SAMPLE_RATES = listOf(8000, 16000, 24000, 48000)

/** Sample rates accepted for audio input. */
internal val SUPPORTED_SAMPLE_RATES = listOf(8000, 16000, 22050, 24000, 32000, 44100, 48000)

/**
 * Fallback to raw PCM when Opus uplink is requested but the sample rate is unsupported.
 */
internal fun normalizeAudioFormat(format: AudioFormat): AudioFormat {
    // Falls back only when Opus uplink is requested, the input is not already Opus, and the rate
    // is outside the Opus list. For example, 22050 and 44100 are accepted inputs but take this
    // branch.
    if (format.opusUplinkEnabled && format.inputAudioFormat != AudioCodec.OPUS &&
        format.sampleRate !in OPUS_UPLINK_SAMPLE_RATES
    ) {
        SPLogger.w(
            "AvatarController",
            "opusUplinkEnabled=true but sampleRate=${format.sampleRate} is not " +
                "Opus-compatible (supported: $OPUS_UPLINK_SAMPLE_RATES); " +
                "disabling Opus uplink, sending raw PCM.",
        )
        SPLogger.track(
            LogLevel.WARNING,
            "opus_uplink_disabled_unsupported_rate",
            "sample_rate" to format.sampleRate.toString(),
            "supported_rates" to OPUS_UPLINK_SAMPLE_RATES.joinToString(","),
        )
        // Keeps the rate, bitrate and input codec, and switches off only opusUplinkEnabled.
        return AudioFormat(format.sampleRate, format.opusBitrate, format.inputAudioFormat, false)
    }
    // Unchanged formats come back as the same instance.
    return format
}

/** True when both formats agree on every field. */
internal fun AudioFormat.sameAs(other: AudioFormat): Boolean =
    sampleRate == other.sampleRate &&
        opusBitrate == other.opusBitrate &&
        inputAudioFormat == other.inputAudioFormat &&
        opusUplinkEnabled == other.opusUplinkEnabled
