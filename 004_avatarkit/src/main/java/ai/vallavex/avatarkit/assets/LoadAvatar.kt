/*
 * Deduplicates concurrent loads per avatar id: the first caller starts a doLoad task under
 * downloadTaskMutex and stores it in downloadTaskCache, and later callers with the same id await
 * that same task.
 */
package ai.vallavex.avatarkit.assets

import ai.vallavex.avatarkit.Avatar

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

internal suspend fun loadAvatar(id: String, suspendCallback: suspend (AvatarManager.LoadProgress) -> kotlin.Unit, remoteMeta: CharacterMeta, useCompressedModel: Boolean, metaTraceId: String?): Avatar = coroutineScope {
    val deferred = AvatarManager.downloadTaskMutex.withLock {
        AvatarManager.downloadTaskCache[id] ?: run {
            // NonCancellable detaches the task from this scope, so a cancelled caller does not
            // abort a load that others await; only the first caller's callback and arguments are
            // used.
            val newDeferred = async(NonCancellable) {
                AvatarManager.doLoad(id, suspendCallback, remoteMeta, useCompressedModel, metaTraceId)
            }
            val existing = AvatarManager.downloadTaskCache.putIfAbsent(id, newDeferred)
            existing ?: newDeferred
        }
    }
    deferred.await()
}
