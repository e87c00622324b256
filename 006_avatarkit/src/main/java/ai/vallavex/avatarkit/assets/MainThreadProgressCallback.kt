/*
 * Wraps a plain progress listener as a suspend callback that switches to the main dispatcher for
 * each update, suspending the caller until the listener returns.
 */
package ai.vallavex.avatarkit.assets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun mainThreadProgressCallback(
    onProgress: (AvatarManager.LoadProgress) -> Unit,
): suspend (AvatarManager.LoadProgress) -> Unit = { progress ->
    withContext(Dispatchers.Main) {
        onProgress(progress)
    }
}
