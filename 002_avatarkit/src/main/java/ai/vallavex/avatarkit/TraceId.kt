package ai.vallavex.avatarkit

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger

/**
 * Deterministic trace identity derivation from conversationId.
 */
object TraceId {

    private fun fnv1a(str: String, seed: Int): Int {
        var h = seed
        for (c in str) {
            h = h xor c.toInt()
            // Int multiplication wraps modulo 2^32, as 32-bit FNV-1a requires. It hashes UTF-16
            // code units, not UTF-8 bytes.
            h *= 16777619
        }
        return h
    }

    /**
     * Masking to an unsigned value keeps negative Ints as 8 hex digits, so -1 becomes "ffffffff"
     * and 255 becomes "000000ff".
     */
    private fun hex8(v: Int): String = (v.toLong() and 0xffffffffL).toString(16).padStart(8, '0')

    /**
     * 4 independent 32-bit FNV-1a lanes (different offset bases) concatenated to 128 bits.
     * Guards the all-zero result so the id is always a valid trace id.
     */
    fun conversationIdToTraceId(conversationId: String): String {
        val seeds = intArrayOf(0x811c9dc5.toInt(), 0x01000193, 0xdeadbeef.toInt(), 0x9e3779b9.toInt())
        val hex = buildString {
            for (seed in seeds) append(hex8(fnv1a(conversationId, seed)))
        }
        // An all-zero trace id is invalid in W3C trace context, and parseTraceparent rejects it,
        // so it is replaced with ...0001.
        return if (hex.all { it == '0' }) "0".repeat(31) + '1' else hex
    }

    /** Two FNV-1a lanes with their own seeds, concatenated to a 64-bit span id; all-zero is guarded. */
    fun conversationIdToDrivenSpanId(conversationId: String): String {
        val hex = hex8(fnv1a(conversationId, 0xcbf29ce4.toInt())) + hex8(fnv1a(conversationId, 0x00000001))
        return if (hex.all { it == '0' }) "0".repeat(15) + '1' else hex
    }

    // Not a secure PRNG: ids only need to be unique and never all-zero.
    private val idCounter = AtomicInteger(0)

    /** Generate a random hex string of [len] characters. */
    fun randomHex(len: Int): String {
        val sb = StringBuilder()
        while (sb.length < len) {
            val c = idCounter.incrementAndGet()
            // The counter makes calls within the same nanosecond differ, and only the low 32 bits
            // of the clock are used.
            val seed = SystemClock.elapsedRealtimeNanos().toInt() xor (c * 0x9e3779b9.toInt())
            val n = seed * 0x85ebca6b.toInt()
            sb.append(hex8(n))
        }
        // len must be at least 1. Lengths that are not a multiple of 8 are cut from the last
        // 8-digit chunk.
        val hex = sb.substring(0, len)
        return if (hex.all { it == '0' }) "0".repeat(len - 1) + '1' else hex
    }

    /**
     * Build a sampled `traceparent` header value for the given conversationId.
     * The `spanId` segment is the driven-span id.
     */
    fun buildTraceparent(conversationId: String): String? {
        if (!OtelTrace.isEnabled || conversationId.isEmpty()) return null
        val traceId = conversationIdToTraceId(conversationId)
        val spanId = conversationIdToDrivenSpanId(conversationId)
        // The "01" flags always mark the trace as sampled.
        return "00-$traceId-$spanId-01"
    }

    data class ParsedTraceparent(val traceId: String, val spanId: String, val sampled: Boolean)

    private val HEX_32 = "^[0-9a-f]{32}$".toRegex()
    private val HEX_16 = "^[0-9a-f]{16}$".toRegex()
    private val HEX_2 = "^[0-9a-f]{2}$".toRegex()

    /**
     * Parse a W3C `traceparent` header value into its (traceId, spanId, sampled) parts.
     * Returns null when the input is null, not `version-traceid-parentid-flags`, uses an
     * unsupported version, or a field is malformed — including the all-zero traceId/parentId.
     * Only version `00` is accepted.
     */
    fun parseTraceparent(traceparent: String?): ParsedTraceparent? {
        if (traceparent.isNullOrEmpty()) return null
        /**
         * Surrounding whitespace is tolerated, but uppercase hex fails the regexes below.
         */
        val parts = traceparent.trim().split('-')
        if (parts.size != 4) return null
        val (version, traceId, spanId, flags) = parts
        if (version != "00") return null
        if (!HEX_32.matches(traceId)) return null
        if (traceId.all { it == '0' }) return null
        if (!HEX_16.matches(spanId)) return null
        if (spanId.all { it == '0' }) return null
        if (!HEX_2.matches(flags)) return null
        /**
         * Only the sampled bit is read, and the other flag bits are ignored.
         */
        val sampled = (Integer.parseInt(flags, 16) and 0x01) == 0x01
        return ParsedTraceparent(traceId, spanId, sampled)
    }
}
