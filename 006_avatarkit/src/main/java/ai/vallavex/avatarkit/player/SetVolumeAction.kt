/*
 * Function object that applies the volume fixed at construction to each AudioTrack passed in.
 */
package ai.vallavex.avatarkit.player

import android.media.AudioTrack

internal class SetVolumeAction(private val volume: Float) : (AudioTrack) -> Unit {
    override fun invoke(track: AudioTrack) {
        track.setVolume(volume)
    }
}
