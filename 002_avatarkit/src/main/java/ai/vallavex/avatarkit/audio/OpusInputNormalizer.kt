/*
 * Turns each pushed Opus segment into Ogg Opus bytes or a rejection, without decoding audio. Ogg
 * input is returned unchanged, while bare packets, one per call, go through the shared muxer: it
 * opens a stream on the first packet and closes it when end is set. The shape of the first
 * non-empty segment holds for the whole conversation, and a new conversationId clears it.
 */
package ai.vallavex.avatarkit.audio

/** Normalizes the Opus uplink into Ogg Opus without decoding audio. */
class OpusInputNormalizer {
    private val muxer = OggMuxer(48000)
    private var shape: OpusPacket.Shape? = null
    private var conversationId: String? = null
    private var streamOpen = false

    /** Normalizes one audio segment; [end] emits and closes the logical stream. */
    fun push(
        conversationId: String,
        bytes: ByteArray,
        end: Boolean,
    ): OpusInputResult {
        // A new conversationId resets first, so shape and stream state never carry over between
        // conversations. The id is assigned after the reset because reset nulls it.
        if (this.conversationId != conversationId) {
            reset()
            this.conversationId = conversationId
        }
        // An empty segment with end closes an open bare-packet stream and returns the muxer's
        // closing pages. Otherwise the empty input comes back as is, with the known shape or
        // UNKNOWN.
        if (bytes.isEmpty()) {
            if (end && shape == OpusPacket.Shape.PACKET && streamOpen) {
                val pages = muxer.finishStream()
                streamOpen = false
                return OpusInputResult(concat(pages), null, OpusPacket.Shape.PACKET)
            }
            val shape = shape ?: OpusPacket.Shape.UNKNOWN
            return OpusInputResult(bytes, null, shape)
        }

        val detected = OpusPacket.detectShape(bytes)
        if (detected == OpusPacket.Shape.UNKNOWN) {
            return OpusInputResult(null, OpusInputRejection.UNSUPPORTED_CONTAINER, detected)
        }
        // A later segment whose shape differs is rejected before anything is stored, so the locked
        // shape and the open stream stay intact.
        shape?.let {
            if (it != detected) return OpusInputResult(null, OpusInputRejection.SHAPE_CHANGED, detected)
        }
        shape = detected

        if (detected == OpusPacket.Shape.OGG) {
            return OpusInputResult(bytes, null, detected)
        }
        if (OpusPacket.isStereo(bytes)) {
            return OpusInputResult(null, OpusInputRejection.STEREO_NOT_SUPPORTED, detected)
        }
        // A packet whose frame sample count can't be read is rejected as an unsupported container.
        val samples =
            OpusPacket.frameSamples(bytes)
                ?: return OpusInputResult(null, OpusInputRejection.UNSUPPORTED_CONTAINER, detected)
        val pages = mutableListOf<ByteArray>()
        // The pages that start the stream come before the packet's own pages. So a single call
        // with end yields a complete stream.
        if (!streamOpen) {
            pages += muxer.startStream(conversationId)
            streamOpen = true
        }
        if (end) {
            pages += muxer.finishStream(bytes, samples)
            streamOpen = false
        } else {
            pages += muxer.addPackets(listOf(bytes), samples)
        }
        return OpusInputResult(concat(pages), null, detected)
    }

    /** Clears per-conversation state and resets the muxer. */
    fun reset() {
        shape = null
        conversationId = null
        streamOpen = false
        muxer.reset()
    }

    private fun concat(chunks: List<ByteArray>): ByteArray {
        // A single chunk is returned without copying.
        if (chunks.size == 1) return chunks[0]
        val out = ByteArray(chunks.sumOf { it.size })
        var pos = 0
        chunks.forEach {
            it.copyInto(out, pos)
            pos += it.size
        }
        return out
    }
}
