/*
 * Function object that pauses any AudioTrack it is invoked on, without checking its state.
 */
package ai.vallavex.avatarkit.player

import android.media.AudioTrack

internal object PausePlaybackAction : (AudioTrack) -> Unit {
    override fun invoke(track: AudioTrack) {
        track.pause()
    }
}
