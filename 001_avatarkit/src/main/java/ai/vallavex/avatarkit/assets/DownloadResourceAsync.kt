package ai.vallavex.avatarkit.assets

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Start the download of one resource in this scope and return its [Deferred].
 */
internal fun CoroutineScope.downloadResourceAsync(
    pair: Pair<String, String>,
    tempDir: File,
    outcomes: AssetOutcomeCollector,
    onProgress: (suspend (AvatarManager.LoadProgress) -> Unit)?,
    finished: AtomicInteger,
    resources: List<Pair<String, String>>,
): Deferred<Unit> = async {
    // Downloads in one scope run concurrently, so the shared counter is atomic, and progress
    // follows completion order rather than list order.
    downloadResource(pair, tempDir, outcomes, onProgress, finished, resources)
}
