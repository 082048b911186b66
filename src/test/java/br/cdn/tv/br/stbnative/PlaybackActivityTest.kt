/*
 * Robolectric tests of the playback screen against the Backend that Tv starts. Each test opens the
 * screen with a title and VOD, and sometimes a resume time, refresh token or token lifetime. It
 * then works it with remote keys and passing clock time. It checks the screen's views, the player
 * and its track selector, the stored token, and Backend's request log and saved watch times.
 */
package br.cdn.tv.br.stbnative

import android.content.Intent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.presentation.player.formatDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackActivityTest : Tv() {
    /**
     * Lets up to 20 s of clock time pass until the player plays, and fails the test otherwise.
     */
    private fun playing() = assertTrue(play(20_000) { activity.player.isPlaying })
    /**
     * Backend logs each request as "METHOD path?query -> status", so a prefix such as "POST
     * /auth/refresh -> 200" picks one kind of request and its outcome.
     */
    private fun count(request: String) = backend.log.count { it.startsWith(request) }
    /**
     * Focus comes first so that the OK press reaches this view's key listener.
     */
    private fun ok(id: Int) = activity.findViewById<View>(id).requestFocus().also { press(KEYCODE_DPAD_CENTER) }
    /**
     * An option is checked when it shows a left compound drawable.
     */
    private fun checked(view: View) = (view as TextView).compoundDrawables[0] != null
    private val overlay get() = activity.headerArea.visibility == View.VISIBLE

    @Test
    fun opensWithTitleAndLeavesWithoutDetailWhenNotResumed() {
        open("Demo", "demo")
        assertEquals("Demo", activity.title.text.toString())
        press(KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        // Without a resume time, leaving starts no detail screen, unlike the resumed case below.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun renewalStoresTokenStartsStreamAndRepeatsEveryQuarterLifetime() {
        // A 40 s lifetime makes a quarter 10 s.
        open("Demo", "demo", lifetime = 40)
        assertTrue(play(5_000) { activity.player.currentMediaItem != null })
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val first = prefs.getString("token", null)
        // After a further 9.5 s, still only the first renewal has happened; the second is expected
        // within the following 6 s.
        play(9_500)
        assertEquals(1, count("POST /auth/refresh -> 200"))
        // The second token is stored, the stream is asked for with it, and playback goes on.
        assertTrue(play(6_000) {
            // Falling back to the first token makes a token not yet stored count as unchanged.
            val token = prefs.getString("token", first)
            // The token travels as the playlist request's t= query value, so the log shows which
            // token the stream was asked with.
            token != first && count("GET /media/v/demo/a/playlist.m3u8?vod=demo&t=$token -> 200") > 0 && activity.player.isPlaying
        })
    }

    @Test
    fun refusedOrEmptyRefreshTokenLoadsNothing() {
        // Backend knows only REFRESH, so "unknown" is refused with 401.
        open("Demo", "demo", rtoken = "unknown")
        play(2_000) { backend.log.isNotEmpty() }
        // The refusal is the only request: no stream is asked for.
        assertEquals(listOf("POST /auth/refresh -> 401"), backend.log)
        assertNull(activity.player.currentMediaItem)
        // The refusal shows the error frame, and Retry renews again.
        assertEquals(View.VISIBLE, activity.errorFrame.visibility)
        ok(R.id.btn_retry)
        // With no media item, Retry renews again, which is refused again and brings the error
        // back.
        assertTrue(play(10_000) { backend.log.size == 2 && activity.hasError })
        // close stops the screen and the Backend, so the next open can start a Backend on the same
        // address.
        close()
        open("Demo", "demo", rtoken = "")
        play(2_000)
        // An empty refresh token sends no request at all.
        assertEquals(emptyList<String>(), backend.log)
    }

    @Test
    fun anyKeyOpensOverlayOkPlaysAndPausesBackClosesMenuThenOverlayThenLeaves() {
        open("Demo", "demo")
        playing()
        // Any key, not only OK, opens the overlay.
        press(KEYCODE_DPAD_UP)
        assertTrue(overlay)
        ok(R.id.btn_play_pause)
        assertFalse(activity.player.playWhenReady)
        ok(R.id.btn_play_pause)
        assertTrue(activity.player.playWhenReady)
        // 6.1 s without keys lets the overlay close by itself.
        play(6_100)
        assertFalse(overlay)
        press(KEYCODE_DPAD_UP)
        ok(R.id.config_menu)
        assertTrue(activity.optionMenuIsOpen)
        // Back first closes the menu and keeps the overlay, then closes the overlay, and only then
        // leaves.
        press(KEYCODE_BACK)
        assertFalse(activity.optionMenuIsOpen)
        assertTrue(overlay)
        press(KEYCODE_BACK)
        assertFalse(overlay)
        assertFalse(activity.isFinishing)
        press(KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun seekBarShowsDurationMovesTenSecondsAndTimeFollows() {
        open("Demo", "demo")
        playing()
        // The test stream is 30 s long.
        assertEquals("00:30", activity.duration.text.toString())
        // The first right moves focus to the seek bar; only the second one seeks.
        press(KEYCODE_DPAD_RIGHT)
        assertTrue(activity.seekbar.isFocused)
        val before = activity.player.currentPosition
        press(KEYCODE_DPAD_RIGHT)
        play(1_000)
        // The bar, and so the step, starts from the position that the time loop showed last, up to 1 s before.
        assertTrue(activity.player.currentPosition - before in 9_000..10_100)
        play(3_000)
        val shown = activity.findViewById<TextView>(R.id.current_time).text.toString()
        // The shown time is accepted if it matches any position up to 1 s earlier. For example, at
        // 14 700 ms both "00:13" and "00:14" pass.
        assertTrue(shown, shown in (0..1000L).map { formatDuration(activity.player.currentPosition - it) })
    }

    @Test
    fun resumeStartsAtSavedTimeAndLeavingBringsBackDetail() {
        open("Demo", "demo", time = "12.5")
        playing()
        // "12.5" resumes at 12 s; the 300 ms slack covers the playing done before the read.
        assertEquals(12_000.0, activity.player.currentPosition.toDouble(), 300.0)
        press(KEYCODE_BACK)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        assertEquals("demo", detail.getStringExtra("vodName"))
        // With a resume time, leaving brings back the detail screen for the same VOD and clears
        // the screens above it.
        assertTrue(detail.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun audioMenuListsFurtherRenditionAndMovesCheck() {
        open("Demo", "demo")
        playing()
        press(KEYCODE_DPAD_UP)
        ok(R.id.config_menu)
        // Opening the menu pauses playback.
        assertFalse(activity.player.playWhenReady)
        // The list holds only renditions beyond the original, here one.
        assertEquals(1, activity.audioList.childCount)
        val english = activity.audioList.getChildAt(0)
        assertEquals("Inglês", (english as TextView).text.toString())
        english.requestFocus()
        press(KEYCODE_DPAD_CENTER)
        assertTrue(checked(english))
        assertFalse(checked(activity.findViewById(R.id.original_button)))
        // Choosing a rendition sets its language as the preferred audio; Original goes back to
        // "pt".
        assertEquals(listOf("en"), activity.trackSelector.parameters.preferredAudioLanguages)
        ok(R.id.original_button)
        assertTrue(checked(activity.findViewById(R.id.original_button)))
        assertEquals(listOf("pt"), activity.trackSelector.parameters.preferredAudioLanguages)
    }

    @Test
    fun subtitleChoiceEnablesTextRendererAndDisableTurnsItOff() {
        open("Demo", "demo")
        playing()
        press(KEYCODE_DPAD_UP)
        ok(R.id.config_menu)
        val names = (0 until activity.subtitlesList.childCount).map { (activity.subtitlesList.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Português", "English"), names)
        activity.subtitlesList.getChildAt(1).requestFocus()
        press(KEYCODE_DPAD_CENTER)
        // Per the test's name, renderer 2 is the text renderer; choosing a subtitle enables it and
        // prefers its language.
        assertFalse(activity.trackSelector.parameters.getRendererDisabled(2))
        assertEquals(listOf("en"), activity.trackSelector.parameters.preferredTextLanguages)
        assertTrue(play(2_000) { activity.player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) })
        ok(R.id.disable_subtitles)
        assertTrue(activity.trackSelector.parameters.getRendererDisabled(2))
    }

    @Test
    fun watchTimeReachesBackendTwentySecondsAfterLatestUpdateButNotWithoutVodName() {
        open("Demo", "demo", time = "12.5")
        playing()
        play(19_500)
        assertNull(backend.watchTime["demo"])
        // The value saved is the resume position, 12 s, rather than the position 20 s later when
        // it is sent.
        assertTrue(play(1_000) { backend.watchTime["demo"] == 12 })
        close()
        open("Demo", "")
        // Even an explicit call sends nothing when vodName is empty.
        activity.updateVodWatchingTime()
        play(21_000)
        assertEquals(0, count("POST /vod"))
    }

    @Test
    fun missingVodShowsErrorConsumesKeysRetriesAndBackLeaves() {
        // "missing" has no media folder, so its playlist gets 404 and the player fails with a bad
        // HTTP status.
        open("Demo", "missing")
        assertTrue(play(10_000) { activity.hasError })
        assertEquals(View.VISIBLE, activity.errorFrame.visibility)
        assertEquals("This video could not be played (ERROR_CODE_IO_BAD_HTTP_STATUS)", activity.errorMessage.text.toString())
        press(KEYCODE_DPAD_UP)
        // While the error is shown, keys open no overlay and focus stays on Retry.
        assertFalse(overlay)
        assertTrue(activity.btnRetry.isFocused)
        val asked = count("GET /media/v/missing/a/playlist.m3u8")
        press(KEYCODE_DPAD_CENTER)
        // A media item exists here, so Retry prepares the player again, which asks for the
        // playlist once more.
        assertTrue(play(10_000) { count("GET /media/v/missing/a/playlist.m3u8") > asked && activity.hasError })
        press(KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }
}
