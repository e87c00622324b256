/*
 * Runs a scripted demo session on a background coroutine started in onCreate. Controller callbacks
 * write the volatile fields and the keyframe counter, and the script polls them through until()
 * instead of suspending on events. Each wait must succeed within 15 seconds or check() throws; the
 * launcher stores that in failure, and finished is set either way so an outside observer can poll
 * it. The Opus input is the same synthesised PCM passed through the SDK's uplink encoder into one
 * Ogg byte array. onDestroy cancels the scope, which ends any pending delay.
 */
package ai.vallavex.avatarkit.example

import ai.vallavex.avatarkit.AudioCodec
import ai.vallavex.avatarkit.AudioFormat
import ai.vallavex.avatarkit.AvatarController.ConnectionState
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.AvatarView
import ai.vallavex.avatarkit.Configuration
import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.audio.OpusUplinkEncoder
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.player.AnimationPlayer.ConversationState
import ai.vallavex.avatarkit.stubs.NativeStandIn
import android.app.Activity
import android.os.Bundle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The example app: initialise the SDK, load an avatar, show it, drive it with a short clip as PCM and
 * as Opus, interrupt, pause and resume, close. Every callback is printed.
 */
class ExampleActivity : Activity() {
    lateinit var avatarView: AvatarView
    /**
     * Read from outside the coroutine; finished becomes true only after steps() has returned or
     * thrown.
     */
    @Volatile var finished = false
    @Volatile var failure: Throwable? = null

    /**
     * Dispatchers.Default keeps the polling script off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val start = System.currentTimeMillis()
    @Volatile private var connection: ConnectionState = ConnectionState.Disconnected
    @Volatile private var conversation = ConversationState.Idle
    @Volatile private var played = false
    @Volatile private var ended = false
    /**
     * Counts keyframes per turn; it is reset by turn() and updated from the raw-animation
     * callback, hence atomic.
     */
    private val keyframes = AtomicInteger()

    private fun log(msg: String) = println("[example +${System.currentTimeMillis() - start}ms] $msg")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        avatarView = AvatarView(this)
        setContentView(avatarView)
        AvatarSDK.sessionToken = "example-session-token"
        AvatarSDK.initialize(applicationContext, "example-app", Configuration(region = "auto", audioFormat = AudioFormat(16000)))
        log("SDK ${AvatarSDK.version} initialised (region auto)")
        scope.launch {
            try { steps() } catch (t: Throwable) { failure = t; log("FAILED: $t") }
            finished = true
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun steps() {
        val avatar = AvatarManager.load("demo-avatar") { p ->
            log("load progress: " + when (p) {
                is AvatarManager.LoadProgress.Downloading -> "downloading ${(p.progress * 100).toInt()}%"
                is AvatarManager.LoadProgress.Completed -> "completed"
                is AvatarManager.LoadProgress.Failed -> "failed ${p.error}"
            })
        }
        log("loaded ${avatar.id} (from cache: ${avatar.isFromCache}), region ${AvatarSDK.config.region}")
        try {
            // Expected to throw AvatarKitException; if the load succeeds instead, the script
            // simply continues.
            AvatarManager.load("no-such-avatar")
        } catch (e: AvatarKitException) {
            log("expected error for an unknown avatar id: ${e.error::class.simpleName}: ${e.message}")
        }

        // init is deferred until the view reports a nonzero render width.
        until("surface") { avatarView.getRenderSize().width > 0 }
        avatarView.onFirstRendering = { log("first rendering (frames drawn: ${NativeStandIn.framesDrawn()})") }
        avatarView.init(avatar, scope)
        val controller = avatarView.controller!!
        controller.onConnectionState = {
            connection = it
            log("connection: ${it.javaClass.simpleName}" + if (it is ConnectionState.Failed) " (${it.exception.message})" else "")
        }
        // played latches true on the first Playing, so turn() can tell a finished turn from one
        // whose Idle state is left over from before it started.
        controller.onConversationState = { conversation = it; played = played || it == ConversationState.Playing; log("conversation: $it") }
        controller.onAnimationState = { log("animation: $it") }
        controller.onError = { log("error: ${it::class.simpleName}: ${it.message}") }
        // ended is set once a message arrives whose animation response is flagged end.
        controller.onRawAnimationData = { raw ->
            val n = AvatarSDK.keyframeCount(raw)
            val end = Message.parseFrom(raw).serverResponseAnimation.end
            log("keyframes: +$n (turn total ${keyframes.addAndGet(n)})" + if (end) ", end" else "")
            if (end) ended = true
        }
        controller.start()
        until("connected") { connection == ConnectionState.Connected }

        val pcm = speechLikeClip(16000)
        // At 16 kHz, 16-bit mono is 32 bytes per millisecond: 32000 bytes gives 1000 ms.
        log("PCM clip: ${pcm.size} bytes, ${pcm.size / 32} ms at 16 kHz")
        turn("PCM") { controller.send(pcm, end = true) }

        // An app picks one input format at initialize; here the same session switches to Opus input.
        AvatarSDK.setAudioFormatForTesting(AudioFormat(48000, inputAudioFormat = AudioCodec.OPUS))
        // After the format change the controller is closed and started again, and sending waits
        // for Connected again.
        controller.close()
        controller.start()
        until("connected") { connection == ConnectionState.Connected }
        val ogg = oggOpus(pcm, 16000)
        log("Opus clip: ${ogg.size} bytes of Ogg Opus from the same PCM")
        turn("Opus") {
            // The end goes once the decoded clip is playing, so the player ends the turn itself.
            controller.send(ogg)
            // The empty end chunk is sent only after audioTime passes 0.5.
            until("clip playing") { controller.audioTime > 0.5 }
            controller.send(ByteArray(0), end = true)
        }

        log("interrupt: send the clip without end, interrupt() while playing")
        // awaitEnd is false, so this turn finishes on played-then-Idle without waiting for an
        // end-flagged keyframe message.
        turn("interrupted", awaitEnd = false) {
            controller.send(ogg)
            until("playing") { conversation == ConversationState.Playing }
            log("interrupt()")
            controller.interrupt()
        }

        log("pause/resume: send the clip without end, pause(), send end, resume()")
        turn("paused and resumed") {
            controller.send(ogg)
            until("playing") { conversation == ConversationState.Playing }
            log("pause()")
            controller.pause()
            until("paused") { conversation == ConversationState.Paused }
            controller.send(ByteArray(0), end = true)
            // End goes out while paused; resume comes only after the last keyframes have arrived,
            // plus 300 ms.
            until("last keyframes") { ended }
            delay(300)
            log("resume()")
            controller.resume()
        }

        controller.close()
        avatarView.dispose()
        log("closed; frames drawn: ${NativeStandIn.framesDrawn()}")
    }

    /** Runs one conversation turn; waits until it has played, is back to Idle and (if [awaitEnd]) its last keyframes came. */
    private suspend fun turn(name: String, awaitEnd: Boolean = true, send: suspend () -> Unit) {
        keyframes.set(0)
        played = false
        ended = false
        // Snapshot so the log reports frames drawn during this turn only.
        val drawn = NativeStandIn.framesDrawn()
        send()
        // A turn is complete when it reached Playing, is Idle again and, unless awaitEnd is false,
        // its end-flagged keyframes have arrived.
        until("playback to end") { played && conversation == ConversationState.Idle && (ended || !awaitEnd) }
        log("$name turn done: ${keyframes.get()} keyframes, ${NativeStandIn.framesDrawn() - drawn} frames drawn")
    }

    private suspend fun until(what: String, condition: () -> Boolean) {
        // Each wait gets its own 15 s deadline and polls every 20 ms; on timeout check() throws
        // IllegalStateException naming the wait.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            delay(20)
        }
    }

    /** ~1 s of a voiced, speech-like sound: a gliding pitch with harmonics, four syllables. */
    private fun speechLikeClip(rate: Int): ByteArray {
        // rate samples of 2 bytes is one second: 32000 bytes at 16 kHz.
        val out = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        var phase = 0.0
        for (i in 0 until rate) {
            val t = i.toDouble() / rate
            // Pitch glides between 110 and 170 Hz, 1.5 times a second; accumulating the phase
            // keeps the waveform continuous as the frequency changes.
            phase += 2 * PI * (140 + 30 * sin(2 * PI * 1.5 * t)) / rate
            // Eight harmonics, the k-th at amplitude 1/k.
            val voice = (1..8).sumOf { k -> sin(k * phase) / k }
            // |sin(4πt)| has four lobes in one second, giving the four syllables; with the 8000
            // scale the peaks stay well inside the Short range.
            out.putShort((voice * abs(sin(4 * PI * t)) * 8000).toInt().toShort())
        }
        return out.array()
    }

    private fun oggOpus(pcm: ByteArray, rate: Int): ByteArray {
        val encoder = OpusUplinkEncoder.create(rate, 32000)!!
        // end = true flushes the whole clip into one finished stream; the encoder is released even
        // if encoding throws.
        try { return join(encoder.encode("clip", pcm, true)) } finally { encoder.release() }
    }

    /**
     * Concatenates the pages into one byte stream, copying the accumulator on each page.
     */
    private fun join(pages: List<ByteArray>) = pages.fold(ByteArray(0)) { acc, p -> acc + p }
}
