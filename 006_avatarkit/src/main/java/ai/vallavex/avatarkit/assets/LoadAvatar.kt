package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock

/**
 * Downloads or loads the dependent assets of an avatar
 */
private suspend fun CoroutineScope.loadAvatar(
    id: String,
    suspendCallback: suspend (AvatarManager.LoadProgress) -> Unit,
    remoteMeta: CharacterMeta,
    useCompressedModel: Boolean,
    metaTraceId: String,
): Avatar {
    // The lock makes lookup and insert atomic, so concurrent loads of one id share one task that
    // uses only the first caller's callback and arguments.
    val deferred =
        AvatarManager.downloadTaskMutex.withLock {
            AvatarManager.downloadTaskCache.getOrPut(id) {
                // Caches this load task in memory avoid the same avatar being downloaded
                // and decompressed repeatly if loading parallelly.
                async {
                    AvatarManager.doLoad(
                        id,
                        suspendCallback,
                        remoteMeta,
                        useCompressedModel,
                        metaTraceId,
                    )
                }
            }
        }
    // Awaiting after the lock is released keeps loads of other ids from blocking behind this one.
    return deferred.await()
}
