/*
 * Runs one full app start under Robolectric with native graphics and keeps a record of the screen
 * it reaches. The Backend starts first, then MainActivity is built and set up from a launcher
 * intent, and the main looper is pumped so the app can finish its own start. After that the test
 * walks the window's view tree for visible texts and draws the decor view into a PNG. The activity
 * is torn down before the Backend stops.
 */
package com.selteno.elder

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.selteno.elder.backend.Backend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, the host's part only: starts the backend stand-in, launches MainActivity with its
 * launcher intent (a -Dpage=... extra as a notification passes it), lets the app run its own
 * start, then prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // start() returns the Backend itself, so it can be chained here and stopped at the end.
        val backend = Backend().start()
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent.makeMainActivity(ComponentName(context, MainActivity::class.java))
        // The intent carries a page extra only when -Dpage is given; otherwise this is a plain
        // launcher start.
        System.getProperty("page")?.let { intent.putExtra("page", it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The loop drains the main looper forty times with 50 ms real sleeps in between, about two
        // seconds of wall time. This lets results produced off the main thread get posted and
        // handled.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val screen = controller.get().window.decorView
        println("Screen texts:")
        printTexts(screen)
        // The bitmap takes the decor view's laid-out size. createBitmap throws on a zero width or
        // height, so the activity has to be set up first.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG compression is lossless, so quality 100 has no effect; use closes the stream even if
        // compress throws.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        controller.pause().stop().destroy()
        backend.stop()
    }

    /**
     * Prints the visible texts depth first. A view that is not VISIBLE ends the walk for its whole
     * subtree, and an empty EditText prints its hint instead.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = if (view.text.isNullOrEmpty() && view is EditText) view.hint else view.text
            if (!text.isNullOrEmpty()) println("  $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
