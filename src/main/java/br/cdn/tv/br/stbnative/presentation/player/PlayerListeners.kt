/*
 * Turns the player's callbacks into screen changes. A new playlist arms an automatic start, and
 * the first HLS manifest fills the audio and subtitle menus. Reaching ready shows the duration,
 * seeks once to the resume time and starts a newly set source. An error swaps the overlay for the
 * error frame. The activity's manifestIsLoaded and alreadyUsedKeepWatchingTime flags keep their
 * steps to one run per screen.
 */
package br.cdn.tv.br.stbnative.presentation.player

import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import br.cdn.tv.br.stbnative.R

/** What the playback screen does as the player changes: spinner, options, duration, resume, time and errors. */
class PlayerListeners(private val activity: PlaybackActivity) : Player.Listener {
    // Each new source (the first stream, then each renewal's swap, which pauses) plays once it is ready.
    private var startWhenReady = false

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Other reasons, such as a source update, leave the flag as it is.
        if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
            startWhenReady = true
        }
        // This fails until the manifest has arrived, so later timeline changes try again.
        if (!activity.manifestIsLoaded && activity.player.currentManifest is HlsManifest) {
            activity.manifestIsLoaded = true
            activity.loadAudioList()
            activity.loadSubtitlesList()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        activity.loadingSpinner.visibility =
            if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        if (playbackState != Player.STATE_READY) {
            return
        }
        val player = activity.player
        activity.seekbar.setDuration(player.duration)
        activity.duration.text = formatDuration(player.duration)

        if (!activity.alreadyUsedKeepWatchingTime) {
            activity.alreadyUsedKeepWatchingTime = true
            if (activity.keepWatchingTime > 0) {
                // keepWatchingTime is in seconds: 12 seeks to 12 000 ms.
                player.seekTo(activity.keepWatchingTime * 1000)
            }
        }
        if (startWhenReady) {
            // Clearing the flag first means a later ready, after buffering, leaves a user's pause
            // alone.
            startWhenReady = false
            player.playWhenReady = true
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        activity.playPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        if (isPlaying) {
            activity.onTimeUpdated()
            activity.updateVodWatchingTime()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        activity.loadingSpinner.visibility = View.GONE
        activity.closeOverlay()
        activity.showError(error.errorCodeName)
    }
}
