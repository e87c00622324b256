package ai.vallavex.avatarkit.audio

import ai.vallavex.avatarkit.SPLogger
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException

/**
 * Encodes mono 16-bit little-endian PCM into Ogg Opus pages with Concentus (pure-Java libopus).
 *
 * Frames are 20 ms. Each request id gets its own Ogg stream, opened by its first packet; PCM
 * short of a frame is kept for the next call of the same request. On `end` the remainder is
 * zero-padded into a last packet, whose page is flagged end-of-stream with a granule position
 * trimmed to the real audio length.
 */
class LibopusEncoder private constructor(
    private val sampleRate: Int,
    private val encoder: OpusEncoder,
) : OpusUplinkEncoder {
    private val frameSamples = sampleRate / 50
    private val samples48k = 48000 / sampleRate
    private val muxer = OggMuxer(sampleRate, encoder.lookahead * samples48k)
    private var reqId: String? = null
    private var streamOpen = false
    private var carry = ByteArray(0)
    private var released = false

    override fun encode(
        reqId: String,
        pcm: ByteArray,
        end: Boolean,
        onFrame: ((Int) -> Unit)?,
        onPages: ((List<ByteArray>) -> Unit)?,
    ): List<ByteArray> {
        if (released) return emptyList()
        if (reqId != this.reqId) {
            // A new request starts a new stream; an unfinished one is abandoned.
            this.reqId = reqId
            restart()
        }
        val out = ArrayList<ByteArray>()
        val emit = { pages: List<ByteArray> ->
            if (pages.isNotEmpty()) {
                out += pages
                onPages?.invoke(pages)
            }
        }
        val buf = if (carry.isEmpty()) pcm else carry + pcm
        val frameBytes = frameSamples * 2
        val packets = ArrayList<ByteArray>()
        var lastSamples = frameSamples
        var pos = 0
        while (buf.size - pos >= frameBytes || (end && buf.size - pos >= 2)) {
            val n = minOf(frameSamples, (buf.size - pos) / 2)
            lastSamples = n
            packets += encodeFrame(buf, pos, n)
            pos += n * 2
            onFrame?.invoke(n * 2)
            // Pages go out about once a second of audio on long inputs; the last packets stay
            // for the final page below.
            val more = buf.size - pos >= (if (end) 2 else frameBytes)
            if (packets.size == PACKETS_PER_PAGE && more) {
                emit(openIfNeeded() + muxer.addPackets(packets, frameSamples * samples48k))
                packets.clear()
            }
        }
        carry = if (end || pos >= buf.size) EMPTY else buf.copyOfRange(pos, buf.size)
        if (packets.isNotEmpty()) {
            emit(openIfNeeded() + muxer.paginate(packets, frameSamples * samples48k, lastSamples * samples48k, end))
        } else if (end && streamOpen) {
            emit(muxer.finishStream())
        }
        if (end) restart()
        return out
    }

    override fun release() {
        released = true
        carry = EMPTY
    }

    private fun restart() {
        carry = EMPTY
        streamOpen = false
        encoder.resetState()
        muxer.reset()
    }

    private fun openIfNeeded(): List<ByteArray> {
        if (streamOpen) return emptyList()
        streamOpen = true
        return muxer.startStream(reqId ?: "")
    }

    // A short last frame is zero-padded to the full 20 ms.
    private fun encodeFrame(buf: ByteArray, pos: Int, samples: Int): ByteArray {
        val frame = ShortArray(frameSamples)
        for (i in 0 until samples) {
            frame[i] = ((buf[pos + 2 * i].toInt() and 0xFF) or (buf[pos + 2 * i + 1].toInt() shl 8)).toShort()
        }
        val packet = ByteArray(MAX_PACKET_BYTES)
        val len = encoder.encode(frame, 0, frameSamples, packet, 0, packet.size)
        return packet.copyOf(len)
    }

    companion object {
        private const val TAG = "LibopusEncoder"
        private const val PACKETS_PER_PAGE = 50
        private const val MAX_PACKET_BYTES = 1275
        private val EMPTY = ByteArray(0)

        /** A mono VoIP encoder at [sampleRate] (8/16/24/48 kHz) and [bitrate] bps, or null. */
        fun create(sampleRate: Int, bitrate: Int): OpusUplinkEncoder? =
            try {
                require(48000 % sampleRate == 0) { "unsupported rate $sampleRate" }
                val enc = OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP)
                if (bitrate > 0) enc.bitrate = bitrate
                LibopusEncoder(sampleRate, enc)
            } catch (e: OpusException) {
                SPLogger.w(TAG, "Cannot create Opus encoder: ${e.message}")
                null
            } catch (e: IllegalArgumentException) {
                SPLogger.w(TAG, "Cannot create Opus encoder: ${e.message}")
                null
            }
    }
}
