/*
 * Downloads one (filename, url) pair into tempDir, then reports progress as (finished + 1) /
 * (resources + 1); for example, the first completion out of 3 resources reports (1+1)/4 = 0.5. A
 * failed download throws before any progress is reported.
 */
package ai.vallavex.avatarkit.assets

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun downloadResource(
    pair: Pair<String, String>,
    tempDir: File,
    outcomes: AssetOutcomeCollector,
    onProgress: (suspend (AvatarManager.LoadProgress) -> Unit)?,
    finished: AtomicInteger,
    resources: List<Pair<String, String>>,
) {
    val (filename, url) = pair
    val targetFile = File(tempDir, filename)
    AvatarManager.downloadFile(url, targetFile, outcomes)
    onProgress?.invoke(
        AvatarManager.LoadProgress.Downloading(
            (1f + finished.incrementAndGet()) / (1 + resources.size),
        ),
    )
}
