package ai.vallavex.avatarkit.audio

import ai.vallavex.avatarkit.OPUS_DECODE_SAMPLE_RATE
import ai.vallavex.avatarkit.SPLogger
import java.io.ByteArrayOutputStream

/**
 * Decodes Ogg Opus to 16-bit PCM at 48 kHz.
 *
 * Holds a reusable [LibopusDecoder] instance across calls; remainder bytes that don't
 * end on a page boundary are buffered in [carry] and prepended to the next [decode] call.
 * Honors the OpusHead pre-skip from the first call of a conversation; resets state on
 * `reqId` change or explicit [reset].
 */
class OggOpusDecoder private constructor(
    private val codec: LibopusDecoder,
) : OpusUplinkDecoder {
    private var carry: ByteArray = EMPTY
    private var partial: ByteArray = EMPTY
    private var preSkipRemaining: Int = 0
    private var sawHead: Boolean = false
    private var released: Boolean = false
    private var currentReqId: String? = null

    /**
     * Decodes Ogg bytes under [reqId], firing [onSegment] with the post-pre-skip PCM byte
     * count produced from each packet as it decodes. Pass `null` to skip the callback.
     */
    override fun decode(
        reqId: String,
        ogg: ByteArray,
        onSegment: ((Int) -> Unit)?,
    ): ByteArray {
        // After release every call returns the shared empty array and touches no state.
        if (released) return EMPTY
        // A new reqId clears carried bytes and pre-skip state before buffering, so a tail left
        // from the previous request is never joined to this one.
        if (reqId != currentReqId) {
            currentReqId = reqId
            reset()
        }

        val buf =
            if (carry.isEmpty()) {
                ogg
            } else {
                // Carried bytes come first, so a page split across two calls is parsed whole here.
                carry + ogg
            }
        val out = ByteArrayOutputStream(buf.size)
        var offset = 0
        while (true) {
            val page = parsePage(buf, offset) ?: break
            offset = page.nextOffset
            for (packet in page.packets) {
                val before = out.size()
                appendDecoded(packet, out)
                val produced = out.size() - before
                // Counts bytes after pre-skip, two per sample; header, tags and fully skipped
                // packets fire nothing.
                if (produced > 0) onSegment?.invoke(produced)
            }
        }
        // Everything past the last complete page is kept, including junk before an incomplete
        // page, and is rescanned next call.
        carry = if (offset < buf.size) buf.copyOfRange(offset, buf.size) else EMPTY
        return if (out.size() == 0) EMPTY else out.toByteArray()
    }

    /** Resets per-conversation state (pre-skip counter, header seen flag, carry). */
    override fun reset() {
        // Leaves currentReqId and the native codec untouched.
        carry = EMPTY
        partial = EMPTY
        preSkipRemaining = 0
        sawHead = false
    }

    /** Releases the underlying native decoder; idempotent. */
    override fun release() {
        if (released) return
        released = true
        reset()
        codec.release()
    }

    private fun appendDecoded(
        packet: ByteArray,
        out: ByteArrayOutputStream,
    ) {
        when {
            isOpusHead(packet) -> {
                // Pre-skip is a little-endian 16-bit field at bytes 10 and 11, so at least 12
                // bytes are needed; bytes 0x38, 0x01 give 312.
                if (packet.size < 12) {
                    SPLogger.w(TAG, "OpusHead packet too short; skipping.")
                    return
                }
                sawHead = true
                preSkipRemaining =
                    (packet[10].toInt() and 0xFF) or ((packet[11].toInt() and 0xFF) shl 8)
            }

            isOpusTags(packet) -> {
                // skip
            }

            // Audio packets that arrive before an OpusHead are dropped without decoding.
            sawHead && packet.isNotEmpty() -> {
                val samples = codec.decode(packet)
                if (samples == null) {
                    SPLogger.w(TAG, "Opus decode failed for a packet; skipping.")
                    return
                }
                if (samples.isEmpty()) return
                var start = 0
                var count = samples.size
                // Pre-skip can span packets: with 312 left and a 960-entry packet, 312 are dropped
                // and 648 entries, 1296 bytes, are written.
                if (preSkipRemaining > 0) {
                    val drop = minOf(preSkipRemaining, count)
                    preSkipRemaining -= drop
                    start += drop
                    count -= drop
                }
                if (count <= 0) return
                val end = start + count
                // Each sample goes out little-endian, low byte first.
                for (i in start until end) {
                    val s = samples[i].toInt()
                    out.write(s and 0xFF)
                    out.write((s shr 8) and 0xFF)
                }
            }
        }
    }

    private class ParsedPage(val packets: List<ByteArray>, val nextOffset: Int)

    /**
     * Parses one Ogg page starting at or after [start]. Skips leading non-page bytes.
     * Returns `null` when no full page is available in [bytes].
     */
    private fun parsePage(
        bytes: ByteArray,
        start: Int,
    ): ParsedPage? {
        val n = bytes.size
        var i = start
        /**
         * Needs the full 27-byte header in view while scanning for the "OggS" capture pattern;
         * byte 26 holds the segment count.
         */
        while (i + 27 <= n &&
            !(
                bytes[i] == OGG_O &&
                    bytes[i + 1] == OGG_G &&
                    bytes[i + 2] == OGG_G2 &&
                    bytes[i + 3] == OGG_S
            )
        ) {
            i++
        }
        if (i + 27 > n) return null
        val numSegments = bytes[i + 26].toInt() and 0xFF
        val segTableEnd = i + 27 + numSegments
        if (segTableEnd > n) return null
        var payloadLen = 0
        /**
         * Payload length is the sum of the lacing values.
         */
        for (s in 0 until numSegments) payloadLen += bytes[i + 27 + s].toInt() and 0xFF
        val payloadStart = segTableEnd
        val payloadEnd = payloadStart + payloadLen
        if (payloadEnd > n) return null

        val packets = ArrayList<ByteArray>()
        var packetStart = payloadStart
        var packetLen = 0
        for (s in 0 until numSegments) {
            val segLen = bytes[i + 27 + s].toInt() and 0xFF
            packetLen += segLen
            // A lacing value of 255 continues the packet; 255, 255, 10 yields one 520-byte packet.
            if (segLen < 255) {
                val body = bytes.copyOfRange(packetStart, packetStart + packetLen)
                packets.add(if (partial.isEmpty()) body else partial + body)
                partial = EMPTY
                packetStart += packetLen
                packetLen = 0
            }
        }
        // A packet still open at the page end continues on the next page.
        if (packetLen > 0) partial = partial + bytes.copyOfRange(packetStart, packetStart + packetLen)
        /**
         * The next scan starts right after this page's payload.
         */
        return ParsedPage(packets, payloadEnd)
    }

    companion object {
        private const val TAG = "OpusDecoder"
        private val EMPTY = ByteArray(0)

        private const val OGG_O: Byte = 'O'.code.toByte()
        private const val OGG_G: Byte = 'g'.code.toByte()
        private const val OGG_G2: Byte = 'g'.code.toByte()
        private const val OGG_S: Byte = 'S'.code.toByte()

        /** Returns a configured decoder, or `null` when libopus is unavailable. */
        fun create(): OggOpusDecoder? {
            val codec = LibopusDecoder.create(OPUS_DECODE_SAMPLE_RATE) ?: return null
            return OggOpusDecoder(codec)
        }

        private fun isOpusHead(p: ByteArray): Boolean =
            p.size >= 8 &&
                p[0] == 'O'.code.toByte() &&
                p[1] == 'p'.code.toByte() &&
                p[2] == 'u'.code.toByte() &&
                p[3] == 's'.code.toByte() &&
                p[4] == 'H'.code.toByte() &&
                p[5] == 'e'.code.toByte() &&
                p[6] == 'a'.code.toByte() &&
                p[7] == 'd'.code.toByte()

        private fun isOpusTags(p: ByteArray): Boolean =
            p.size >= 8 &&
                p[0] == 'O'.code.toByte() &&
                p[1] == 'p'.code.toByte() &&
                p[2] == 'u'.code.toByte() &&
                p[3] == 's'.code.toByte() &&
                p[4] == 'T'.code.toByte() &&
                p[5] == 'a'.code.toByte() &&
                p[6] == 'g'.code.toByte() &&
                p[7] == 's'.code.toByte()
    }
}
