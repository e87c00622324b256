package ai.vallavex.avatarkit.audio

import ai.vallavex.avatarkit.SPLogger
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusException

/** Mono Opus packet decoder backed by Concentus (pure-Java libopus). */
class LibopusDecoder private constructor(
    private val sampleRate: Int,
    private val decoder: OpusDecoder,
) {
    @Volatile private var released = false

    /** Decodes one Opus packet to 16-bit PCM at the decoder's rate; null on failure or after [release]. */
    fun decode(packet: ByteArray): ShortArray? {
        if (released) return null
        // Room for the longest packet, 120 ms.
        val pcm = ShortArray(sampleRate * 120 / 1000)
        return try {
            val samples = decoder.decode(packet, 0, packet.size, pcm, 0, pcm.size, false)
            pcm.copyOf(samples)
        } catch (e: Exception) {
            SPLogger.w(TAG, "Opus packet decode failed: ${e.message}")
            null
        }
    }

    /** Marks the decoder released; later [decode] calls return null. */
    fun release() {
        released = true
    }

    companion object {
        private const val TAG = "LibopusDecoder"

        /** A mono decoder at [sampleRate] (8/12/16/24/48 kHz), or null if it can't be created. */
        fun create(sampleRate: Int): LibopusDecoder? =
            try {
                LibopusDecoder(sampleRate, OpusDecoder(sampleRate, 1))
            } catch (e: OpusException) {
                SPLogger.w(TAG, "Cannot create Opus decoder: ${e.message}")
                null
            }
    }
}
