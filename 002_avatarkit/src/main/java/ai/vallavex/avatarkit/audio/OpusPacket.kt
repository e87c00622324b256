package ai.vallavex.avatarkit.audio

/**
 * Raw Opus packet inspection: the TOC `config` (`>>3 & 0x1F`) indexes a 32-entry frame-size
 * table at 48 kHz, times the frame count from the TOC `code` (`& 3`): code 0 → ×1, 1/2 → ×2,
 * 3 → ×`data[1] & 0x3F`.
 *
 * [detectShape] reports a raw packet only when the bytes are not a known container and
 * [isPlausiblePacket] accepts their structure.
 */
object OpusPacket {

    enum class Shape { OGG, PACKET, UNKNOWN }

    fun detectShape(bytes: ByteArray): Shape {
        if (bytes.isEmpty()) return Shape.UNKNOWN
        // "OggS\x00" capture pattern → Ogg Opus.
        if (bytes.size >= 5 && bytes[0] == 0x4F.toByte() && bytes[1] == 0x67.toByte() &&
            bytes[2] == 0x67.toByte() && bytes[3] == 0x53.toByte() && bytes[4] == 0x00.toByte()
        ) return Shape.OGG
        // Checked before the plausibility test because almost any first byte decodes to a frame
        // size, so container magic could pass as a raw packet.
        if (isKnownContainer(bytes)) return Shape.UNKNOWN
        return if (isPlausiblePacket(bytes)) Shape.PACKET else Shape.UNKNOWN
    }

    // Samples per frame at 48 kHz, indexed by the TOC config number.
    private val TOC_FRAME_SAMPLES_48K = intArrayOf(
        480, 960, 1920, 2880,   // SILK-only  NB      @ 10/20/40/60 ms
        480, 960, 1920, 2880,   // SILK-only  MB      @ 10/20/40/60 ms
        480, 960, 1920, 2880,   // SILK-only  WB      @ 10/20/40/60 ms
        480, 960, 480, 960,     // Hybrid     SWB/FB  @ 10/20 ms
        120, 240, 480, 960,     // CELT-only  NB/WB/SWB/FB @ 2.5/5/10/20 ms
        120, 240, 480, 960,     //                       @ 2.5/5/10/20 ms
        120, 240, 480, 960,     //                       @ 2.5/5/10/20 ms
        120, 240, 480, 960,     //                       @ 2.5/5/10/20 ms
    )

    // Longest allowed packet duration (120 ms at 48 kHz).
    private const val MAX_PACKET_SAMPLES_48K = 5760

    /** Packet duration in 48 kHz samples, or null if not a plausible packet. */
    fun frameSamples(packet: ByteArray): Int? {
        if (packet.isEmpty()) return null
        val toc = packet[0].toInt() and 0xFF
        // The config is five bits (0..31), so it always indexes inside the 32-entry table.
        val perFrame = TOC_FRAME_SAMPLES_48K[(toc shr 3) and 0x1F]
        val frames = when (toc and 0x3) {
            0 -> 1
            1, 2 -> 2
            else -> {
                // Code 3 needs a second byte holding the frame count.
                if (packet.size < 2) return null
                val n = packet[1].toInt() and 0x3F
                // A frame count of zero has no duration, so the packet is rejected.
                if (n < 1) return null
                n
            }
        }
        // Example: config 31 (960 samples) × 6 frames = 5760, which is accepted. Seven frames give
        // 6720, which returns null.
        val total = perFrame * frames
        return if (total > MAX_PACKET_SAMPLES_48K) null else total
    }

    /** `s` bit of the TOC (`>>2 & 1`): 1 = stereo, 0 = mono. */
    fun isStereo(packet: ByteArray): Boolean {
        if (packet.isEmpty()) return false
        return ((packet[0].toInt() shr 2) and 1) == 1
    }

    private fun isPlausiblePacket(packet: ByteArray): Boolean {
        if (frameSamples(packet) == null) return false
        val code = packet[0].toInt() and 0x3
        // The body excludes the TOC byte. A packet with only a TOC byte fails for every code, even
        // code 0.
        val body = packet.size - 1
        if (body < 1) return false
        return when (code) {
            0 -> true // one frame for the whole body; any size
            1 -> body % 2 == 0 // two equal-size frames need an even body
            2 -> { // explicit-length first frame: a valid size byte + room for the payload
                val b1 = packet[1].toInt() and 0xFF
                // A size byte below 252 is the whole length. Otherwise the length is b1 + 4 × the
                // next byte, so b1=252, b2=1 gives 256. Both cases require at least one byte left
                // after the first frame.
                if (b1 < 252) body - 1 - b1 >= 1
                else if (packet.size < 3) false
                else body - 2 - (b1 + 4 * (packet[2].toInt() and 0xFF)) >= 1
            }
            else -> true // code 3: not checked further
        }
    }

    private fun isKnownContainer(bytes: ByteArray): Boolean {
        if (bytes.size >= 4 && bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte() &&
            bytes[2] == 0xDF.toByte() && bytes[3] == 0xA3.toByte()
        ) return true // EBML → WebM/Matroska
        if (bytes.size >= 8 && bytes[4] == 0x66.toByte() && bytes[5] == 0x74.toByte() &&
            bytes[6] == 0x79.toByte() && bytes[7] == 0x70.toByte()
        ) return true // ISO-BMFF "ftyp" → MP4/M4A (at offset 4)
        if (bytes.size >= 4 && bytes[0] == 0x52.toByte() && bytes[1] == 0x49.toByte() &&
            bytes[2] == 0x46.toByte() && bytes[3] == 0x46.toByte()
        ) return true // "RIFF" → WAV/AVI
        if (bytes.size >= 4 && bytes[0] == 0x63.toByte() && bytes[1] == 0x61.toByte() &&
            bytes[2] == 0x66.toByte() && bytes[3] == 0x66.toByte()
        ) return true // "caff" → Core Audio Format
        return false
    }

    /** Largest granule position over the consecutive Ogg pages at the start of [ogg], or null if none. */
    fun maxGranule(ogg: ByteArray): Long? {
        var pos = 0
        var maxGranule: Long? = null
        // Each iteration needs a full 27-byte header starting with "OggS". Stray bytes between
        // pages end the scan.
        while (pos + 27 <= ogg.size &&
            ogg[pos] == 0x4F.toByte() && ogg[pos + 1] == 0x67.toByte() &&
            ogg[pos + 2] == 0x67.toByte() && ogg[pos + 3] == 0x53.toByte()
        ) {
            // granule is a little-endian u64 at pos+6.
            var granule = 0L
            for (i in 0 until 8) {
                // Masking with 0xFF stops sign extension. Byte i fills bits 8i..8i+7
                // (little-endian).
                granule = granule or ((ogg[pos + 6 + i].toLong() and 0xFF) shl (8 * i))
            }
            // The granule is recorded before the lacing check, so a page with a truncated segment
            // table still counts.
            if (maxGranule == null || granule > maxGranule) maxGranule = granule
            val segCount = ogg[pos + 26].toInt() and 0xFF
            if (pos + 27 + segCount > ogg.size) break
            var body = 0
            for (i in 0 until segCount) body += ogg[pos + 27 + i].toInt() and 0xFF
            // The next page starts after the 27-byte header, the lacing bytes and the summed body.
            // A body running past the end stops the loop.
            pos += 27 + segCount + body
        }
        return maxGranule
    }
}
