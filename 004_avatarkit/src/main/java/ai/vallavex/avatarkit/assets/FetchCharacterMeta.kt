/*
 * Fetches an avatar's metadata on the IO dispatcher, sending a fresh trace id in the x-sp-trace-id
 * header. The response is checked in stages: transport failure, non-success status, a JSON errors
 * array, then decoding through AvatarAssetMapper. Failures become AvatarKitException. The trace id
 * is returned with the metadata so later steps can be linked to this request.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.network.HttpClientProvider
import ai.vallavex.avatarkit.utils.uuid

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Fetches character metadata from the SDK API.
 *
 * @param id The avatar ID.
 * @return A pair of CharacterMeta and the trace_id used in the request.
 * @throws AvatarKitException If fetching fails.
 */
internal suspend fun fetchCharacterMeta(id: String): Pair<CharacterMeta, String> = withContext(Dispatchers.IO) {
    val urlString = "${AvatarSDK.apiBaseUrl}/v2/avatar/$id"
    val traceId = uuid()
    SPLogger.i("Manager", "Fetching metadata from: $urlString (trace_id=$traceId)")

    val request = Request.Builder()
        .url(urlString)
        .header("x-sp-trace-id", traceId)
        .build()

    val response = try {
        HttpClientProvider.sharedClient.newCall(request).execute()
    } catch (e: CancellationException) {
        SPLogger.i("Manager", "Fetch avatar $id metadata cancelled")
        SPLogger.track(LogLevel.ALL, "fetch_avatar_metadata_cancelled",
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw e
    } catch (e: Exception) {
        SPLogger.track(LogLevel.ERROR, "fetch_avatar_metadata_failed",
            "description" to e.toString(),
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata).apply { initCause(e) }
    }

    // The body is read in full and the response closed before the status check, so the HTTP error
    // description can include the body; a missing body becomes an empty string.
    val bodyString = response.body?.string().orEmpty()
    response.close()

    if (!response.isSuccessful) {
        val desc = "HTTP ${response.code}: $bodyString"
        SPLogger.track(LogLevel.ERROR, "fetch_avatar_metadata_failed",
            "description" to desc,
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata, desc)
    }

    // Check for server-side error response
    try {
        val json = JSONObject(bodyString)
        val errors = json.optJSONArray("errors")
        if (errors != null && errors.length() > 0) {
            val firstError = errors.getJSONObject(0)
            // The message falls back from detail to title to message to "Unknown server error",
            // and status defaults to 0, so {"errors":[{"title":"Not found"}]} yields "HTTP 0: Not
            // found".
            val detail = firstError.optString("detail", "")
                .ifEmpty { firstError.optString("title", "") }
                .ifEmpty { firstError.optString("message", "Unknown server error") }
            val status = firstError.optInt("status", 0)
            throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata, "HTTP $status: $detail")
        }
    } catch (e: AvatarKitException) {
        // This rethrow keeps the server error from being swallowed by the catch below, which
        // ignores non-JSON bodies and malformed entries so normal decoding proceeds.
        throw e
    } catch (_: Exception) {
        // Not a JSON error response, continue with normal parsing
    }

    val meta = try {
        AvatarAssetMapper.fromJson(bodyString, id)
    } catch (e: Exception) {
        SPLogger.e("Manager", "Failed to decode metadata for avatar $id: ${e.message}")
        SPLogger.track(LogLevel.ERROR, "fetch_avatar_metadata_failed",
            "description" to "Decode failed: ${e.message}",
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw AvatarKitException(AvatarError.InvalidAvatarMetadata).apply { initCause(e) }
    }
    Pair(meta, traceId)
}
