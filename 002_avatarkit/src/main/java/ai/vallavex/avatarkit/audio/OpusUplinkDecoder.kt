package ai.vallavex.avatarkit.audio

/** Seam decoding an Ogg Opus blob to PCM on device. */
interface OpusUplinkDecoder {
    /** Decodes [ogg] for request [reqId] and returns the decoded PCM.
     *  [onSegment] is called with a frame count as decoding progresses. */
    fun decode(reqId: String, ogg: ByteArray, onSegment: ((Int) -> Unit)? = null): ByteArray

    /** Discards the decoder's carried-over state. */
    fun reset()

    /** Frees the decoder's resources. */
    fun release()

    /**
     * Callers must handle a null from create; this seam provides no fallback decoder.
     */
    companion object {
        /** The real decoder, or null when it can't be created. */
        fun create(): OpusUplinkDecoder? = OggOpusDecoder.create()
    }
}
