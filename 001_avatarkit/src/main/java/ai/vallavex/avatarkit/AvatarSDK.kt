package ai.vallavex.avatarkit

const val DEFAULT_REGION = "us-west"
/**
 * Default opusBitrate for every AudioFormat built without one.
 */
const val DEFAULT_OPUS_BITRATE = 48000
const val OPUS_DECODE_SAMPLE_RATE = 48000
