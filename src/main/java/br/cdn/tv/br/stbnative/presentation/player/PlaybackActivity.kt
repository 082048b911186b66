/*
 * Plays an HLS video-on-demand stream on a D-pad driven TV screen, with an auto-hiding overlay of
 * seek bar and header, an audio and subtitle option menu, and an error frame. onCreate runs in a
 * fixed order: configuration and views, then an ExoPlayer with no media, the title and resume time
 * from the intent, and listeners. Only after that does renewToken trade the stored refresh token
 * for a new access token and set the stream URL built from it as the player's source. On success,
 * routineUpdateToken keeps repeating that renewal at a quarter of the token lifetime, and each
 * renewal restores the current position. Three main-looper Handlers carry the delayed work for
 * overlay hiding, token renewal and watch-time reporting, and onDestroy clears them all before the
 * player is released.
 */
package br.cdn.tv.br.stbnative.presentation.player

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presentation.DetailActivity
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.google.gson.GsonBuilder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key and player callbacks are handed to KeyEventsHandler and PlayerListeners, both built with
 * this activity, so most fields and methods stay public for them.
 */
class PlaybackActivity : FragmentActivity() {
    lateinit var seekbar: DefaultTimeBar
    lateinit var playPause: ImageView
    lateinit var duration: TextView
    lateinit var errorMessage: TextView
    private lateinit var playerView: PlayerView
    lateinit var player: ExoPlayer
    lateinit var title: TextView
    private lateinit var currentTime: TextView
    lateinit var headerArea: ConstraintLayout
    lateinit var seekbarArea: RelativeLayout
    lateinit var errorFrame: ConstraintLayout
    private lateinit var disableSubtitlesButton: TextView
    private lateinit var originalAudioButton: TextView
    lateinit var audioList: LinearLayout
    lateinit var subtitlesList: LinearLayout
    lateinit var trackSelector: DefaultTrackSelector
    private lateinit var returnBtn: ImageView
    lateinit var btnReturnInformation: TextView

    /**
     * Whole-number part of the "currentTime" extra, or 0. While it is above 0, finish() sends the
     * user back to DetailActivity.
     */
    var keepWatchingTime: Long = 0
    var playerIsSeeking = false
    var optionMenuIsOpen = false
    /**
     * Token lifetime from the last successful renewal. routineUpdateToken divides it by 4 and
     * multiplies by 1000 to get its delay.
     */
    private var expireTimeToken: Long = 0
    private var currentVodName: String? = null
    private var overlayIsShowed = false

    private lateinit var config: Config
    private lateinit var baseUrl: String
    private var token: String? = null
    private lateinit var pref: SharedPreferences

    private lateinit var menuArea: FrameLayout
    private lateinit var menuBg: View
    private lateinit var optionButton: ImageView
    /**
     * The audio and subtitle options that currently show the check icon. updateCheckedIcon clears
     * them when another option is picked. They start as the static Original and Disable buttons.
     */
    private lateinit var latestAudioSelectedElement: TextView
    private lateinit var latestSubtitleSelectedElement: TextView
    /**
     * Holds at most one pending renewal, because routineUpdateToken clears it before posting.
     */
    private var renewTokenTimer = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending watch-time report, because updateVodWatchingTime clears it before
     * posting.
     */
    private var updateWatchingTimer = Handler(Looper.getMainLooper())

    private lateinit var keyEventsHandler: KeyEventsHandler
    var alreadyUsedKeepWatchingTime = false
    private lateinit var audioPlaylist: List<HlsMultivariantPlaylist.Rendition>
    private lateinit var closeCaptionList: List<HlsMultivariantPlaylist.Rendition>
    var hasError: Boolean = false
    /**
     * Tells closeOptionMenu whether openOptionMenu paused playback, so the menu never resumes a
     * video the user had already paused.
     */
    private var menuPausedPlayback = false

    /**
     * Used only for the overlay auto-close. openOverlay and closeOverlay clear every message on
     * it, so nothing else should be posted here.
     */
    val handler = Handler(Looper.getMainLooper())
    val afterSeekingDelay = Handler(Looper.getMainLooper())

    private val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()

    lateinit var loadingSpinner: ProgressBar
    lateinit var btnRetry: TextView
    var manifestIsLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.watch_activity)

        initConfig()
        initViews()
        setupExoPlayer()
        loadInitialVideo()
        keyEventsHandler = KeyEventsHandler(this)
        loadEventListener()

        // The player has no media until this call succeeds, because the stream URL needs a fresh
        // token.
        renewToken()
    }

    /**
     * If the overlay is already visible, only the 6000 ms close timer restarts. The show
     * animations run only when it was hidden. While the error frame is up, the overlay never
     * opens.
     */
    fun openOverlay() {
        if(hasError){ return }

        seekbarArea.visibility = View.VISIBLE
        headerArea.visibility = View.VISIBLE

        // Pressing keys while the overlay is visible keeps pushing the auto-close back.
        if (overlayIsShowed) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(this::closeOverlay, CLOSE_MENU_TIME)
            return
        }

        handler.removeCallbacksAndMessages(null)
        overlayIsShowed = true

        val animSeekBar = AnimationUtils.loadAnimation(applicationContext, R.anim.show_seekbar)
        val animHeader = AnimationUtils.loadAnimation(applicationContext, R.anim.show_header)

        seekbarArea.startAnimation(animSeekBar)
        headerArea.startAnimation(animHeader)

        handler.postDelayed(this::closeOverlay, CLOSE_MENU_TIME)
    }

    /**
     * Reads BASE_URL from Config. The access token comes from the JSON that Gson parses out of the
     * "userData" preference.
     */
    private fun initConfig() {
        config = Config(this)
        baseUrl = config.get(PropertiesEnum.BASE_URL)

        pref = PreferenceManager.getDefaultSharedPreferences(this)

        val gson = GsonBuilder().create()
        val authDataString = pref.getString("userData", "")
        val authData = gson.fromJson(authDataString, AuthResponseDTO::class.java)
        token = authData.token
    }

    private fun initViews() {
        playerView = findViewById(R.id.video_view)
        seekbar = findViewById(R.id.seek_bar)
        playPause = findViewById(R.id.btn_play_pause)
        title = findViewById(R.id.watching_name)
        duration = findViewById(R.id.duration)
        currentTime = findViewById(R.id.current_time)
        seekbarArea = findViewById(R.id.seek_area)
        headerArea = findViewById(R.id.header)
        optionButton = findViewById(R.id.config_menu)
        menuBg = findViewById(R.id.option_menu_background)
        menuArea = findViewById(R.id.option_menu_area)
        disableSubtitlesButton = findViewById(R.id.disable_subtitles)
        originalAudioButton = findViewById(R.id.original_button)
        audioList = findViewById(R.id.dub_list)
        subtitlesList = findViewById(R.id.subtitles_list)
        returnBtn = findViewById(R.id.returnBtn)
        loadingSpinner = findViewById(R.id.loading_spinner)
        btnRetry = findViewById(R.id.btn_retry)
        errorMessage = findViewById(R.id.error_message)
        errorFrame = findViewById(R.id.error_player_frame)
        btnReturnInformation = findViewById(R.id.returnInformationBtn)

        latestAudioSelectedElement = originalAudioButton
        latestSubtitleSelectedElement = disableSubtitlesButton
    }

    private fun setupExoPlayer() {
        trackSelector = DefaultTrackSelector(this)
        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .build()

        playerView.player = player
        player.prepare()
    }

    /**
     * The intent must carry extras, because the !! throws otherwise. "currentTime" is cut at the
     * first dot, so "125.7" becomes 125. A missing value gives 0, and a non-numeric value makes
     * toLong throw.
     */
    private fun loadInitialVideo() {
        val extras = intent.extras!!
        currentVodName = extras.getString("vodName")
        keepWatchingTime = extras.getString("currentTime")?.substringBefore('.')?.toLong() ?: 0

        title.text = extras.getString("title")
    }

    private fun loadEventListener() {
        playPause.setOnKeyListener(keyEventsHandler)
        optionButton.setOnKeyListener(keyEventsHandler)
        originalAudioButton.setOnKeyListener(keyEventsHandler)
        disableSubtitlesButton.setOnKeyListener(keyEventsHandler)
        returnBtn.setOnKeyListener(keyEventsHandler)
        btnRetry.setOnKeyListener(keyEventsHandler)
        btnReturnInformation.setOnKeyListener(keyEventsHandler)

        player.addListener(PlayerListeners(this))

        // Each D-pad step on the time bar moves it 10000 ms.
        seekbar.setKeyTimeIncrement(10000)

        // While the user scrubs, playerIsSeeking stops onTimeUpdated from moving the bar under
        // them. The player seeks only once, on stop, even when the scrub is cancelled.
        seekbar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                playerIsSeeking = true
                openOverlay()
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                playerIsSeeking = true
                openOverlay()
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                player.seekTo(position)
                playerIsSeeking = false
            }

        })
    }

    /**
     * Plays the out animations, hides both areas and gives focus back to the player view. It also
     * clears the overlay handler, so a close scheduled earlier cannot fire again.
     */
    fun closeOverlay() {
        val animSeekBar = AnimationUtils.loadAnimation(applicationContext, R.anim.out_seekbar)
        val animHeader = AnimationUtils.loadAnimation(applicationContext, R.anim.out_header)

        seekbarArea.startAnimation(animSeekBar)
        headerArea.startAnimation(animHeader)

        overlayIsShowed = false
        seekbarArea.visibility = View.GONE
        headerArea.visibility = View.GONE

        playerView.requestFocus()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The current manifest must already be HLS, otherwise the cast throws. With exactly one audio
     * rendition, no options are added, and pressing down on the Original button keeps focus there.
     * Otherwise each rendition not named "Original" gets an option. The one at the last index
     * points focus at itself, so the list has an end.
     */
    fun loadAudioList() {
        val manifest = player.currentManifest as HlsManifest
        audioPlaylist = manifest.multivariantPlaylist.audios

        if (audioPlaylist.size == 1) {
            originalAudioButton.nextFocusDownId = originalAudioButton.id
            return
        }

        audioPlaylist.forEachIndexed { index, rendition ->
            if (rendition.name != "Original") {
                createOptionMenu(rendition.name, audioList, rendition.groupId, index == audioPlaylist.lastIndex)
            }
        }
    }

    /**
     * An empty subtitle list adds nothing. Otherwise one option is added per rendition, in
     * manifest order, and all of them are tagged with their groupId.
     */
    fun loadSubtitlesList() {
        val manifest = player.currentManifest as HlsManifest
        closeCaptionList = manifest.multivariantPlaylist.subtitles

        if (closeCaptionList.isEmpty()) {
            return
        }
        closeCaptionList.forEach {
            createOptionMenu(it.name, subtitlesList, it.groupId)
        }
    }

    /**
     * Builds one focusable menu row. The type becomes the view tag, and updateCheckedIcon uses the
     * tag to tell audio rows ("audio") from all other rows.
     */
    private fun createOptionMenu(
        optionText: String,
        container: LinearLayout,
        type: String,
        lastElement: Boolean = false
    ) {
        val pxValue = resources.getDimension(R.dimen.player_menu_option_padding_vertical).toInt()

        val textView = AppCompatTextView(this)
        textView.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.id = View.generateViewId()
        textView.tag = type
        // The name's chars are taken as ISO-8859-1 bytes and decoded again as UTF-8.
        // handleAudioButton and handleSubtitleButton apply the same conversion, so their
        // comparison with the shown text matches.
        textView.text = optionText.toByteArray(Charsets.ISO_8859_1)
            .toString(Charsets.UTF_8)
        textView.isFocusable = true
        // A left padding of 73 dp leaves room for the check icon. When the row is selected,
        // updateCheckedIcon lowers it to 40 dp and adds the icon.
        textView.setPadding(dpToPx(73), pxValue, dpToPx(40), pxValue)
        textView.compoundDrawablePadding = dpToPx(9)
        textView.setBackgroundResource(R.drawable.option_selected)
        textView.setTextColor(resources.getColor(android.R.color.white))
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.player_menu_option_font)
        )
        textView.typeface = ResourcesCompat.getFont(this, R.font.inter_regular)
        // Pointing left focus at the row itself keeps D-pad left from leaving the menu.
        textView.nextFocusLeftId = textView.id

        if (lastElement) {
            textView.nextFocusDownId = textView.id
            textView.nextFocusForwardId = textView.id
        }

        container.addView(textView)
        textView.setOnKeyListener(keyEventsHandler)
    }

    /**
     * Prefers the language of the first audio rendition. loadAudioList must have run first, or the
     * lateinit audioPlaylist throws.
     */
    fun handleOriginalButton() {
        updateCheckedIcon(originalAudioButton)

        trackSelector.setParameters(
            trackSelector.parameters.buildUpon().setPreferredAudioLanguage(audioPlaylist[0].format.language).build()
        )
    }

    /**
     * Disables renderer index 2, the same index that handleSubtitleButton enables again.
     */
    fun handleDisableSubtitleButton() {
        updateCheckedIcon(disableSubtitlesButton)
        trackSelector.setParameters(
            trackSelector.buildUponParameters().setRendererDisabled(2, true)
        )
    }

    /**
     * The posted task renews and then reschedules itself. A successful renewToken also calls this
     * method, and since every call first clears the handler, only one renewal stays pending.
     * Example: a lifetime of 3600 gives 900 * 1000 = 900000 ms. Inside this class it is called
     * only after expireTimeToken has been set.
     */
    fun routineUpdateToken() {
        renewTokenTimer.removeCallbacksAndMessages(null)

        renewTokenTimer.postDelayed({
            renewToken()
            routineUpdateToken()
        }, ((expireTimeToken / 4) * 1000))
    }

    /**
     * Rounds to the nearest pixel. At density 2.0, 73 dp is 146.5, which becomes 146.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    // Overload para aceitar Double
    private fun dpToPx(dp: Double): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * The position is read now, in whole seconds (95400 ms gives 95), but it is sent 20000 ms
     * later on the IO dispatcher. Each call cancels the report still waiting, so calls that come
     * often push the send back, and only the latest position is sent.
     */
    fun updateVodWatchingTime() {
        updateWatchingTimer.removeCallbacksAndMessages(null)

        val currentTime = player.currentPosition / 1000

        updateWatchingTimer.postDelayed({
            lifecycleScope.launch(Dispatchers.IO) {
                // Without a VOD name, nothing is reported.
                if (currentVodName === null || currentVodName!!.isEmpty()) {
                    return@launch
                }

                VodService(applicationContext).updateTime(currentVodName!!, currentTime.toInt())
            }

        }, 20000)
    }

    /**
     * The "rtoken" preference is read on the calling thread. An empty or missing value ends the
     * work before any network call.
     */
    fun renewToken() {
        val rToken = pref.getString("rtoken", "")
        val editor = pref.edit()

        lifecycleScope.launch(Dispatchers.IO) {
            if (rToken == null || rToken.isEmpty()) {
                return@launch
            }

            val authService = AuthService(applicationContext)

            val authRenewResponse: Resource<AuthRenewResponseDTO> = authService.refreshToken(rToken)

            // Any status other than SUCCESS or ERROR is ignored.
            when (authRenewResponse.status) {
                Status.SUCCESS -> {
                    // The renewed token is saved under "token". It is also put into the stream URL
                    // as the t parameter, next to the VOD name.
                    editor.putString("token", authRenewResponse.data!!.token)
                    editor.apply()
                    val streamURL =
                        "$baseUrl/media/v/${currentVodName}/a/playlist.m3u8?vod=${currentVodName}&t=${authRenewResponse.data!!.token}"

                    // The player is touched only on the main thread. It is paused and its position
                    // captured, the new source is set, and it seeks back to that position, so a
                    // renewal resumes the same spot.
                    withContext(Dispatchers.Main) {
                        val updatedMediaItem = MediaItem.fromUri(streamURL)
                        player.playWhenReady = false
                        val currentPosition = player.currentPosition
                        // Stored before routineUpdateToken below, which computes its delay from
                        // this value.
                        expireTimeToken = authRenewResponse.data!!.lifetime
                        val hlsMediaSource =
                            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)))

                        player.setMediaItem(updatedMediaItem)
                        player.setMediaSource(hlsMediaSource)
                        player.seekTo(currentPosition)
                        routineUpdateToken()
                    }
                }

                Status.ERROR -> {
                    Log.i("VOD-PLAYER", authRenewResponse.message.toString())
                    withContext(Dispatchers.Main) {
                        // A refusal before any stream is set shows the error frame instead of an empty player.
                        if (player.currentMediaItem == null) showError(authRenewResponse.message)
                    }
                }

                else -> {}
            }
        }
    }

    /** Shows the error frame with [reason]; keys are then consumed until Retry or Back. */
    fun showError(reason: String?) {
        // hasError makes onKeyUp take every key except Back and makes openOverlay do nothing.
        // reason fills the player_error string template.
        hasError = true
        errorMessage.text = getString(R.string.player_error, reason)
        errorFrame.visibility = View.VISIBLE
        btnRetry.requestFocus()
    }

    /**
     * Dims the screen with a half-transparent black background and shows the menu. Focus goes to
     * Disable Subtitles.
     */
    fun openOptionMenu() {
        val animFadeIn = AnimationUtils.loadAnimation(applicationContext, R.anim.fade_in)
        val bg = ColorDrawable(Color.parseColor("#80000000"))
        menuBg.startAnimation(animFadeIn)
        menuArea.visibility = View.VISIBLE
        menuBg.background = bg
        menuBg.visibility = View.VISIBLE
        optionMenuIsOpen = true

        menuPausedPlayback = player.isPlaying
        if (menuPausedPlayback) {
            // Playback is paused only if it was playing, and closeOptionMenu resumes it only then.
            playPause()
        }

        disableSubtitlesButton.requestFocus()
    }

    /**
     * Hides the menu and the dim background. It calls playPause only if the menu was the one that
     * paused playback.
     */
    private fun closeOptionMenu() {
        val bg = ColorDrawable(Color.parseColor("#00000000"))
        menuArea.visibility = View.GONE
        menuBg.background = bg
        menuBg.visibility = View.GONE

        if (menuPausedPlayback) playPause()
        optionMenuIsOpen = false
    }

    /**
     * Finds the first audio rendition whose converted name equals the pressed row's text. If none
     * matches, the checkmark and the track parameters stay the same.
     */
    fun handleAudioButton(view: View) {
        val text = view as TextView
        val textContent = text.text
        var track: HlsMultivariantPlaylist.Rendition? = null

        for (it in audioPlaylist) {
            if (it.name.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8) == textContent) {
                track = it
                break
            }
        }

        if (track === null) return
        updateCheckedIcon(text)

        // Only the preferred audio language changes; the other track-selection parameters are
        // kept.
        trackSelector.setParameters(
            trackSelector.parameters.buildUpon().setPreferredAudioLanguage(track.format.language).build()
        )

    }

    /**
     * Same name match as for audio. On a match, renderer 2 is enabled again and the rendition's
     * language becomes the preferred text language.
     */
    fun handleSubtitleButton(view: View) {
        val text = view as TextView
        val textContent = text.text
        var track: HlsMultivariantPlaylist.Rendition? = null

        for (it in closeCaptionList) {
            if (it.name.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8) == textContent) {
                track = it
                break
            }
        }

        if (track === null) return
        updateCheckedIcon(text)

        trackSelector.setParameters(
            trackSelector.buildUponParameters().setRendererDisabled(2, false)
                .setPreferredTextLanguage(track.format.language)
        )
    }

    /**
     * Moves the check icon. The previous selection in the same group (audio when the tag is
     * "audio", subtitles otherwise) loses its icon and goes back to 73 dp. The new row shifts to
     * 40 dp, with the icon on its left.
     */
    private fun updateCheckedIcon(textView: TextView) {
        val tag = textView.tag
        val iconCheck = ContextCompat.getDrawable(this, R.drawable.ic_check)
        val pxValue = resources.getDimension(R.dimen.player_menu_option_padding_vertical).toInt()

        if (tag == "audio") {
            latestAudioSelectedElement.setPadding(dpToPx(73), pxValue, 0, pxValue)
            latestAudioSelectedElement.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            latestAudioSelectedElement = textView
        } else {
            latestSubtitleSelectedElement.setPadding(dpToPx(73), pxValue, 0, pxValue)
            latestSubtitleSelectedElement.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            latestSubtitleSelectedElement = textView
        }

        textView.setPadding(dpToPx(40), pxValue, 0, pxValue)
        textView.setCompoundDrawablesWithIntrinsicBounds(iconCheck, null, null, null)
    }

    /**
     * Reschedules itself every 1000 ms only while the player is playing. Once playback stops, the
     * loop ends, and it must be called again to restart.
     */
    fun onTimeUpdated() {
        if (player.isPlaying) {
            currentTime.text = formatDuration(player.currentPosition)
            playerView.postDelayed(this::onTimeUpdated, 1000)

            // The bar is not moved while the user is scrubbing, so their scrub position is not
            // overwritten.
            if (!playerIsSeeking) {
                seekbar.setPosition(player.currentPosition)
            }
        }
    }


    /**
     * Sets playWhenReady to the opposite of isPlaying. While buffering with playWhenReady already
     * true, isPlaying is false, so this sets true again and nothing changes.
     */
    fun playPause() {
        player.playWhenReady = !player.isPlaying
    }

    override fun finish() {
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing DetailActivity, if one is on the stack,
        // instead of stacking a new one. It is given the same vodName.
        if (keepWatchingTime > 0) {
            val returnIntent = Intent(this, DetailActivity::class.java)

            returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            returnIntent.putExtra("vodName", currentVodName)
            startActivity(returnIntent)
        }

        super.finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // In error mode, every key is consumed. Only Back acts, and it leaves the player.
        if(hasError){
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.finish()
            }

            return true
        }

        when (keyCode) {
            // Back closes one layer at a time: the option menu first, then the overlay, and only
            // then does it leave the activity.
            KeyEvent.KEYCODE_BACK -> {
                when {
                    optionMenuIsOpen -> closeOptionMenu()
                    overlayIsShowed -> closeOverlay()
                    else -> this.finish()
                }
                return true;
            }


            // Left and right open the overlay with focus on the seek bar. Returning false lets the
            // key reach other handlers too.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (!optionMenuIsOpen && !overlayIsShowed) {
                    openOverlay()
                    seekbar.requestFocus()
                }

                return false
            }

            else -> {
                // Any other key opens the overlay with focus on play/pause, unless the menu or the
                // overlay is already showing.
                if (!optionMenuIsOpen && !overlayIsShowed) {
                    openOverlay()
                    playPause.requestFocus()
                }

                return false
            }
        }
    }

    /**
     * Pending Handler tasks are cleared before the player is released, so none of them can later
     * call the released player.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        afterSeekingDelay.removeCallbacksAndMessages(null)
        renewTokenTimer.removeCallbacksAndMessages(null)
        updateWatchingTimer.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Milliseconds the overlay stays visible after the last openOverlay call.
         */
        private const val CLOSE_MENU_TIME: Long = 6000
    }

}
