/*
 * Fetches one character's metadata by id from the SDK's configured server and returns it together
 * with the trace id sent on the request. The call runs in order: send the request, read and close
 * the body, reject non-2xx statuses, reject a 2xx body that carries a non-empty "errors" array,
 * then decode into CharacterMeta. Each failure is tracked and rethrown as AvatarKitException with
 * FailedToFetchAvatarMetadata. Cancellation is the exception: it is rethrown unchanged.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.AvatarSDK
import ai.vallavex.avatarkit.LogLevel
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.network.HttpClientProvider
import ai.vallavex.avatarkit.utils.uuid
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun fetchCharacterMeta(id: String): Pair<CharacterMeta, String> {
    val host = AvatarSDK.serverUrl
    val url = "https://$host/v2/character/$id"
    // A fresh id per call, sent as a header and in every tracked event, so client logs can be
    // matched to server logs.
    val traceId = uuid()
    SPLogger.i("Manager", "Fetching metadata from: $url (trace_id=$traceId)")

    val request = Request.Builder()
        .url(url)
        .header("x-sp-trace-id", traceId)
        .build()

    val response: Response = try {
        // execute() blocks the calling thread; nothing here switches dispatcher.
        HttpClientProvider.sharedClient.newCall(request).execute()
    } catch (e: CancellationException) {
        SPLogger.i("Manager", "Fetch avatar $id metadata cancelled")
        SPLogger.track(LogLevel.ALL, "fetch_avatar_metadata_cancelled", "avatar_id" to id, "trace_id" to traceId)
        throw e
    } catch (e: Exception) {
        SPLogger.track(
            LogLevel.ERROR, "fetch_avatar_metadata_failed",
            "description" to e.toString(), "avatar_id" to id, "trace_id" to traceId
        )
        throw AvatarKitException(
            AvatarError.FailedToFetchAvatarMetadata,
            e.message ?: e.toString()
        )
    }

    // The body is read fully before closing. A null body becomes "", which later fails decoding.
    val bodyStr = response.body?.string().orEmpty()
    response.close()

    if (!response.isSuccessful) {
        SPLogger.track(
            LogLevel.ERROR, "fetch_avatar_metadata_failed",
            "description" to "HTTP ${response.code}: $bodyStr",
            "avatar_id" to id, "trace_id" to traceId
        )
        throw AvatarKitException(
            AvatarError.FailedToFetchAvatarMetadata,
            "HTTP ${response.code}: $bodyStr"
        )
    }

    // Check for an error payload in a successful response
    try {
        val errJson = JSONObject(bodyStr)
        errJson.optJSONArray("errors")?.let { arr ->
            if (arr.length() > 0) {
                val errObj = arr.getJSONObject(0)
                // Falls back from detail to title to message. {"errors":[{"title":"Not
                // found","status":404}]} yields "HTTP 404: Not found"; a missing status gives 0.
                val detail = errObj.optString("detail", "").ifEmpty { errObj.optString("title", "") }
                    .ifEmpty { errObj.optString("message", "Unknown server error") }
                val status = errObj.optInt("status", 0)
                throw AvatarKitException(
                    AvatarError.FailedToFetchAvatarMetadata,
                    "HTTP $status: $detail"
                )
            }
        }
    } catch (e: AvatarKitException) {
        // Keeps the catch-all below from swallowing the server error.
        throw e
    } catch (_: Exception) {
        // Not a JSON error payload, try to decode as CharacterMeta
    }

    return try {
        val meta = HttpClientProvider.defaultJsonConfig.decodeFromString(
            CharacterMeta.serializer(), bodyStr
        )
        // The trace id is returned so the caller can reuse it.
        Pair(meta, traceId)
    } catch (e: Exception) {
        SPLogger.e("Manager", "Failed to decode metadata for avatar $id: ${e.message}")
        SPLogger.track(
            LogLevel.ERROR, "fetch_avatar_metadata_failed",
            "description" to "Decode failed: ${e.message}",
            "avatar_id" to id, "trace_id" to traceId
        )
        throw AvatarKitException(
            AvatarError.FailedToFetchAvatarMetadata,
            "Decode failed: ${e.message}"
        )
    }
}
