/*
 * Sends one error log record straight to the OTLP/HTTP-JSON logs endpoint, outside the session
 * OTel pipeline. emitInitError collects attributes in two groups: resource attributes for the SDK
 * and app, and record attributes for the event, app package and device. It nests them into a
 * single resourceLogs → scopeLogs → logRecords JSON body and posts it synchronously. The strKv,
 * longKv and boolKv helpers build every attribute in OTLP's key/value shape. All failures are
 * swallowed, so a call never throws.
 */
package ai.vallavex.avatarkit

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

// Posts a single OTLP/HTTP-JSON log record straight to the logs endpoint,
// without going through the session OTel pipeline.

object OtelDirectLog {

    private const val ENDPOINT = "https://t.avatar-telemetry.example/v1/logs"
    private const val STREAM_NAME = "avatarkit"
    private const val LOGGER_NAME = "vallavex-avatarkit"
    private const val SEVERITY_ERROR = 17 // OTel ERROR = 17 (FATAL=21)

    /**
     * Sends an OTLP/HTTP-JSON error record with resource, app and device
     * attributes. Runs synchronously and never throws; any failure is ignored.
     */
    fun emitInitError(
        context: Context,
        event: String,
        errorType: String,
        message: String,
        appId: String,
        region: String,
        dsm: String,
    ) {
        try {
            // Falls back to a fixed version string when AvatarSDK.injectedSdkVersion is null.
            val sdkVersion = AvatarSDK.injectedSdkVersion ?: "1.3.6-beta.2"
            // The time has only millisecond precision, scaled to nanoseconds; for example, 1_234
            // ms becomes 1_234_000_000 ns.
            val nowNs = System.currentTimeMillis() * 1_000_000L

            // These go under "resource", so they describe the sender of the record rather than
            // this one event.
            val resAttrs = JSONArray()
                .put(strKv("service.name", STREAM_NAME))
                .put(strKv("sdk.version", sdkVersion))
                .put(strKv("sdk.platform", "android"))
                .put(strKv("sdk.package", AvatarSDK.sdkPackage))
                .put(strKv("app_id", appId))
                .put(strKv("region", region))
                .put(strKv("dsm", dsm))

            val lrAttrs = JSONArray()
                .put(strKv("event.name", event))
                .put(strKv("error.type", errorType))
                .put(strKv("error.message", message))
                .put(strKv("client_id", ClientId.get()))
            // If anything throws here, the attributes added before the failure are kept and the
            // rest are skipped; the record is still sent.
            try {
                val pm = context.packageManager
                val pkg = context.packageName
                // The application package name serves as the app namespace.
                lrAttrs.put(strKv("app_namespace", pkg))
                // A failure looking up package info skips only the version, build and name fields;
                // the device fields below are still added.
                try {
                    val info = pm.getPackageInfo(pkg, 0)
                    info.versionName?.let { lrAttrs.put(strKv("app_version", it)) }
                    // On API 28 (P) and later, longVersionCode is used; earlier versions widen the
                    // deprecated int versionCode, so both paths give a Long.
                    val build = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                    lrAttrs.put(longKv("app_build", build))
                    info.applicationInfo?.let { lrAttrs.put(strKv("app_name", pm.getApplicationLabel(it).toString())) }
                } catch (_: Throwable) {}
                lrAttrs.put(strKv("device_manufacturer", android.os.Build.MANUFACTURER))
                lrAttrs.put(strKv("device_model", android.os.Build.MODEL))
                lrAttrs.put(strKv("device_type", "Mobile"))
                lrAttrs.put(strKv("os_name", "Android"))
                lrAttrs.put(strKv("os_version", android.os.Build.VERSION.RELEASE))
                val dm = context.resources.displayMetrics
                lrAttrs.put(longKv("screen_width", dm.widthPixels.toLong()))
                lrAttrs.put(longKv("screen_height", dm.heightPixels.toLong()))
                lrAttrs.put(strKv("locale", Locale.getDefault().toLanguageTag()))
                lrAttrs.put(strKv("timezone", java.util.TimeZone.getDefault().id))
                lrAttrs.put(boolKv("is_emulator", isProbablyEmulator()))
            } catch (_: Throwable) {}

            // The body holds exactly one resource, one scope and one log record.
            val body = JSONObject().put(
                "resourceLogs", JSONArray().put(
                    JSONObject()
                        .put("resource", JSONObject().put("attributes", resAttrs))
                        .put(
                            "scopeLogs", JSONArray().put(
                                JSONObject()
                                    .put("scope", JSONObject().put("name", LOGGER_NAME))
                                    .put(
                                        "logRecords", JSONArray().put(
                                            JSONObject()
                                                .put("timeUnixNano", nowNs.toString())
                                                .put("severityNumber", SEVERITY_ERROR)
                                                .put("severityText", "ERROR")
                                                .put("body", JSONObject().put("stringValue", event))
                                                .put("attributes", lrAttrs)
                                        ),
                                    ),
                            ),
                        ),
                ),
            )

            // A new client is built for each call. callTimeout caps the whole call at 3 seconds,
            // and execute blocks the calling thread until then.
            val client = OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build()
            val req = Request.Builder()
                .url(ENDPOINT)
                .header("stream-name", STREAM_NAME)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The response is closed without reading its status, so HTTP error replies are ignored
            // just like network failures.
            client.newCall(req).execute().close()
        } catch (_: Throwable) {
            // telemetry failures are ignored
        }
    }

    // Cheap heuristic based on the build fingerprint and model.
    private fun isProbablyEmulator(): Boolean {
        // This is a string-match guess: unusual real devices or emulators can be misclassified,
        // and the result is only reported as is_emulator.
        val fp = android.os.Build.FINGERPRINT
        return fp.startsWith("generic") ||
            fp.contains("emulator") ||
            android.os.Build.MODEL.contains("Emulator") ||
            android.os.Build.MODEL.contains("Android SDK")
    }

    private fun strKv(k: String, v: String): JSONObject =
        JSONObject().put("key", k).put("value", JSONObject().put("stringValue", v))

    /**
     * OTLP JSON encodes 64-bit integers as strings; for example, longKv("app_build", 42) gives
     * {"key":"app_build","value":{"intValue":"42"}}.
     */
    private fun longKv(k: String, v: Long): JSONObject =
        JSONObject().put("key", k).put("value", JSONObject().put("intValue", v.toString()))

    private fun boolKv(k: String, v: Boolean): JSONObject =
        JSONObject().put("key", k).put("value", JSONObject().put("boolValue", v))
}
