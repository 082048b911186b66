/*
 * Plays a session from the command line. It opens the screen from -Dstart and waits up to 5 s for
 * playback or an error. It then takes each step in turn and prints one status block after each. At
 * the end it draws the window into a PNG.
 */
package br.cdn.tv.br.stbnative

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start (README): with -Dstart="title|vodName|currentTime|steps", opens the player as DetailActivity does, then
 * takes each step, a key (KeyEvent's name without KEYCODE_) or a number of seconds to let pass, and prints what the
 * screen shows after it. At the end it saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : Tv() {
    @Test
    fun start() {
        // Destructuring needs at least four parts; the default gives an empty time and no steps.
        // For example, "Demo|demo|12|RIGHT 3 BACK" resumes at 12, presses right, waits 3 s and
        // presses back.
        val (title, vod, time, steps) = System.getProperty("start", "Demo|demo||").split("|")
        // An empty time opens the screen without a resume time.
        open(title, vod, time.ifEmpty { null })
        play(5_000) { activity.player.isPlaying || activity.hasError }
        show("open")
        // Empty pieces from repeated spaces are skipped.
        for (step in steps.split(" ").filter { it.isNotEmpty() }) {
            val seconds = step.toLongOrNull()
            // A number means seconds to pass; anything else is looked up as a KeyEvent field, and
            // a name with no such field throws.
            if (seconds != null) play(seconds * 1000) else press(KeyEvent::class.java.getField("KEYCODE_$step").getInt(null))
            show(step)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun show(step: String) {
        val a = activity
        fun shown(id: Int) = if (a.findViewById<View>(id).isShown) "shown" else "hidden"
        // Lists the fixed first option and then the menu's rows, marking a row "[x]" when it shows
        // its left check drawable.
        fun options(first: Int, list: LinearLayout) = (listOf(a.findViewById<TextView>(first)) +
            (0 until list.childCount).map { list.getChildAt(it) as TextView })
            .joinToString { (if (it.compoundDrawables[0] != null) "[x] " else "[ ] ") + it.text }
        // The focused view is named by its text when it is a TextView, otherwise by its id's
        // resource entry name.
        println("[$step] ${a.title.text} ${a.findViewById<TextView>(R.id.current_time).text} / ${a.duration.text}" +
            (if (a.player.isPlaying) " playing" else " paused") + ", overlay ${shown(R.id.header)}, menu " +
            "${shown(R.id.option_menu_area)}, spinner ${shown(R.id.loading_spinner)}, error " +
            "${if (a.errorFrame.isShown) a.errorMessage.text else "hidden"}, focus ${a.window.decorView.findFocus()?.let { (it as? TextView)?.text ?: a.resources.getResourceEntryName(it.id) }}${if (a.isFinishing) ", left the player" else ""}\n    audio: " +
            "${options(R.id.original_button, a.audioList)}\n    subtitles: ${options(R.id.disable_subtitles, a.subtitlesList)}")
    }
}
