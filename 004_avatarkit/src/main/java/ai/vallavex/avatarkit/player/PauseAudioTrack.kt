/*
 * Function object that pauses whichever AudioTrack it is given.
 */
package ai.vallavex.avatarkit.player

import android.media.AudioTrack

internal object PauseAudioTrack : (AudioTrack) -> Unit {
    override fun invoke(track: AudioTrack) {
        track.pause()
    }
}
