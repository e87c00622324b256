/*
 * Streams one URL into a local file with the shared OkHttp client. Before checking success, it
 * reports the URL, host and status code to the optional outcome collector, with a null status when
 * no response arrived. Transport exceptions are rethrown unchanged. A non-2xx status or a missing
 * body raises FailedToDownloadAvatarAssets.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.network.HttpClientProvider

import java.io.File

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal fun downloadFileBody(
    url: String,
    targetFile: File,
    outcomes: AssetOutcomeCollector?,
) {
    SPLogger.d("Manager", "Downloading: $url -> ${targetFile.name}")

    val request = Request.Builder().url(url).build()
    val assetHost = url.toHttpUrlOrNull()?.host
    val response = try {
        HttpClientProvider.sharedClient.newCall(request).execute()
    } catch (e: Exception) {
        // No response arrived: record the outcome without a status code
        outcomes?.record(url, assetHost, statusCode = null)
        throw e
    }

    // A response arrived: record its status code
    outcomes?.record(url, assetHost, statusCode = response.code)

    if (!response.isSuccessful) {
        // The body is never read on this path, so the response is closed here to release its
        // connection.
        response.close()
        throw AvatarKitException(AvatarError.FailedToDownloadAvatarAssets)
    }

    // Ensure parent directory exists
    targetFile.parentFile?.mkdirs()

    // The use blocks close both streams, and closing the input also releases the response. With a
    // null body no file is written before the throw.
    response.body?.byteStream()?.use { input ->
        targetFile.outputStream().use { output ->
            input.copyTo(output)
        }
    } ?: throw AvatarKitException(AvatarError.FailedToDownloadAvatarAssets)

    SPLogger.d("Manager", "Downloaded: ${targetFile.name} (${targetFile.length()} bytes)")
}
