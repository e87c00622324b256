// Stand-in for the SDK's services, used by tests and the example: the driving service behind
// wss://api.<region>.avatar.example/v2/driveningress/websocket. It confirms the session and answers each
// conversation's audio (PCM s16le, or Ogg Opus) with 25 keyframes per second of audio, the jaw opened
// by the loudness of each 40 ms, `end` on the last.
package ai.vallavex.avatarkit.stubs

import ai.vallavex.avatarkit.model.driveningress.v2.AudioFormat
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.FlameAnimation
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.model.driveningress.v2.MessageType
import ai.vallavex.avatarkit.model.driveningress.v2.ServerConfirmSession
import ai.vallavex.avatarkit.model.driveningress.v2.ServerError
import ai.vallavex.avatarkit.model.driveningress.v2.ServerResponseAnimation
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal class DrivingSession(private val avatarId: String) : WebSocketListener() {
    private val connectionId = "standin-" + UUID.randomUUID()
    private var sampleRate = 16000
    private var opus = false
    private val turns = HashMap<String, Turn>()

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val msg = Message.parseFrom(bytes.toByteArray())
        when (msg.dataCase) {
            Message.DataCase.CLIENT_CONFIGURE_SESSION -> {
                val cfg = msg.clientConfigureSession
                if (cfg.sampleRate > 0) sampleRate = cfg.sampleRate
                opus = cfg.audioFormat == AudioFormat.AUDIO_FORMAT_OGG_OPUS
                send(webSocket, Message.newBuilder().setType(MessageType.MESSAGE_SERVER_CONFIRM_SESSION)
                    .setServerConfirmSession(ServerConfirmSession.newBuilder().setConnectionId(connectionId).build()))
            }
            Message.DataCase.CLIENT_AUDIO_INPUT -> {
                val input = msg.clientAudioInput
                val turn = turns.getOrPut(input.reqId) { if (opus) Turn(48000, OggOpusReader()) else Turn(sampleRate, null) }
                val frames = try {
                    val audio = input.audio.toByteArray()
                    turn.frames(turn.ogg?.push(audio) ?: pcm16(audio), input.end)
                } catch (e: Exception) {
                    turns.remove(input.reqId)
                    send(webSocket, Message.newBuilder().setType(MessageType.MESSAGE_SERVER_ERROR).setServerError(
                        ServerError.newBuilder().setReqId(input.reqId).setCode(500).setMessage("bad audio: $e").build()))
                    return
                }
                if (input.end) turns.remove(input.reqId)
                if (frames.isEmpty() && !input.end) return
                val animation = ServerResponseAnimation.newBuilder().setConnectionId(connectionId).setReqId(input.reqId)
                    .setAvatarId(avatarId).setEnd(input.end)
                    .setAnimation(FlameAnimation.newBuilder().addAllKeyframes(frames).build()).build()
                send(webSocket, Message.newBuilder().setType(MessageType.MESSAGE_SERVER_RESPONSE_ANIMATION)
                    .setServerResponseAnimation(animation))
            }
            else -> {}
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    private fun send(webSocket: WebSocket, msg: Message.Builder) {
        webSocket.send(msg.build().toByteArray().toByteString())
    }

    private fun pcm16(bytes: ByteArray): ShortArray {
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(shorts.remaining()).also { shorts.get(it) }
    }
}

/** One conversation: samples not yet in a keyframe, one keyframe per 40 ms. */
private class Turn(rate: Int, val ogg: OggOpusReader?) {
    private val chunk = rate / 25
    private var pending = ShortArray(0)

    fun frames(samples: ShortArray, end: Boolean): List<Flame> {
        pending += samples
        val out = mutableListOf<Flame>()
        var off = 0
        // Until the end, the last whole 40 ms waits, so the message flagged `end` carries a keyframe.
        while (pending.size - off >= chunk * (if (end) 1 else 2)) {
            out += flame(off, chunk)
            off += chunk
        }
        pending = pending.copyOfRange(off, pending.size)
        // The last partial 40 ms counts when it is at least half of one.
        if (end && pending.size * 2 >= chunk) out += flame(0, pending.size)
        return out
    }

    private fun flame(off: Int, n: Int): Flame {
        var sum = 0.0
        for (i in off until off + n) sum += pending[i].toDouble() * pending[i]
        val open = (sqrt(sum / n) / 32768.0 * 3).coerceAtMost(0.5).toFloat()
        fun zeros(size: Int) = List(size) { 0f }
        return Flame.newBuilder().addAllExpression(zeros(100)).addAllRotation(zeros(3)).addAllTranslation(zeros(3))
            .addAllNeckPose(zeros(3)).addAllJawPose(listOf(open, 0f, 0f)).addAllEyePose(zeros(6)).addAllEyeLid(zeros(2)).build()
    }
}

/** Ogg pages in (whole or split anywhere), first channel's 48 kHz PCM out; decodes with concentus. */
private class OggOpusReader {
    private var buf = ByteArray(0)
    private val packet = ByteArrayOutputStream()
    private var decoder: OpusDecoder? = null
    private var channels = 1
    private var preSkip = 0
    private val out = ArrayList<Short>()

    fun push(bytes: ByteArray): ShortArray {
        buf += bytes
        var pos = 0
        while (buf.size - pos >= 27) {
            check(String(buf, pos, 4, Charsets.ISO_8859_1) == "OggS") { "not an Ogg page" }
            val segments = buf[pos + 26].toInt() and 0xff
            if (buf.size - pos < 27 + segments) break
            val lacing = IntArray(segments) { buf[pos + 27 + it].toInt() and 0xff }
            if (buf.size - pos < 27 + segments + lacing.sum()) break
            var p = pos + 27 + segments
            for (len in lacing) {
                packet.write(buf, p, len)
                p += len
                if (len < 255) onPacket(packet.toByteArray()).also { packet.reset() }
            }
            pos = p
        }
        buf = buf.copyOfRange(pos, buf.size)
        return out.toShortArray().also { out.clear() }
    }

    private fun onPacket(p: ByteArray) {
        val head = String(p, 0, minOf(8, p.size), Charsets.ISO_8859_1)
        when {
            head == "OpusHead" -> {
                channels = p[9].toInt()
                preSkip = (p[10].toInt() and 0xff) or ((p[11].toInt() and 0xff) shl 8)
                decoder = OpusDecoder(48000, channels)
            }
            head == "OpusTags" || p.isEmpty() -> {}
            else -> {
                val pcm = ShortArray(5760 * channels)
                val n = checkNotNull(decoder) { "no OpusHead" }.decode(p, 0, p.size, pcm, 0, 5760, false)
                for (i in 0 until n) if (preSkip > 0) preSkip-- else out += pcm[i * channels]
            }
        }
    }
}
