package ai.vallavex.avatarkit.audio

/** Seam encoding raw PCM into Ogg Opus pages for the uplink. */
interface OpusUplinkEncoder {
    /**
     * Encodes [pcm] for request [reqId] into Ogg Opus pages. [end] marks the end of the stream.
     * [onFrame] is called with a frame count as encoding progresses; [onPages] receives pages
     * as they are produced.
     */
    fun encode(
        reqId: String,
        pcm: ByteArray,
        end: Boolean,
        onFrame: ((Int) -> Unit)? = null,
        onPages: ((List<ByteArray>) -> Unit)? = null,
    ): List<ByteArray>

    /** Frees the encoder's resources. */
    fun release()

    /**
     * The sampleRate and bitrate go straight to LibopusEncoder.create. A null result means no
     * uplink encoder is available.
     */
    companion object {
        /** The real encoder, or null when it can't be created. */
        fun create(sampleRate: Int, bitrate: Int): OpusUplinkEncoder? = LibopusEncoder.create(sampleRate, bitrate)
    }
}
