/*
 * Makes concurrent loads of the same avatar id share one load: under
 * `AvatarManager.downloadTaskMutex` it reuses the cached `Deferred` or starts `doLoad` and caches
 * it, then awaits outside the lock.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.Avatar
import ai.vallavex.avatarkit.OtelTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.loadShared(
    id: String,
    suspendCallback: suspend (AvatarManager.LoadProgress) -> Unit,
    remoteMeta: CharacterMeta,
    useCompressedModel: Boolean,
    metaTraceId: String,
    loadStart: Long,
    metaEnd: Long,
    loadTrace: OtelTrace.PlaybackTrace,
) : Avatar {
    // Concurrent loads of the same id share one download task
    val deferredAvatar: Deferred<Avatar> = AvatarManager.downloadTaskMutex.withLock {
        // `NonCancellable` detaches the shared load from this scope, so one caller's cancellation
        // doesn't abort it for the others; progress reaches only the starting caller's callback.
        AvatarManager.downloadTaskCache[id] ?: async(NonCancellable) {
            AvatarManager.doLoad(
                id,
                suspendCallback,
                remoteMeta,
                useCompressedModel,
                metaTraceId,
                loadStart,
                metaEnd,
                loadTrace,
            )
        }.let { new -> AvatarManager.downloadTaskCache.putIfAbsent(id, new) ?: new }
    }
    // Awaiting after releasing the lock lets other ids proceed, and every awaiter gets the same
    // result or exception.
    return deferredAvatar.await()
}
