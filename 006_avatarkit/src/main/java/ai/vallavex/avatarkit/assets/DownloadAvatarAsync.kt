/*
 * Wraps downloadAvatarResource in an async child of the receiving scope so several resources can
 * download concurrently; awaiting the returned Deferred rethrows any exception the download
 * raised.
 */
package ai.vallavex.avatarkit.assets

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Downloads a single avatar resource asynchronously.
 * Used in downloadAvatar.
 */
private fun CoroutineScope.downloadAvatarAsync(
    resource: Pair<String, String>,
    tempDir: File,
    onProgress: (suspend (AvatarManager.LoadProgress) -> Unit)?,
    finished: AtomicInteger,
    resources: List<Pair<String, String>>
): Deferred<Unit> {
    return async {
        downloadAvatarResource(resource, tempDir, onProgress, finished, resources)
    }
}
