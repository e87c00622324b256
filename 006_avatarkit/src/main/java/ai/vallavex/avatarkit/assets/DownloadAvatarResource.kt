/*
 * Downloads one (relative path, URL) pair into a temporary directory after confining the path to
 * it, then reports progress through a counter shared by all downloads.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.AvatarError
import ai.vallavex.avatarkit.AvatarKitException

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads a single avatar resource and reports progress.
 * Used in downloadAvatar.
 */
internal suspend fun downloadAvatarResource(
    resource: Pair<String, String>,
    tempDir: File,
    onProgress: (suspend (AvatarManager.LoadProgress) -> Unit)?,
    finished: AtomicInteger,
    resources: List<Pair<String, String>>
) {
    val (relativePath, url) = resource
    val tempFile = File(tempDir, relativePath)
    val basePath = tempDir.canonicalFile.path
    // Canonical paths resolve ".." segments, and the separator suffix stops a sibling such as
    // tempDir2 from passing.
    if (!tempFile.canonicalFile.path.startsWith(basePath + File.separator)) {
        throw AvatarKitException(AvatarError.FailedToDownloadAvatarAssets)
    }
    AvatarManager.downloadFile(url, tempFile)
    // With 4 resources, the first completion gives (1+1)/(4+1)=0.4, and the last gives 5/5=1.
    onProgress?.invoke(
        AvatarManager.LoadProgress.Downloading(
            (finished.incrementAndGet() + 1f) / (resources.size + 1)
        )
    )
}
