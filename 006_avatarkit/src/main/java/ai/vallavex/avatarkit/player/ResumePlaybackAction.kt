/*
 * Function object that resumes an AudioTrack only when it is paused; stopped or playing tracks are
 * left alone.
 */
package ai.vallavex.avatarkit.player

import android.media.AudioTrack

internal object ResumePlaybackAction : (AudioTrack) -> Unit {
    override fun invoke(track: AudioTrack) {
        if (track.playState == AudioTrack.PLAYSTATE_PAUSED) {
            track.play()
        }
    }
}
