package ai.vallavex.avatarkit

import ai.vallavex.avatarkit.network.BootstrapClient
import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Monotonic clock with an epoch anchor, aligned to the server's clock by the bootstrap's
 * `time_sync` answer (NTP-style: offset = ((t1 - t0) + (t2 - t3)) / 2).
 * Becomes ready after the first calibration attempt, whether it succeeded or not.
 */
object ClockSync {
    private val anchorMono = monoNow()
    private val anchorEpoch = System.currentTimeMillis()

    @Volatile
    private var serverOffsetMs: Long? = null

    @Volatile
    private var ready = false
    private val readyCallbacks = mutableListOf<() -> Unit>()

    fun monoNow(): Long = System.nanoTime() / 1_000_000L

    /** Local epoch ms at the monotonic time [mono]. */
    fun localAt(mono: Long): Long = anchorEpoch + (mono - anchorMono)

    /** Server epoch ms at [mono], or null before a successful calibration. */
    fun serverAt(mono: Long): Long? = serverOffsetMs?.let { localAt(mono) + it }

    /** Epoch ms at [mono], server-aligned once calibrated. */
    fun resolveMono(mono: Long): Long = serverAt(mono) ?: localAt(mono)

    fun isReady(): Boolean = ready

    fun onReady(callback: () -> Unit) {
        val runNow = synchronized(readyCallbacks) {
            if (!ready) readyCallbacks.add(callback)
            ready
        }
        if (runNow) callback()
    }

    /** Calibrates from the bootstrap on a worker thread. */
    fun start(appId: String, version: String) {
        Thread({ calibrate(appId, version) }, "ClockSync").start()
    }

    private fun calibrate(appId: String, version: String) {
        try {
            val t0 = monoNow()
            var t3 = t0
            val response = BootstrapClient.fetch(appId, version, onResponse = { t3 = monoNow() })
            response.timeSync?.let { applyTimeSync(localAt(t0), it, localAt(t3)) }
        } catch (e: Exception) {
            SPLogger.w("ClockSync", "Calibration failed: ${e.message}")
        } finally {
            markReady()
        }
    }

    internal fun applyTimeSync(sendEpochMs: Long, sync: BootstrapClient.TimeSync, receiveEpochMs: Long) {
        serverOffsetMs = (((sync.serverReceiveMs - sendEpochMs) + (sync.serverSendMs - receiveEpochMs)) / 2).toLong()
    }

    private fun markReady() {
        val callbacks = synchronized(readyCallbacks) {
            ready = true
            readyCallbacks.toList().also { readyCallbacks.clear() }
        }
        callbacks.forEach { it() }
    }

    /** Re-calibrates each time the app comes back to the foreground. */
    fun installForegroundObserver(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0 && ready) start(AvatarSDK.appId, AvatarSDK.version)
            }
            override fun onActivityStopped(activity: Activity) { started-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
