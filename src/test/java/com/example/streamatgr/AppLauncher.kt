/*
 * Drives the real app against a running server from one Robolectric test. It fills in the sign-in
 * form from system properties and clicks sign-in. If an activity was started, it builds
 * PlayerActivity from that intent and lets it run for a set number of seconds. It then prints
 * which of the player's views are visible and the waiting text, and tears the activity down.
 * Nothing is asserted: results and the app's logs go to standard output.
 */
package com.example.streamatgr

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the host's part under Robolectric. Run on demand (see the README) with
 * -Dserver=URL -Demail=… -Dpassword=… -Dseconds=N.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    /**
     * Shadow of the main looper. Work the app posts to the main thread runs only when run advances
     * it.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /** Runs the main looper in step with real time until [done] holds or [seconds] pass. */
    private fun run(seconds: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + seconds * 1000
        var last = System.currentTimeMillis()
        // done is checked before each pass, so a condition that already holds returns at once
        // without advancing the looper.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // Each pass sleeps about 50 ms so network threads make progress, then moves the
            // looper's clock by exactly the real time that passed. Delayed posts such as timers
            // therefore fire close to when they would on a device.
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    @Test
    fun start() {
        // Sends android.util.Log output to the console so the app's logs appear among the prints.
        ShadowLog.stream = System.out
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
        // setup() takes the activity through create, start and resume, so the form's views exist
        // before text is typed.
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // Missing properties fall back to a local server on port 8080 and to empty credentials.
        login.findViewById<EditText>(R.id.etServerUrl).setText(System.getProperty("server", "http://localhost:8080"))
        login.findViewById<EditText>(R.id.etEmail).setText(System.getProperty("email", ""))
        login.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password", ""))
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Waits up to 30 s. Sign-in is over once an activity was started or the button is enabled
        // again after a failure.
        run(30) { shadowOf(login).peekNextStartedActivity() != null || login.findViewById<View>(R.id.btnLogin).isEnabled }

        // nextStartedActivity takes the intent off the queue, unlike the peek used while waiting.
        val next = shadowOf(login).nextStartedActivity
        if (next == null) {
            // The field errors and the general error text together show why sign-in stopped.
            val fieldErrors = listOf(R.id.tilServerUrl, R.id.tilEmail, R.id.tilPassword)
                .mapNotNull { login.findViewById<TextInputLayout>(it).error }
            println("Sign-in failed: ${login.findViewById<TextView>(R.id.tvError).text} $fieldErrors")
            return
        }
        println("Started ${next.component?.className}")
        // The player is built from the captured intent, so it receives whatever sign-in put there.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, next).setup()
        val player = controller.get()
        // Real-time run, 60 s by default, so the player's socket and timers can act.
        run(System.getProperty("seconds", "60").toLong())
        for ((name, id) in listOf("playerView" to R.id.playerView, "imageView" to R.id.imageView,
                "webView" to R.id.webView, "noStreamOverlay" to R.id.noStreamOverlay, "powerOffOverlay" to R.id.powerOffOverlay)) {
            println("$name visible: ${player.findViewById<View>(id).visibility == View.VISIBLE}")
        }
        println("overlay text: ${player.findViewById<TextView>(R.id.tvNoStreamMessage).text}")
        // Pause, stop and destroy in this order let the activity release what it opened.
        controller.pause().stop().destroy()
    }
}
