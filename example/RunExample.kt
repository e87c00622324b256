package ai.vallavex.avatarkit.example

import ai.vallavex.avatarkit.stubs.StandInServer
import android.graphics.SurfaceTexture
import java.time.Duration
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [ExampleActivity] under Robolectric, the SDK's host here, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // What the platform does once the view's window has a surface.
        val view = activity.avatarView
        // single() fails the run unless the view holds exactly one TextureView child.
        val textureView = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<TextureView>().single()
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        val deadline = System.currentTimeMillis() + 120_000
        // Each pass runs the main-looper tasks due in the next 10 ms of fake clock. It then sleeps
        // 10 ms of real time so background threads can make progress.
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        check(activity.finished) { "the example did not finish" }
        activity.failure?.let { throw it }
    }
}
