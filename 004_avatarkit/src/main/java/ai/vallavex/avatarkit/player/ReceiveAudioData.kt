/*
 * Suspends until the player's audioChannel yields its next AudioData, then returns it.
 */
package ai.vallavex.avatarkit.player

import kotlinx.coroutines.CoroutineScope

internal class ReceiveAudioData(
    private val player: AnimationPlayer,
) : suspend CoroutineScope.() -> AnimationPlayer.AudioData {
    override suspend fun invoke(p1: CoroutineScope): AnimationPlayer.AudioData = player.audioChannel.receive()
}
