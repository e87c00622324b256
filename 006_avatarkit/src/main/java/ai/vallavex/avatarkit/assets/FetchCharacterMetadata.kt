/*
 * Fetches avatar metadata from the SDK's API by id, tagging the request and every logged event
 * with a fresh trace id. Transport failures, non-success statuses, error arrays in a successful
 * body and decode failures each become AvatarKitException, while cancellation is rethrown
 * unchanged. On success it returns the decoded CharacterMeta paired with that trace id.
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

import okhttp3.Request

import org.json.JSONObject

private suspend fun fetchCharacterMetadata(id: String): Pair<CharacterMeta, String> {
    val baseUrl = AvatarSDK.apiBaseUrl
    val url = "$baseUrl/v2/avatar/$id"

    val traceId = uuid()
    SPLogger.i("Manager", "Fetching metadata from: $url (trace_id=$traceId)")

    // The same trace id goes into this header and into each tracked event, linking the request to
    // its log entries.
    val request = Request.Builder().url(url).header("x-sp-trace-id", traceId).build()

    val response = try {
        HttpClientProvider.sharedClient.newCall(request).execute()
    } catch (e: CancellationException) {
        SPLogger.i("Manager", "Fetch avatar $id metadata cancelled")
        SPLogger.track(
            LogLevel.ALL,
            "fetch_avatar_metadata_cancelled",
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw e
    } catch (e: Exception) {
        SPLogger.track(
            LogLevel.ERROR,
            "fetch_avatar_metadata_failed",
            "description" to e.toString(),
            "avatar_id" to id,
            "trace_id" to traceId
        )
        // initCause keeps the underlying network exception attached for diagnostics.
        throw AvatarKitException(AvatarError.FailedToFetchAvatarMetadata).apply { initCause(e) }
    }

    // The body is read before closing because the status check below puts it in the error message;
    // a null body becomes an empty string.
    val body = response.body?.string() ?: ""
    response.close()

    if (!response.isSuccessful) {
        SPLogger.track(
            LogLevel.ERROR,
            "fetch_avatar_metadata_failed",
            "description" to "HTTP ${response.code}: $body",
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw AvatarKitException(
            AvatarError.FailedToFetchAvatarMetadata,
            "HTTP ${response.code}: $body"
        )
    }

    // A successful status can still carry an errors array. The first entry's detail, else title,
    // else message supplies the text, so {"errors":[{"title":"Not found","status":404}]} yields
    // "HTTP 404: Not found".
    try {
        val json = JSONObject(body)
        val errors = json.optJSONArray("errors")
        if (errors != null && errors.length() > 0) {
            val firstError = errors.getJSONObject(0)
            val detail =
                firstError.optString("detail", "").ifEmpty { firstError.optString("title", "") }
                    .ifEmpty { firstError.optString("message", "Unknown server error") }
            val code = firstError.optInt("status", 0)
            throw AvatarKitException(
                AvatarError.FailedToFetchAvatarMetadata,
                "HTTP $code: $detail"
            )
        }
    } catch (e: AvatarKitException) {
        // Rethrows the structured error so the generic catch below does not swallow it as a parse
        // failure.
        throw e
    } catch (_: Exception) {
        // Not a structured error response, proceed with normal decoding
    }

    // Any body that is not JSON skipped the error check above and fails here, becoming
    // InvalidAvatarMetadata.
    return try {
        Pair(AvatarAssetMapper.fromJson(body, id), traceId)
    } catch (e: Exception) {
        SPLogger.e("Manager", "Failed to decode metadata for avatar $id: ${e.message}")
        SPLogger.track(
            LogLevel.ERROR,
            "fetch_avatar_metadata_failed",
            "description" to "Decode failed: ${e.message}",
            "avatar_id" to id,
            "trace_id" to traceId
        )
        throw AvatarKitException(AvatarError.InvalidAvatarMetadata).apply { initCause(e) }
    }
}
