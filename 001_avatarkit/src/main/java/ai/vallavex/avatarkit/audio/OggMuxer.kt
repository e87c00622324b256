package ai.vallavex.avatarkit.audio

import kotlin.random.Random

/**
 * Writes mono Opus packets as an Ogg Opus stream (RFC 3533 pages, RFC 7845 headers).
 *
 * [startStream] returns the OpusHead (BOS) and OpusTags pages; [addPackets] returns audio pages;
 * [finishStream] returns the last page, flagged end-of-stream. Granule positions count 48 kHz
 * samples and include [preSkip]. A page holds at most 255 lacing values; packets never span pages.
 *
 * @param inputSampleRate the original input rate recorded in OpusHead.
 * @param preSkip 48 kHz samples to drop at the start; 312 is libopus' encoder delay.
 */
class OggMuxer(
    private val inputSampleRate: Int,
    private val preSkip: Int = 312,
) {
    private var serial = 0
    private var sequence = 0
    private var granule = 0L

    /** Opens a new logical stream (fresh serial number) and returns its two header pages. */
    fun startStream(streamId: String): List<ByteArray> {
        serial = streamId.hashCode() xor Random.nextInt()
        sequence = 0
        granule = preSkip.toLong()
        val head = ByteArray(19)
        "OpusHead".toByteArray(Charsets.US_ASCII).copyInto(head)
        head[8] = 1 // version
        head[9] = 1 // channels
        putLe(head, 10, preSkip.toLong(), 2)
        putLe(head, 12, inputSampleRate.toLong(), 4)
        // Output gain 0 and channel mapping family 0 stay zero.
        val vendor = VENDOR.toByteArray(Charsets.UTF_8)
        val tags = ByteArray(8 + 4 + vendor.size + 4)
        "OpusTags".toByteArray(Charsets.US_ASCII).copyInto(tags)
        putLe(tags, 8, vendor.size.toLong(), 4)
        vendor.copyInto(tags, 12)
        return listOf(page(listOf(head), FLAG_BOS, 0L), page(listOf(tags), 0, 0L))
    }

    /** Pages [packets], each lasting [samples] 48 kHz samples. */
    fun addPackets(packets: List<ByteArray>, samples: Int): List<ByteArray> =
        paginate(packets, samples, lastSamples = samples, eos = false)

    /**
     * Ends the stream: [packet] (if any, lasting [samples]; a shorter count trims padding) goes
     * on the end-of-stream page, otherwise that page is empty.
     */
    fun finishStream(packet: ByteArray? = null, samples: Int = 0): List<ByteArray> =
        paginate(listOfNotNull(packet), samples, lastSamples = samples, eos = true)

    /** Pages [packets] where all but the last last [samples]; the last lasts [lastSamples]. */
    internal fun paginate(packets: List<ByteArray>, samples: Int, lastSamples: Int, eos: Boolean): List<ByteArray> {
        val pages = ArrayList<ByteArray>()
        var onPage = ArrayList<ByteArray>()
        var lacing = 0
        packets.forEachIndexed { i, packet ->
            val need = packet.size / 255 + 1
            if (lacing + need > 255 && onPage.isNotEmpty()) {
                pages += page(onPage, 0, granule)
                onPage = ArrayList()
                lacing = 0
            }
            onPage += packet
            lacing += need
            granule += if (i == packets.lastIndex) lastSamples else samples
        }
        if (onPage.isNotEmpty() || eos) pages += page(onPage, if (eos) FLAG_EOS else 0, granule)
        return pages
    }

    /** Forgets the current stream; the next [startStream] begins a new one. */
    fun reset() {
        serial = 0
        sequence = 0
        granule = 0L
    }

    private fun page(packets: List<ByteArray>, flags: Int, granulePos: Long): ByteArray {
        val lacing = ArrayList<Int>()
        for (p in packets) {
            var left = p.size
            while (left >= 255) {
                lacing += 255
                left -= 255
            }
            lacing += left
        }
        val body = packets.sumOf { it.size }
        val out = ByteArray(27 + lacing.size + body)
        "OggS".toByteArray(Charsets.US_ASCII).copyInto(out)
        out[5] = flags.toByte()
        putLe(out, 6, granulePos, 8)
        putLe(out, 14, serial.toLong(), 4)
        putLe(out, 18, (sequence++).toLong(), 4)
        out[26] = lacing.size.toByte()
        lacing.forEachIndexed { i, v -> out[27 + i] = v.toByte() }
        var pos = 27 + lacing.size
        for (p in packets) {
            p.copyInto(out, pos)
            pos += p.size
        }
        putLe(out, 22, crc32(out).toLong(), 4)
        return out
    }

    private companion object {
        const val FLAG_BOS = 0x02
        const val FLAG_EOS = 0x04
        const val VENDOR = "avatarkit"

        // Ogg CRC-32: polynomial 0x04c11db7, MSB first, initial value 0, no final xor.
        val CRC_TABLE = IntArray(256) { i ->
            var r = i shl 24
            repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04c11db7 else r shl 1 }
            r
        }

        fun crc32(page: ByteArray): Int {
            var crc = 0
            for (b in page) crc = (crc shl 8) xor CRC_TABLE[((crc ushr 24) xor (b.toInt() and 0xFF)) and 0xFF]
            return crc
        }

        fun putLe(dst: ByteArray, at: Int, value: Long, bytes: Int) {
            for (i in 0 until bytes) dst[at + i] = (value shr (8 * i)).toByte()
        }
    }
}
