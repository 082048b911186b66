package br.cdn.tv.br.stbnative.presentation.player

import android.view.KeyEvent
import android.view.View
import br.cdn.tv.br.stbnative.R

/**
 * The remote's keys on the player's buttons and on each option of the menu. OK acts when it is released;
 * any other key is left (false) to focus moves, the seek bar and the activity's onKeyUp.
 */
class KeyEventsHandler(private val activity: PlaybackActivity) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (view.id) {
            // A key on the overlay's own controls keeps it open.
            R.id.btn_play_pause, R.id.config_menu, R.id.returnBtn -> activity.openOverlay()
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return false
        }
        // The down of OK is consumed too, so nothing else acts on it; only the release runs the
        // action, once.
        if (event.action != KeyEvent.ACTION_UP) {
            return true
        }
        when (view.id) {
            R.id.btn_play_pause -> activity.playPause()
            R.id.config_menu -> activity.openOptionMenu()
            R.id.original_button -> activity.handleOriginalButton()
            R.id.disable_subtitles -> activity.handleDisableSubtitleButton()
            R.id.returnBtn, R.id.returnInformationBtn -> activity.finish()
            R.id.btn_retry -> {
                // hasError is cleared before retrying, so a retry that fails again sets it anew.
                activity.hasError = false
                activity.errorFrame.visibility = View.GONE
                // With no stream yet (the renewal was refused), the renewal is tried again.
                if (activity.player.currentMediaItem == null) activity.renewToken() else activity.player.prepare()
            }
            else -> if (view.tag == "audio") activity.handleAudioButton(view) else activity.handleSubtitleButton(view)
        }
        // Every OK release is consumed here, so focus and the activity's onKeyUp never see it.
        return true
    }
}
