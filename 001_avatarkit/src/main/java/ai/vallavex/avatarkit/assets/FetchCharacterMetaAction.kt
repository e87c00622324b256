/*
 * Fetches one avatar's metadata with a fresh trace id header and returns the decoded CharacterMeta
 * paired with that trace id. The call's duration goes to OtelMetrics under a templated route, with
 * a null status when no response arrived. Cancellation is rethrown untouched. Transport failures,
 * non-2xx replies and a non-empty errors array become FailedToFetchAvatarMetadata, and decode
 * failures become InvalidAvatarMetadata.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.OtelMetrics
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.network.HttpClientProvider
import ai.vallavex.avatarkit.utils.uuid

import java.util.concurrent.CancellationException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

internal fun fetchCharacterMetaBody(id: String): Pair<CharacterMeta, String> {
    val url = "${AvatarSDK.apiBaseUrl}/v2/avatar/$id"
    val traceId = uuid()
    SPLogger.i("Manager", "Fetching metadata from: $url (trace_id=$traceId)")

    val request = Request.Builder()
        .url(url)
        .header("x-sp-trace-id", traceId)
        .build()

    val metaHost = url.toHttpUrlOrNull()?.host
    val metaStartNanos = System.nanoTime()
    val response: Response
    try {
        response = HttpClientProvider.sharedClient.newCall(request).execute()
    } catch (e: CancellationException) {
        SPLogger.i("Manager", "Fetch avatar $id metadata cancelled")
        SPLogger.track(LogLevel.ALL, "fetch_avatar_metadata_cancelled", "avatar_id" to id, "trace_id" to traceId)
        throw e
    } catch (e: Exception) {
        // Integer division truncates to milliseconds, so 2_499_999 ns is recorded as 2 ms.
        val metaDurationMs = (System.nanoTime() - metaStartNanos) / 1_000_000
        OtelMetrics.recordHttpClientDuration("/v2/avatar/{id}", "GET", metaDurationMs, null, metaHost)
        SPLogger.track(LogLevel.ERROR, "fetch_avatar_metadata_failed", "description" to e.toString(), "avatar_id" to id, "trace_id" to traceId)
        throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata).also { it.initCause(e) }
    }
    val metaDurationMs = (System.nanoTime() - metaStartNanos) / 1_000_000
    OtelMetrics.recordHttpClientDuration("/v2/avatar/{id}", "GET", metaDurationMs, response.code, metaHost)

    // The body is read in full before closing so that it can appear in error messages; a missing
    // body becomes an empty string.
    val bodyString = response.body?.string() ?: ""
    response.close()

    // isSuccessful looks only at the status code, so it still works after close.
    if (!response.isSuccessful) {
        SPLogger.track(LogLevel.ERROR, "fetch_avatar_metadata_failed", "description" to "HTTP ${response.code}: $bodyString", "avatar_id" to id, "trace_id" to traceId)
        throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata, "HTTP ${response.code}: $bodyString")
    }

    // Check for server-side error in the response body
    try {
        val json = JSONObject(bodyString)
        val errors = json.optJSONArray("errors")
        if (errors != null && errors.length() > 0) {
            val firstError = errors.getJSONObject(0)
            // The message falls back from detail to title to message, then to fixed text.
            val detail = firstError.optString("detail", "").ifEmpty { firstError.optString("title", "") }.ifEmpty { firstError.optString("message", "Unknown server error") }
            val status = firstError.optInt("status", 0)
            throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata, "HTTP $status: $detail")
        }
    } catch (e: AvatarKitException) {
        throw e
    } catch (_: Exception) {
        // Error check failed; continue to decode
    }

    try {
        val root = AvatarAssetMapper.fromJson(bodyString, id)
        return Pair(root, traceId)
    } catch (e: Exception) {
        SPLogger.e("Manager", "Failed to decode metadata for avatar $id: ${e.message}")
        SPLogger.track(LogLevel.ERROR, "fetch_avatar_metadata_failed", "description" to "Decode failed: ${e.message}", "avatar_id" to id, "trace_id" to traceId)
        throw AvatarKitException(AvatarError.InvalidAvatarMetadata).also { it.initCause(e) }
    }
}
