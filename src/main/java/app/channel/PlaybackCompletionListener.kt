/*
 * Lets the plugin drop its player as soon as MediaPlayer signals the end of the track.
 */
package app.channel

import android.media.MediaPlayer

/** Releases the player once playback completes. */
class PlaybackCompletionListener(val plugin: AudioRecorderPlugin) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        plugin.releasePlayer()
    }
}
