/*
 * Fetches region and clock-sync data by POSTing a hand-built JSON object to a fixed bootstrap
 * endpoint on the shared OkHttp client, then decoding the reply into BootstrapResponse. Every
 * attempt, whether the call throws or returns, records one client-duration metric in milliseconds
 * under the same operation and host labels. The caller blocks until decoding finishes, and
 * failures surface as thrown exceptions rather than a null result.
 */
package ai.vallavex.avatarkit.network

import ai.vallavex.avatarkit.OtelMetrics
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Bootstrap HTTP client. POSTs app id / sdk_version / region preference / platform; receives
 * region info + optional time_sync.
 */
object BootstrapClient {

    const val BOOTSTRAP_URL: String = "https://api.vendor.example/bootstrap"
    /**
     * Operation and host are passed as metric labels rather than parsed from BOOTSTRAP_URL, so
     * they have to be kept in step with it by hand.
     */
    private const val BOOTSTRAP_OPERATION = "/bootstrap"
    private const val BOOTSTRAP_HOST = "api.vendor.example"

    @Serializable
    data class TimeSync(
        @SerialName("server_receive_ms") val serverReceiveMs: Double,
        @SerialName("server_send_ms") val serverSendMs: Double,
        val version: Int? = null,
    )

    @Serializable
    data class RegionInfo(
        val current: String,
        val candidates: List<String>? = null,
    )

    /**
     * Both fields default to null, so a reply that omits region or time_sync still decodes.
     */
    @Serializable
    data class BootstrapResponse(
        val region: RegionInfo? = null,
        @SerialName("time_sync") val timeSync: TimeSync? = null,
    )

    private val JSON_MEDIA = "application/json".toMediaType()

    /** Synchronous bootstrap; must be called from a worker thread. */
    fun fetch(
        appId: String,
        sdkVersion: String,
        region: String = "auto",
        platform: String = "android",
        onResponse: (() -> Unit)? = null,
    ): BootstrapResponse {
        val payload = buildString {
            append('{')
            append("\"app_id\":").append(quote(appId)).append(',')
            append("\"sdk_version\":").append(quote(sdkVersion)).append(',')
            append("\"region\":").append(quote(region)).append(',')
            append("\"platform\":").append(quote(platform))
            append('}')
        }
        val request = Request.Builder()
            .url(BOOTSTRAP_URL)
            .post(payload.toRequestBody(JSON_MEDIA))
            .header("Cache-Control", "no-store")
            .build()

        val startedAt = System.nanoTime()
        val response = try {
            HttpClientProvider.sharedClient.newCall(request).execute()
        } catch (t: Throwable) {
            // A transport failure has no status code, so null is recorded; elapsed time is
            // truncated to whole milliseconds, e.g. 1,999,999 ns becomes 1 ms.
            OtelMetrics.recordHttpClientDuration(
                BOOTSTRAP_OPERATION,
                "POST",
                (System.nanoTime() - startedAt) / 1_000_000L,
                null,
                BOOTSTRAP_HOST,
            )
            throw t
        }
        /**
         * use closes the response on every path, including the exceptions thrown below.
         */
        return response.use { resp ->
            OtelMetrics.recordHttpClientDuration(
                BOOTSTRAP_OPERATION,
                "POST",
                (System.nanoTime() - startedAt) / 1_000_000L,
                resp.code,
                BOOTSTRAP_HOST,
            )
            // The callback runs as soon as a response arrives and before the status check, so it
            // fires for error codes too.
            onResponse?.invoke()
            if (!resp.isSuccessful) {
                throw IllegalStateException("bootstrap HTTP ${resp.code}")
            }
            val body = resp.body?.string()
                ?: throw IllegalStateException("bootstrap empty body")
            HttpClientProvider.defaultJsonConfig.decodeFromString(
                BootstrapResponse.serializer(),
                body,
            )
        }
    }

    /**
     * Escapes only quote, backslash, newline, carriage return and tab, then wraps the result in
     * quotes; the input a"b yields "a\"b".
     */
    private fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }
}
