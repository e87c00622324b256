package ai.vallavex.avatarkit.audio

/**
 * Splits a byte stream into complete Ogg pages and keeps incomplete tail bytes for the next input.
 */
internal class OggPageSplitter {
    private var carry: ByteArray = EMPTY

    /**
     * Bytes held back because no complete page has formed from them yet.
     */
    val pendingByteCount: Int get() = carry.size

    /** Appends bytes and returns every complete Ogg page now available. */
    fun push(ogg: ByteArray): List<ByteArray> {
        // Carried bytes come first, so a page split across calls is recovered whole.
        val buf = if (carry.isEmpty()) ogg else carry + ogg
        val pages = ArrayList<ByteArray>()
        var offset = 0
        while (true) {
            val bounds = findPageBounds(buf, offset) ?: break
            // The page copy starts at the capture pattern; bytes skipped before it are dropped.
            pages.add(buf.copyOfRange(bounds.start, bounds.end))
            offset = bounds.end
        }
        // The tail, including any junk before an incomplete page, is rescanned on the next push.
        carry = if (offset < buf.size) buf.copyOfRange(offset, buf.size) else EMPTY
        return pages
    }

    /** Discards pending bytes. */
    fun reset() {
        carry = EMPTY
    }

    private data class PageBounds(
        val start: Int,
        val end: Int,
    )

    /**
     * Locates the next complete Ogg page starting at or after [start]. Returns `null` when
     * the page isn't fully present yet.
     */
    private fun findPageBounds(
        bytes: ByteArray,
        start: Int,
    ): PageBounds? {
        val n = bytes.size
        var i = start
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
        for (s in 0 until numSegments) payloadLen += bytes[i + 27 + s].toInt() and 0xFF
        val end = segTableEnd + payloadLen
        if (end > n) return null
        return PageBounds(start = i, end = end)
    }

    private companion object {
        private val EMPTY = ByteArray(0)

        private const val OGG_O: Byte = 'O'.code.toByte()
        private const val OGG_G: Byte = 'g'.code.toByte()
        private const val OGG_G2: Byte = 'g'.code.toByte()
        private const val OGG_S: Byte = 'S'.code.toByte()
    }
}
