package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.AvatarController.ConnectionState
import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.FlameAnimation
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.model.driveningress.v2.MessageType
import ai.vallavex.avatarkit.model.driveningress.v2.ServerResponseAnimation
import ai.vallavex.avatarkit.player.AnimationPlayer.ConversationState.Idle
import ai.vallavex.avatarkit.player.AnimationPlayer.ConversationState.Paused
import ai.vallavex.avatarkit.player.AnimationPlayer.ConversationState.Playing
import android.app.Activity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A live session through the AvatarController that AvatarView creates. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; tearDown cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Callbacks arrive on SDK threads while the test reads, so the list is copy-on-write. It mixes
     * connection states, conversation states and AvatarError values.
     */
    private val events = CopyOnWriteArrayList<Any>()
    /**
     * Running total of keyframes across every raw animation message the controller reports.
     */
    private val keyframes = AtomicInteger()
    private var view: AvatarView? = null
    private var saved: Configuration? = null

    /** A sine clip of [seconds] at [rate] Hz, PCM s16le mono. */
    private fun sine(seconds: Double = 1.0, rate: Int = 16000): ByteArray {
        // The buffer holds seconds × rate samples of two bytes each, so 1 s at 16000 Hz gives
        // 32000 bytes. position / 2 is the sample index, which yields a 220 Hz tone at amplitude
        // 8000.
        val buf = ByteBuffer.allocate((seconds * rate).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.hasRemaining()) buf.putShort((8000 * sin(2 * PI * 220 * buf.position() / 2 / rate)).toInt().toShort())
        return buf.array()
    }

    private fun controller(mode: DrivingServiceMode = DrivingServiceMode.DIRECT, format: AudioFormat = AudioFormat(16000)): AvatarController {
        TestSdk.start()
        saved = AvatarSDK.config
        AvatarSDK.setDrivingServiceModeForTesting(mode)
        AvatarSDK.setAudioFormatForTesting(format)
        val avatar = runBlocking { AvatarManager.load("demo-avatar") }
        val v = AvatarView(Robolectric.buildActivity(Activity::class.java).setup().get()).also { view = it }
        v.init(avatar, scope)
        return v.controller!!.apply {
            onConnectionState = { events += it }
            onConversationState = { events += it }
            onError = { events += it }
            onRawAnimationData = { keyframes.addAndGet(AvatarSDK.keyframeCount(it)) }
        }
    }

    private fun await(event: Any) = assertTrue("no $event in $events", TestSdk.waitFor(30_000) { event in events })

    private fun connect(c: AvatarController) {
        // Clearing first means events.first() afterwards is the first state of this start.
        events.clear()
        c.start()
        await(ConnectionState.Connected)
    }

    @After
    fun tearDown() {
        view?.dispose()
        scope.cancel()
        AvatarSDK.sessionToken = "test-session-token"
        // AvatarSDK outlives this class in the sandbox: give later tests its mode and format back.
        saved?.let { AvatarSDK.setDrivingServiceModeForTesting(it.drivingServiceMode); AvatarSDK.setAudioFormatForTesting(it.audioFormat) }
    }

    @Test
    fun sessionConnectsClosesAndRefusesEmptyToken() {
        val c = controller()
        connect(c)
        assertEquals(ConnectionState.Connecting, events.first())
        c.close()
        await(ConnectionState.Disconnected)

        // With an empty token, start reports SessionTokenInvalid through onError and then a Failed
        // connection state as the last event.
        AvatarSDK.sessionToken = ""
        events.clear()
        c.start()
        await(AvatarError.SessionTokenInvalid)
        assertTrue(TestSdk.waitFor { events.last() is ConnectionState.Failed })
    }

    @Test
    fun pcmAndOpusClipsBringKeyframesOfTheirLengthAndPlay() {
        val c = controller()
        connect(c)
        runBlocking { c.send(sine(), end = true) }
        await(Idle)
        // The expected counts, 25 for this 1 s clip and 15 for the 0.6 s clip below, come to 25
        // keyframes per second of audio.
        assertTrue("keyframes: $keyframes", TestSdk.waitFor { keyframes.get() == 25 })
        // One clip sent with end gives exactly one Playing and one Idle, in that order.
        assertEquals(listOf(Playing, Idle), events.filter { it == Playing || it == Idle })

        c.close()
        AvatarSDK.setAudioFormatForTesting(AudioFormat(16000, inputAudioFormat = AudioCodec.OPUS))
        connect(c)
        keyframes.set(0)
        // Opus input is decoded apart from the send: `end` goes once the clip is written, or the end is left to the
        // AudioTrack marker, which Robolectric never fires.
        runBlocking { c.send(AvatarSDK.encodeWholePcmToOggForTesting(sine(0.6), 16000)!!) }
        // Waiting until more than 0.5 s has played makes sure the clip was written before the
        // empty end chunk is sent.
        assertTrue("clip not played", TestSdk.waitFor { c.audioTime > 0.5 })
        runBlocking { c.send(ByteArray(0), end = true) }
        await(Idle)
        assertTrue("keyframes: $keyframes", TestSdk.waitFor { keyframes.get() == 15 })
        assertEquals(listOf(Playing, Idle), events.filter { it == Playing || it == Idle })
    }

    @Test
    fun interruptPauseResumeAndVolumeActOnPlayback() {
        val c = controller()
        connect(c)
        runBlocking { c.send(sine()) }
        await(Playing)
        c.volume = 0.25f
        assertEquals(0.25f, c.volume)
        c.pause()
        await(Paused)
        // audioTime is read 300 ms apart and must be unchanged, with zero tolerance, while paused.
        val pausedAt = c.audioTime
        Thread.sleep(300)
        assertEquals("playback went on while paused: $events", pausedAt, c.audioTime, 0.0)
        c.resume()
        // Resume continues the first clip, and the short clip with end closes the turn, so the
        // states run Playing, Paused, Playing, Idle.
        runBlocking { c.send(sine(0.2), end = true) }
        await(Idle)
        assertEquals(listOf(Playing, Paused, Playing, Idle), events.filter { it == Playing || it == Paused || it == Idle })

        events.clear()
        runBlocking { c.send(sine()) }
        await(Playing)
        // This clip was sent without end, so only interrupt brings the state back to Idle.
        c.interrupt()
        await(Idle)
    }

    @Test
    fun backendModePlaysYieldedFrames() {
        val c = controller(DrivingServiceMode.BACKEND)
        // In backend mode yieldAudioData returns the conversation id that the frames must carry as
        // reqId. The !! fails the test if it is null.
        val cid = runBlocking { c.yieldAudioData(sine(), end = true) }!!
        val animation = FlameAnimation.newBuilder()
        fun zeros(n: Int) = List(n) { 0f }
        // Builds 25 keyframes with every field filled, the jaw opening by 0.02 per frame from 0 to
        // 0.48.
        repeat(25) { i ->
            animation.addKeyframes(Flame.newBuilder().addAllExpression(zeros(100)).addAllRotation(zeros(3)).addAllTranslation(zeros(3))
                .addAllNeckPose(zeros(3)).addAllJawPose(listOf(i * 0.02f, 0f, 0f)).addAllEyePose(zeros(6)).addAllEyeLid(zeros(2)))
        }
        val message = Message.newBuilder().setType(MessageType.MESSAGE_SERVER_RESPONSE_ANIMATION).setServerResponseAnimation(
            ServerResponseAnimation.newBuilder().setReqId(cid).setEnd(true).setAnimation(animation)).build().toByteArray()
        // Frames under a different conversation id are refused with false and play nothing. The
        // 300 ms sleep gives any wrong playback time to show up in events.
        assertFalse(c.yieldFramesData(listOf(message), "other-conversation"))
        Thread.sleep(300)
        assertEquals("frames of another conversation played", emptyList<Any>(), events)
        assertTrue(c.yieldFramesData(listOf(message), cid))
        await(Idle)
        assertEquals(listOf(Playing, Idle), events.filter { it == Playing || it == Idle })
    }
}
