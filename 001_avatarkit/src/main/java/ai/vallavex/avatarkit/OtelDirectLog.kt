/*
 * Builds one OpenTelemetry-style error log record and posts it as JSON to a fixed log endpoint
 * with HTTP Basic authentication. emitInitError gathers resource attributes about the emitting SDK
 * and app, then record attributes about the event, package, device and locale. The strKv, longKv
 * and boolKv helpers wrap each value as a key plus typed value. The attributes are nested into a
 * resourceLogs payload and sent once; all work and every failure stay inside the call. There is no
 * shared mutable state, and each call blocks its thread until the request finishes or the 3-second
 * call timeout ends it.
 */
package ai.vallavex.avatarkit

import android.content.Context
import android.os.Build
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants and pure helpers, so calls from several threads do not share any state.
 */
object OtelDirectLog {
    private const val ENDPOINT = "https://logs.example/api/default/v1/logs"
    /**
     * Used both as the service.name resource attribute and as the stream-name request header.
     */
    private const val STREAM_NAME = "avatarkit"
    /**
     * Joined with PASSWORD as "user:password" to form the Basic authorization token.
     */
    private const val USERNAME = "logger@example.com"
    private const val PASSWORD = "YOUR_PASSWORD"
    private const val LOGGER_NAME = "vallavex-avatarkit"
    /**
     * Sent alongside severityText "ERROR"; in the OpenTelemetry log data model, severity numbers
     * 17 to 20 are the ERROR range.
     */
    private const val SEVERITY_ERROR = 17

    /**
     * Single-shot, best-effort emit of an OTel error log record
     * straight from the SDK process to the log endpoint.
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
            // Fall back to a fixed version string when no SDK version was injected.
            val sdkVersion = AvatarSDK.injectedSdkVersion
                ?: "1.3.3"
            // Millisecond precision scaled to nanoseconds, so the last six digits are always zero,
            // e.g. 1_700_000_000_123 ms becomes 1_700_000_000_123_000_000 ns, which still fits in
            // a Long.
            val nowNanos = System.currentTimeMillis() * 1_000_000L

            // Resource attributes describe the emitter; appId, region and dsm are passed through
            // exactly as the caller gave them.
            val resourceAttrs = JSONArray().apply {
                put(strKv("service.name", STREAM_NAME))
                put(strKv("sdk.version", sdkVersion))
                put(strKv("sdk.platform", "android"))
                put(strKv("sdk.package", AvatarSDK.sdkPackage))
                put(strKv("app_id", appId))
                put(strKv("region", region))
                put(strKv("dsm", dsm))
            }

            // Build the per-record attribute set. Best-effort fill:
            // the Android API calls are wrapped in runCatching so a
            // failure there can't abort the emit. Required fields
            // (event + error.type + error.message + client_id) are
            // added first so they always ship even if the
            // device-attribute block below short-circuits.
            val logAttrs = JSONArray().apply {
                put(strKv("event.name", event))
                put(strKv("error.type", errorType))
                put(strKv("error.message", message))
                // This call sits outside any runCatching, so if it throws, the outer catch ends
                // the emit and nothing is sent.
                put(strKv("client_id", ClientId.get()))

                // A failure here stops at the failing step but keeps earlier puts; for example, if
                // reading displayMetrics throws, os_version is kept while screen, locale, timezone
                // and is_emulator are omitted.
                runCatching {
                    val pm = context.packageManager
                    val pkg = context.packageName

                    put(strKv("app_namespace", pkg))

                    // Isolates the package lookup, so a failing getPackageInfo drops only the app
                    // version, build and name fields while device fields are still added.
                    runCatching {
                        val pi = pm.getPackageInfo(pkg, 0)
                        pi.versionName?.let { put(strKv("app_version", it)) }
                        // From API 28 the long version code is used; older devices widen the int
                        // versionCode.
                        val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            pi.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            pi.versionCode.toLong()
                        }
                        put(longKv("app_build", build))
                        // The app_name label is skipped when applicationInfo is null.
                        pi.applicationInfo?.let {
                            put(strKv("app_name", pm.getApplicationLabel(it).toString()))
                        }
                    }

                    put(strKv("device_manufacturer", Build.MANUFACTURER))
                    put(strKv("device_model", Build.MODEL))
                    // A fixed value; no device-class detection takes place.
                    put(strKv("device_type", "Mobile"))

                    put(strKv("os_name", "Android"))
                    put(strKv("os_version", Build.VERSION.RELEASE))

                    val dm = context.resources.displayMetrics
                    put(longKv("screen_width", dm.widthPixels.toLong()))
                    put(longKv("screen_height", dm.heightPixels.toLong()))

                    put(strKv("locale", Locale.getDefault().toLanguageTag()))
                    put(strKv("timezone", TimeZone.getDefault().id))
                    put(boolKv("is_emulator", isProbablyEmulator()))
                }
            }

            // One resource, one scope and one log record; the body repeats the event name as its
            // string value.
            val payload = JSONObject().put(
                "resourceLogs",
                JSONArray().put(
                    JSONObject()
                        .put("resource", JSONObject().put("attributes", resourceAttrs))
                        .put(
                            "scopeLogs",
                            JSONArray().put(
                                JSONObject()
                                    .put("scope", JSONObject().put("name", LOGGER_NAME))
                                    .put(
                                        "logRecords",
                                        JSONArray().put(
                                            JSONObject()
                                                .put("timeUnixNano", nowNanos.toString())
                                                .put("severityNumber", SEVERITY_ERROR)
                                                .put("severityText", "ERROR")
                                                .put("body", JSONObject().put("stringValue", event))
                                                .put("attributes", logAttrs),
                                        ),
                                    ),
                            ),
                        ),
                ),
            )

            val authToken = Base64.getEncoder().encodeToString(
                "$USERNAME:$PASSWORD".toByteArray(Charsets.UTF_8),
            )
            // A new client is built per call, and callTimeout bounds the whole call from connect
            // to read. use only closes the response; the status code is not checked, so HTTP error
            // replies pass silently.
            OkHttpClient.Builder()
                .callTimeout(3, TimeUnit.SECONDS)
                .build()
                .newCall(
                    Request.Builder()
                        .url(ENDPOINT)
                        .header("Authorization", "Basic $authToken")
                        .header("stream-name", STREAM_NAME)
                        .post(payload.toString().toRequestBody("application/json".toMediaType()))
                        .build(),
                )
                .execute()
                .use { }
        } catch (e: Throwable) {
            // best effort — never crash or disturb the caller
        }
    }

    /**
     * Lightweight emulator heuristic based on well-known emulator
     * fingerprints and model names.
     */
    private fun isProbablyEmulator(): Boolean {
        // Case-sensitive substring checks; any single match returns true, e.g. a fingerprint
        // starting with "generic".
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK")
    }

    /**
     * Produces {"key": key, "value": {"stringValue": value}}.
     */
    private fun strKv(key: String, value: String): JSONObject =
        JSONObject()
            .put("key", key)
            .put("value", JSONObject().put("stringValue", value))

    /** OTel typed `anyValue.intValue`, with the number encoded as a string. */
    private fun longKv(key: String, value: Long): JSONObject =
        JSONObject()
            .put("key", key)
            .put("value", JSONObject().put("intValue", value.toString()))

    /**
     * Unlike longKv, the boolean is written as a native JSON boolean rather than a string.
     */
    private fun boolKv(key: String, value: Boolean): JSONObject =
        JSONObject()
            .put("key", key)
            .put("value", JSONObject().put("boolValue", value))
}
