/*
 * Wraps a plain progress listener in a suspending callback that runs it on the main dispatcher and
 * suspends the caller until it returns.
 */
package ai.vallavex.avatarkit.assets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun mainThreadProgressCallback(onProgress: (AvatarManager.LoadProgress) -> Unit): suspend (AvatarManager.LoadProgress) -> Unit = { progress ->
    withContext(Dispatchers.Main) {
        onProgress(progress)
    }
}
