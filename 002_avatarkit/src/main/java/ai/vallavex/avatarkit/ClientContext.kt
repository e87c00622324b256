/*
 * Gathers app, device, OS, screen, locale, timezone and emulator attributes into an
 * insertion-ordered map of typed log values, and caches it in a volatile field. The first collect
 * call builds the map and every later call returns the cached one. current returns an empty map
 * until collect has run once. A failure while reading package info skips only the app keys. Any
 * other failure ends collection at that point, keeping the keys already added.
 */
package ai.vallavex.avatarkit

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone

internal object ClientContext {
    @Volatile
    private var cached: Map<String, OtelLogger.LogValue>? = null

    fun collect(context: Context): Map<String, OtelLogger.LogValue> {
        // There is no lock here, so two threads making the first call at the same time may both
        // build a map, and the last write wins.
        cached?.let { return it }
        val ctx: MutableMap<String, OtelLogger.LogValue> = LinkedHashMap()
        try {
            val pm = context.packageManager
            val pkg = context.packageName
            ctx["app_namespace"] = OtelLogger.LogValue.Str(pkg)
            try {
                val pi = pm.getPackageInfo(pkg, 0)
                pi.versionName?.let { ctx["app_version"] = OtelLogger.LogValue.Str(it) }
                // longVersionCode exists only from API 28 (P), so older devices widen the int
                // versionCode.
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
                ctx["app_build"] = OtelLogger.LogValue.Lng(code)
                pi.applicationInfo?.let { info ->
                    ctx["app_name"] = OtelLogger.LogValue.Str(pm.getApplicationLabel(info).toString())
                }
            } catch (_: Throwable) {
                // ignore package info errors
            }

            ctx["device_manufacturer"] = OtelLogger.LogValue.Str(Build.MANUFACTURER)
            ctx["device_model"] = OtelLogger.LogValue.Str(Build.MODEL)
            // Always "Mobile" for Android
            ctx["device_type"] = OtelLogger.LogValue.Str("Mobile")
            ctx["os_name"] = OtelLogger.LogValue.Str("Android")
            ctx["os_version"] = OtelLogger.LogValue.Str(Build.VERSION.RELEASE)

            val dm = context.resources.displayMetrics
            ctx["screen_width"] = OtelLogger.LogValue.Lng(dm.widthPixels.toLong())
            ctx["screen_height"] = OtelLogger.LogValue.Lng(dm.heightPixels.toLong())

            ctx["locale"] = OtelLogger.LogValue.Str(Locale.getDefault().toLanguageTag())
            ctx["timezone"] = OtelLogger.LogValue.Str(TimeZone.getDefault().id)

            ctx["is_emulator"] = OtelLogger.LogValue.Bool(isProbablyEmulator())
        } catch (_: Throwable) {
            // swallow
        }
        // A partial map is cached too, so a failed collection is never retried.
        cached = ctx
        return ctx
    }

    val current: Map<String, OtelLogger.LogValue> get() = cached ?: emptyMap()

    /**
     * This is a heuristic based on the fingerprint and model strings. A real device whose values
     * match these substrings also reports true.
     */
    private fun isProbablyEmulator(): Boolean {
        return (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK"))
    }
}
