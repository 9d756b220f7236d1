/*
 * Runs PlayerActivity signed in against a live StubServer and drives it with JSON messages pushed
 * through /admin/push to the player's WebSocket. Each test then checks which view shows, what URL
 * is loaded, and what is saved or logged. Every case starts with player(), which signs in, starts
 * the player and requires the waiting overlay with no crash dialog. The main looper's clock moves
 * only through idleFor or waitUntil, while network threads run in real time. Waits therefore pair
 * real sleeps with looper steps. The stub is shut down after each test.
 */
package com.example.streamatgr

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    @get:Rule val folder = TemporaryFolder()
    private var stub: StubServer? = null

    @After
    fun stopStub() {
        stub?.server?.shutdown()
    }

    private fun player(versionCode: Int = 1): PlayerActivity {
        // versionCode is what the server reports as newest. These tests treat 1 as the build under
        // test: 2 leads to the installer and 1 does not.
        stub = startStub(folder.root, versionCode)
        val player = startPlayer(stub!!)
        assertTrue(player.visible(R.id.noStreamOverlay))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        return player
    }

    private fun PlayerActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * URI of the item loaded in the media3 player behind playerView. Gives "null" when no player
     * or item is set.
     */
    private fun PlayerActivity.mediaUri() =
        findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * Counts PlayerActivity log lines that start with prefix, so repeated messages raise the
     * count.
     */
    private fun logged(prefix: String) = ShadowLog.getLogsForTag("PlayerActivity").count { it.msg.startsWith(prefix) }

    /**
     * Moves the main looper's clock forward and runs every task due in that span. Other threads
     * get no extra real time from this.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun noSessionGoesBackToSignIn() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sa_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("serverUrl", "http://localhost").apply()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        assertTrue(prefs.all.isEmpty())
        assertTrue(player.isFinishing)
    }

    @Test
    fun waitingScreenCyclesItsLanguages() {
        val player = player()
        val message = player.findViewById<TextView>(R.id.tvNoStreamMessage)
        // The first text is Romanian, and 5 looper seconds later the English one is expected, so
        // the rotation follows the main looper's clock.
        assertEquals("Așteptare flux video…", message.text.toString())
        idleFor(5)
        assertEquals("Waiting for stream…", message.text.toString())
    }

    @Test
    fun streamUpdatePlaysEachKindAndIsSaved() {
        val player = player()
        val url = stub!!.url()
        push(stub!!, """{"type":"stream_update","url":"/media/a.mp4","contentType":"video","elapsedMs":0}""")
        waitUntil { player.visible(R.id.playerView) }
        assertEquals("$url/media/a.mp4", player.mediaUri())
        assertTrue(!player.visible(R.id.noStreamOverlay) && !player.visible(R.id.webView))
        val prefs = player.getSharedPreferences("sa_prefs", Context.MODE_PRIVATE)
        assertEquals("/media/a.mp4", prefs.getString("streamUrl", null))

        // With contentType empty, the .png suffix must be taken as an image. The inferred "image"
        // is what gets saved, not the empty string.
        push(stub!!, """{"type":"stream_update","url":"/media/a.png","contentType":""}""")
        waitUntil { player.visible(R.id.imageView) }
        assertTrue(!player.visible(R.id.playerView))
        assertEquals("image", prefs.getString("contentType", null))

        // The short link is expected to become a full watch URL with autoplay=1.
        push(stub!!, """{"type":"stream_update","url":"https://youtu.be/dQw4w9WgXcQ","contentType":"web"}""")
        waitUntil { player.visible(R.id.webView) }
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ&autoplay=1",
            shadowOf(player.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // Other web URLs load unchanged. The wait is on lastLoadedUrl because the WebView is
        // already visible.
        push(stub!!, """{"type":"stream_update","url":"https://example.com/board","contentType":"web"}""")
        waitUntil { shadowOf(player.findViewById<WebView>(R.id.webView)).lastLoadedUrl == "https://example.com/board" }

        // An empty URL brings back the waiting overlay even though contentType says video.
        push(stub!!, """{"type":"stream_update","url":"","contentType":"video"}""")
        waitUntil { player.visible(R.id.noStreamOverlay) }
        assertTrue(!player.visible(R.id.webView))
    }

    @Test
    fun playlistIsFetchedAndCycled() {
        val player = player()
        // The trailing slash must still lead to playlist 7. Its first item, a.png, shows first.
        push(stub!!, """{"type":"stream_update","url":"/api/playlists/7/","contentType":"playlist"}""")
        waitUntil { player.visible(R.id.imageView) }
        // Item 0 has duration 2 in SETTINGS, so 2 looper seconds must move on to b.mp4.
        idleFor(2)
        assertTrue(player.visible(R.id.playerView) && !player.visible(R.id.imageView))
        assertEquals("${stub!!.url()}/media/b.mp4", player.mediaUri())

        // An unknown playlist (404) falls back to the waiting screen.
        push(stub!!, """{"type":"stream_update","url":"/api/playlists/99","contentType":"playlist"}""")
        // Playlist 99 is not in SETTINGS, so the stub answers 404.
        waitUntil { player.visible(R.id.noStreamOverlay) }
    }

    @Test
    fun streamChosenWhileThePlaylistLoadsStays() {
        val player = player()
        // push retries until a socket takes the ping, so the socket is known to be open and the
        // two sends below reach it on the first try.
        push(stub!!, """{"type":"ping"}""")
        // Both messages are queued before the main thread runs the first.
        send(stub!!, """{"type":"stream_update","url":"/api/playlists/7","contentType":"playlist"}""")
        send(stub!!, """{"type":"stream_update","url":"/media/a.mp4","contentType":"video"}""")
        // The main looper stays still while all three messages, the ping included, are logged as
        // "WS message". Both updates are then queued before either runs.
        waitUntil(idle = false) { logged("WS message") == 3 }
        // One pass runs the queued work in order: the playlist fetch starts, then the video update
        // is handled.
        idleFor(0)
        // Pops the stub's recorded requests until the playlist fetch appears, proving it really
        // went out.
        waitUntil { stub!!.server.takeRequest(100, TimeUnit.MILLISECONDS)?.path?.startsWith("/api/playlists/7") == true }
        // Gives the playlist response real time to arrive and a looper second to be handled. The
        // late playlist must not replace the video chosen after it.
        Thread.sleep(500)
        idleFor(1)
        assertTrue(player.visible(R.id.playerView) && !player.visible(R.id.imageView))
        assertEquals("${stub!!.url()}/media/a.mp4", player.mediaUri())
    }

    @Test
    fun controlStopsAndRestartsTheStream() {
        val player = player()
        push(stub!!, """{"type":"stream_update","url":"/media/a.png","contentType":"image"}""")
        waitUntil { player.visible(R.id.imageView) }
        push(stub!!, """{"type":"control","action":"stop"}""")
        waitUntil { player.visible(R.id.noStreamOverlay) }
        assertTrue(!player.visible(R.id.imageView))
        // start shows the same image again, so the stream is kept across stop.
        push(stub!!, """{"type":"control","action":"start"}""")
        waitUntil { player.visible(R.id.imageView) && !player.visible(R.id.noStreamOverlay) }

        // Stop halts a playlist on its image item: the next item does not start.
        push(stub!!, """{"type":"stream_update","url":"/api/playlists/7","contentType":"playlist"}""")
        // Waits for item 0 of 2, the image, to start before stopping.
        waitUntil { logged("Playlist [0/2]") > 0 }
        push(stub!!, """{"type":"control","action":"stop"}""")
        // The count includes the earlier stop, so 2 means this stop was handled.
        waitUntil { logged("Control: stop") == 2 }
        // 3 looper seconds pass the image's 2 s, so without the halt b.mp4 would have started.
        idleFor(3)
        assertTrue(!player.visible(R.id.playerView))

        // Stop leaves the web page, so its sound ends; start loads it again.
        val web = shadowOf(player.findViewById<WebView>(R.id.webView))
        push(stub!!, """{"type":"stream_update","url":"https://example.com/board","contentType":"web"}""")
        waitUntil { web.lastLoadedUrl == "https://example.com/board" }
        push(stub!!, """{"type":"control","action":"stop"}""")
        // Loading about:blank on stop is what is expected to end the page's sound.
        waitUntil { web.lastLoadedUrl == "about:blank" }
        push(stub!!, """{"type":"control","action":"start"}""")
        waitUntil { web.lastLoadedUrl == "https://example.com/board" }

        push(stub!!, """{"type":"stream_update","url":"/media/a.mp4","contentType":"video"}""")
        waitUntil { player.visible(R.id.playerView) }
        // Captured so stop and start can be checked on the same player through playWhenReady.
        val exo = player.findViewById<PlayerView>(R.id.playerView).player!!
        push(stub!!, """{"type":"control","action":"stop"}""")
        waitUntil { !exo.playWhenReady }
        // Only playWhenReady is checked after this start, not the playback position.
        push(stub!!, """{"type":"control","action":"start","elapsedMs":0}""")
        waitUntil { exo.playWhenReady }
    }

    @Test
    fun powerOffBlacksOutAndOnRestores() {
        val player = player()
        push(stub!!, """{"type":"power","action":"off"}""")
        waitUntil { player.visible(R.id.powerOffOverlay) }
        // Power off sets brightness to 0.01. -1 is BRIGHTNESS_OVERRIDE_NONE, which returns control
        // of brightness to the system.
        assertEquals(0.01f, player.window.attributes.screenBrightness)
        push(stub!!, """{"type":"power","action":"on"}""")
        waitUntil { !player.visible(R.id.powerOffOverlay) }
        assertEquals(-1f, player.window.attributes.screenBrightness)

        // A playlist holds on its image item while off, and goes on after power on.
        push(stub!!, """{"type":"stream_update","url":"/api/playlists/7","contentType":"playlist"}""")
        waitUntil { player.visible(R.id.imageView) }
        push(stub!!, """{"type":"power","action":"off"}""")
        waitUntil { player.visible(R.id.powerOffOverlay) }
        // 3 looper seconds pass the image's 2 s, yet the image must still show while power is off.
        idleFor(3)
        assertTrue(player.visible(R.id.imageView) && !player.visible(R.id.playerView))
        push(stub!!, """{"type":"power","action":"on"}""")
        waitUntil { !player.visible(R.id.powerOffOverlay) }
        // 2 looper seconds, the image's full duration, are enough for the next item after power
        // on.
        idleFor(2)
        assertTrue(player.visible(R.id.playerView))
    }

    @Test
    fun heartbeatReachesTheServerEvery30Seconds() {
        val player = player()
        // The deviceId saved at sign-in is what the heartbeat path must carry.
        val deviceId = player.getSharedPreferences("sa_prefs", Context.MODE_PRIVATE).getString("deviceId", null)
        // No heartbeat may have reached the stub by 29 looper seconds, with a real pause for any
        // request already in flight.
        idleFor(29)
        Thread.sleep(300)
        assertTrue(stub!!.heartbeats.isEmpty())
        // The 30th second makes the heartbeat due, and waitUntil then gives the HTTP call real
        // time.
        idleFor(1)
        waitUntil { stub!!.heartbeats.containsKey(deviceId) }
    }

    @Test
    fun newerBuildIsDownloadedAndHandedToTheInstaller() {
        // The server offers 2, so the update check is expected to download the APK and start the
        // installer with no further input.
        val player = player(versionCode = 2)
        // Peeks without consuming the intent, so it can be taken and inspected next.
        waitUntil { shadowOf(player).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val intent = shadowOf(player).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The authority is the package name plus ".fileprovider", as UpdateManager builds it.
        assertEquals("com.example.streamatgr.fileprovider", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // update.apk in cacheDir must hold exactly the bytes startStub wrote as app.apk.
        assertEquals("APK bytes", File(player.cacheDir, "update.apk").readText())
    }

    @Test
    fun sameBuildStartsNoInstaller() {
        val player = player(versionCode = 1)
        // Any UpdateManager log means the check has ended. Equal codes log "Up to date" and start
        // nothing.
        waitUntil { ShadowLog.getLogsForTag("UpdateManager").isNotEmpty() }
        assertNull(shadowOf(player).peekNextStartedActivity())
    }

    @Test
    fun startFailureShowsTheCrashDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sa_prefs", Context.MODE_PRIVATE).edit()
            .putString("token", "t").putString("serverUrl", "http://").apply()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).title.startsWith("Crash: "))
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ok.text == "OK" && ok.visibility == View.VISIBLE)
        ok.performClick()
        // Runs the work posted by the click so that finishing takes effect.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isFinishing)
    }
}
