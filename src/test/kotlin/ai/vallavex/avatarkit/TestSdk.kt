package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.stubs.StandInServer
import android.app.Application
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment

/** Test helper: the stand-in server, a device id, a session token and one initialised SDK. */
object TestSdk {
    const val APP_ID = "test-app"

    fun app(): Application = RuntimeEnvironment.getApplication()

    /** Starts the stand-in server and the SDK once per sandbox; waits for the region and the engine. */
    fun start(configuration: Configuration = Configuration()): Application {
        StandInServer.start()
        val app = app()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        AvatarSDK.sessionToken = "test-session-token"
        if (!AvatarSDK.isContextInitialized) AvatarSDK.initialize(app, APP_ID, configuration)
        runBlocking { withTimeout(10_000) { RegionResolver.awaitReady() } }
        AvatarSDK.avatarCore
        return app
    }

    /** Polls [condition] until it holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
