package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.assets.AvatarManager
import ai.vallavex.avatarkit.avatar.AnimationFrame
import ai.vallavex.avatarkit.model.driveningress.v2.Flame
import ai.vallavex.avatarkit.model.driveningress.v2.FlameAnimation
import ai.vallavex.avatarkit.model.driveningress.v2.Message
import ai.vallavex.avatarkit.model.driveningress.v2.MessageType
import ai.vallavex.avatarkit.model.driveningress.v2.ServerResponseAnimation
import ai.vallavex.avatarkit.performance.PowerMonitor
import ai.vallavex.avatarkit.stubs.NativeStandIn
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AvatarView drawing a loaded avatar, frames rendered by hand, PowerMonitor. */
@RunWith(RobolectricTestRunner::class)
class RenderingTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var view: AvatarView? = null
    private var firstRendered = false

    /** An AvatarView in an Activity, its surface available, showing the loaded "demo-avatar"; waits for the first frame. */
    private fun shownAvatar(): AvatarView {
        TestSdk.start()
        val avatar = runBlocking { AvatarManager.load("demo-avatar") }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val v = AvatarView(activity).also { view = it }
        activity.setContentView(v)
        v.onFirstRendering = { firstRendered = true }
        v.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        v.init(avatar, scope)
        assertTrue("onFirstRendering", TestSdk.waitFor { firstRendered })
        return v
    }

    private fun grows(): Boolean {
        val start = NativeStandIn.framesDrawn()
        // Returns true once at least three more frames are drawn within 5 s, which only a running
        // render loop is expected to manage.
        return TestSdk.waitFor(5_000) { NativeStandIn.framesDrawn() > start + 2 }
    }

    @After
    fun tearDown() {
        view?.dispose()
        scope.cancel()
    }

    @Test
    fun viewDrawsFramesAndPauseResumeStopsAndRestartsThem() {
        val v = shownAvatar()
        assertTrue("frames drawn", grows())
        v.pauseRendering()
        // The 100 ms sleep lets a frame already in progress finish before the paused count is
        // taken. The next 300 ms must then add no frames.
        Thread.sleep(100)
        val paused = NativeStandIn.framesDrawn()
        Thread.sleep(300)
        assertEquals("no frames while paused", paused, NativeStandIn.framesDrawn())
        v.resumeRendering()
        assertTrue("frames drawn after resume", grows())

        // Shown again after dispose on the same live surface, and disposed again: drawing stops.
        val avatar = v.controller!!.avatar
        v.dispose()
        v.init(avatar, scope)
        assertTrue("frames drawn after init again", grows())
        v.dispose()
        Thread.sleep(100)
        val disposed = NativeStandIn.framesDrawn()
        Thread.sleep(300)
        assertEquals("no frames after the second dispose", disposed, NativeStandIn.framesDrawn())
    }

    @Test
    fun handRenderedFramesAndTransitionsGiveTheFramesAskedFor() {
        val v = shownAvatar()
        val frame = AnimationFrame(exprParams = FloatArray(100) { 0.5f })
        v.renderFrame(frame)
        // The first renderFrame holds the render loop, and after the pause the count is steady.
        // The second call therefore adds exactly one frame, drawn before it returns.
        Thread.sleep(100)
        val held = NativeStandIn.framesDrawn()
        v.renderFrame(frame)
        assertEquals("one frame drawn by hand, render loop held", held + 1, NativeStandIn.framesDrawn())
        // A transition of n frames starts at the current frame and ends at the idle pose, which is
        // also what a one-frame transition returns. A transition of 0 frames gives an empty list.
        val toIdle = v.generateTransitionToIdle(5)
        assertEquals(5, toIdle.size)
        assertEquals(frame, toIdle.first())
        assertArrayEquals(v.generateTransitionToIdle(1).single().exprParams, toIdle.last().exprParams, 1e-6f)
        assertTrue(v.generateTransitionToIdle(0).isEmpty())

        val message = Message.newBuilder().setType(MessageType.MESSAGE_SERVER_RESPONSE_ANIMATION)
            .setServerResponseAnimation(
                ServerResponseAnimation.newBuilder().setReqId("render").setAvatarId("demo-avatar").setEnd(true)
                    .setAnimation(FlameAnimation.newBuilder().addKeyframes(Flame.newBuilder()
                        .addAllExpression(List(100) { 0.25f }).addAllJawPose(listOf(0.3f, 0f, 0f))
                        .addAllRotation(List(3) { 0f }).addAllTranslation(List(3) { 0f }).addAllNeckPose(List(3) { 0f })
                        .addAllEyePose(List(6) { 0f }).addAllEyeLid(List(2) { 0f })))
            ).build().toByteArray()
        // Three frames interpolate linearly from the current 0.5 to the message's 0.25, both ends
        // included: 0.5, 0.375, 0.25.
        val toFrame = v.generateTransitionToFrame(message, 3)
        assertEquals(listOf(0.5f, 0.375f, 0.25f), toFrame.map { it.exprParams[0] })
        v.renderFromProtobuf(message)
        // After renderFromProtobuf the current frame is the message's keyframe, seen here as the
        // first frame of a transition.
        val current = v.generateTransitionToIdle(2).first()
        assertEquals(0.25f, current.exprParams[0])
        assertEquals(0.3f, current.jawPose[0])
        try {
            v.renderFromProtobuf(byteArrayOf(1, 2, 3))
            throw AssertionError("expected InvalidAnimationData")
        } catch (e: AvatarKitException) {
            assertEquals(AvatarError.InvalidAnimationData, e.error)
        }
        // A null frame with startIdle restarts the idle loop that renderFrame held.
        v.renderFrame(null, startIdle = true)
        assertTrue("idle loop draws again", grows())
    }

    @Test
    fun boundingRectMovesWithAvatarTransform() {
        val v = shownAvatar()
        val base = v.getBoundingRect()!!
        v.avatarTransform = Transform(x = 0.1f, y = 0f, scale = 1f)
        val moved = v.getBoundingRect()!!
        assertEquals(base.width(), moved.width(), 1f)
        // NDC spans 2 units across the 720 px width, so x = 0.1 moves the centre by 0.1 × 360 = 36
        // px while the width stays the same.
        assertEquals(36f, moved.centerX() - base.centerX(), 1f) // 0.1 NDC of 720 px
        v.avatarTransform = Transform(x = 0f, y = 0f, scale = 0.5f)
        // Scale 0.5 halves the rect's height.
        assertEquals(base.height() / 2, v.getBoundingRect()!!.height(), 1f)
    }

    @Test
    fun powerSnapshotReportsBatteryManagerValues() {
        val app = TestSdk.app()
        // BatteryManager reports current in microamps, negative while discharging, so -500000 is
        // read as 500 mA.
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 3800).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))
        val monitor = PowerMonitor(app)
        monitor.sample()
        val s = monitor.snapshot()
        assertEquals(500f, s.currentMa)
        assertEquals(3800f, s.voltageMv)
        assertEquals(1900f, s.powerMw)
        assertEquals(31.2f, s.batteryTempC, 1e-4f)
    }
}
