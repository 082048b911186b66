package br.cdn.tv.br.stbnative

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import br.cdn.tv.br.stbnative.stubs.Backend
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The only refresh token the backend accepts; any other rtoken given to open is refused.
 */
const val REFRESH = "refresh-of-the-login"

/** Opens PlaybackActivity as DetailActivity does, with the stand-in backend and a stored login, and works the remote. */
@RunWith(RobolectricTestRunner::class)
abstract class Tv {
    lateinit var backend: Backend
    lateinit var controller: ActivityController<PlaybackActivity>
    val activity: PlaybackActivity get() = controller.get()

    fun open(title: String, vod: String, time: String? = null, rtoken: String = REFRESH, lifetime: Long = 600L) {
        val app = RuntimeEnvironment.getApplication()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV has no touch screen
        // The backend listens at the app's own BASE_URL, so the app's requests reach it; each open
        // starts a new one.
        backend = Backend(Config(app).get(PropertiesEnum.BASE_URL), REFRESH, lifetime)
        // commit() writes at once, so the activity finds the login when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userData", """{"token":"login"}""")
            .putString("rtoken", rtoken).commit()
        val intent = Intent(app, PlaybackActivity::class.java)
            .putExtra("title", title).putExtra("vodName", vod).putExtra("currentTime", time)
        controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
    }

    @After
    fun close() {
        // The guards let close run before open, and again from @After after a test has closed and
        // reopened.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        if (::backend.isInitialized) backend.close()
    }

    /** Presses [key] as the TV does: down and up to the window; an arrow that nothing takes moves focus. */
    fun press(key: Int) {
        val window = activity.window.decorView
        // An arrow that no view consumes moves focus, as the framework does on a device.
        if (!window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))) {
            val direction = arrows[key]
            if (direction != null) window.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        }
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Even play(0) runs one pass, so tasks the key posted on the main looper run.
        play(0)
    }

    /** Lets [ms] of Robolectric's clock pass, or less once [done]; the player's thread and the backend get real time. */
    fun play(ms: Long, done: () -> Boolean = { false }): Boolean {
        var left = ms
        do {
            // The sleep gives the player's thread and the backend real time to work.
            Thread.sleep(5)
            // The clock moves at most 50 ms per pass: play(120) idles 50, 50, then 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            left -= 50
        } while (left > 0 && !done())
        // False here means the time ran out before done held.
        return done()
    }

    private val arrows = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)
}
