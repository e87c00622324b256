/*
 * Binds a callback to one FrameRenderInfo as a suspending block; invoking it passes that info to
 * the callback and ignores the scope.
 */
package ai.vallavex.avatarkit.player

import ai.vallavex.avatarkit.performance.FrameRateMonitor
import kotlinx.coroutines.CoroutineScope

internal class RenderSyncBlock(
    private val callback: (FrameRateMonitor.FrameRenderInfo) -> Unit,
    private val frameInfo: FrameRateMonitor.FrameRenderInfo,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        callback(frameInfo)
    }
}
