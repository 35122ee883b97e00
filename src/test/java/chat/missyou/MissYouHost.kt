/*
 * Runs one app instance interactively under Robolectric. The server URL and an optional call_uid
 * come from the server and call system properties. A daemon thread queues the lines typed on
 * standard input. The main loop advances the looper in 50 ms steps, runs the call service the app
 * asks for, prints the screen whenever it differs, and clicks the view whose id name was typed.
 */
package chat.missyou

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app under Robolectric, its host, the way a phone would (see README): prints the screen
 * whenever it changes and taps the view whose id is typed; `quit` ends it. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class MissYouHost {
    @Test
    fun run() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val app = RuntimeEnvironment.getApplication()
        // Written before the activity is built, so it connects to this URL.
        app.getSharedPreferences("MissYou", 0).edit().putString("server_url", System.getProperty("server")).commit()
        val launch = Intent(app, MainActivity::class.java).putExtra("call_uid", System.getProperty("call"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val typed = LinkedBlockingQueue<String>()
        // A daemon thread, so a blocked read never keeps the JVM alive; the end of input is turned
        // into quit.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { typed.put(it.trim()) }
            typed.put("quit")
        }
        var service: ServiceController<CallForegroundService>? = null
        var shown = ""
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric only records service starts and stops, so the loop builds and destroys
            // the service itself and its notification exists while a call lasts.
            shadowOf(app).nextStartedService?.let { service = Robolectric.buildService(CallForegroundService::class.java, it).create().startCommand(0, 1) }
            shadowOf(app).nextStoppedService?.let { service?.destroy() }
            val screen = screen(activity.window.decorView)
            // Prints only changes, without the trailing separator.
            if (screen != shown) println(screen.removeSuffix(" | "))
            shown = screen
            // Waits up to 50 ms for input, then loops back to advance the looper again.
            val line = typed.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (line == "quit") break
            // The typed line is a view id name such as actionButton. An unknown name gives id 0,
            // findViewById returns null and the miss is printed.
            val id = activity.resources.getIdentifier(line, "id", activity.packageName)
            activity.findViewById<View>(id)?.performClick() ?: println("no view '$line'")
        }
        controller.pause().stop().destroy()
    }

    /**
     * Walks the visible tree depth-first, so a hidden group hides all its children. Each leaf is
     * written as its id name followed by its text or drawable name, plus (chosen) when selected
     * and (disabled) when disabled, and ends in " | ".
     */
    private fun screen(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).joinToString("") { screen(view.getChildAt(it)) }
        else -> {
            val name = view.resources.getResourceEntryName(view.id)
            val shows = when (view) {
                is TextView -> view.text
                is ImageView -> view.resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId)
                else -> ""
            }
            "$name: $shows" + (if (view.isSelected) " (chosen)" else "") + (if (view.isEnabled) "" else " (disabled)") + " | "
        }
    }
}
