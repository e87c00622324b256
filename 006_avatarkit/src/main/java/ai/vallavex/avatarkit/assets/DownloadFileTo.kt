/*
 * Fetches a URL with the shared OkHttp client and streams the body into a file, throwing
 * AvatarKitException on a non-success status or a missing body.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException
import ai.vallavex.avatarkit.SPLogger
import ai.vallavex.avatarkit.network.HttpClientProvider

import java.io.File

import okhttp3.Request

private suspend fun downloadFileTo(url: String, targetFile: File) {
    SPLogger.d("Manager", "Downloading: $url -> ${targetFile.name}")

    val request = Request.Builder().url(url).build()

    // execute() blocks the calling thread.
    val response = HttpClientProvider.sharedClient.newCall(request).execute()
    if (!response.isSuccessful) {
        response.close()
        throw AvatarKitException(AvatarError.FailedToDownloadAvatarAssets)
    }

    // Creates missing parent directories so nested relative paths can be written.
    targetFile.parentFile?.mkdirs()
    // use closes both streams even if copying throws partway.
    response.body?.byteStream()?.use { input ->
        targetFile.outputStream().use { output ->
            input.copyTo(output)
        }
    } ?: throw AvatarKitException(AvatarError.FailedToDownloadAvatarAssets)

    SPLogger.d("Manager", "Downloaded: ${targetFile.name} (${targetFile.length()} bytes)")
}
