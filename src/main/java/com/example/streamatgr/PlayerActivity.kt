/*
 * Full-screen player that shows whatever the server assigns to this device: a video stream in
 * ExoPlayer, an image through Glide, a web page in a WebView, or a server playlist of images and
 * videos. Credentials and the last assignment are read from the "sa_prefs" shared preferences, and
 * a WebSocket delivers stream_update, control and power messages, which are posted to the main
 * thread before they touch views or the player. playStream handles each new assignment: it saves
 * it, picks which view is visible, and records a pending seek that the ExoPlayer listener applies
 * at STATE_READY, so playback lines up with the server's start time. The heartbeat, the
 * waiting-message cycle and the playlist image timers are Runnables on one main-thread handler,
 * and onDestroy removes them, closes the socket and cancels the IO coroutine scope.
 */
package com.example.streamatgr

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.example.streamatgr.network.ApiClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Single activity that owns every view, the player, the socket and the timers; all mutable state
 * here is read and written on the main thread, because socket and coroutine results reach it only
 * through mainHandler.post.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PlayerActivity"
        /**
         * Time between the waiting messages shown while nothing is assigned.
         */
        private const val NO_STREAM_CYCLE_MS = 5000L
        /**
         * Period of the server heartbeat; the first one is sent one full interval after onCreate.
         */
        private const val HEARTBEAT_INTERVAL_MS = 30000L
        /**
         * Delay before a new socket is opened after a close or a failure.
         */
        private const val WS_RECONNECT_DELAY_MS = 5000L

        /** Languages cycled on the "no stream" overlay */
        private val NO_STREAM_MESSAGES = arrayOf(
            "Așteptare flux video…",            // Romanian
            "Waiting for stream…",              // English
            "Ожидание назначения потока…"        // Russian
        )

        /** Image file extensions for auto-detection fallback */
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    }

    // ── Views ────────────────────────────────────────────────────────────────
    private lateinit var playerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var webView: WebView
    private lateinit var noStreamOverlay: LinearLayout
    private lateinit var tvNoStreamMessage: TextView

    // ── Player ───────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null

    // ── State ────────────────────────────────────────────────────────────────
    private lateinit var token: String
    private lateinit var serverUrl: String
    private lateinit var deviceId: String
    /**
     * Shared by every timer and by all work handed over from the OkHttp and IO threads, so views
     * and the player are only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var noStreamLangIndex = 0
    /**
     * Holds the URL as received, before resolveUrl, so startPlaylist's check against it still
     * matches; blank means nothing is assigned.
     */
    private var currentStreamUrl: String = ""

    /**
     * The code compares this against "video", "image", "web" and "playlist"; it decides which view
     * a stop, power or lifecycle event acts on.
     */
    private var currentContentType: String = "video"
    /** Pending seek to apply once player is ready; -1 = no seek pending */
    private var pendingSeekMs = -1L

    /**
     * Server start time of the current assignment; 0 means unknown, and then retryPlay restarts
     * from the beginning instead of recomputing the position.
     */
    private var currentStreamStartedAt: Long = 0L   // epoch ms
    /**
     * Lets the STATE_READY handler add the time spent loading to the pending seek; 0 means no
     * correction.
     */
    private var seekRequestedAt: Long = 0L           // epoch ms when seekTo was called

    // ── Playlist state ───────────────────────────────────────────────────────
    private data class PlaylistItem(val url: String, val contentType: String, val duration: Int)

    /**
     * True from startPlaylist until stopPlaylist; it makes STATE_ENDED and player errors move to
     * the next item instead of looping or retrying.
     */
    private var isPlaylistMode = false
    private var playlistItems: List<PlaylistItem> = emptyList()
    /**
     * Index into playlistItems, kept in range by the modulo in advancePlaylist and by
     * findPlaylistPosition.
     */
    private var playlistIndex = 0
    /**
     * The pending timer that advances past an image item, kept so it can be cancelled before the
     * next item, on stop, on power off and in onDestroy.
     */
    private var playlistImageRunnable: Runnable? = null

    /**
     * Reposts itself after every run, so one post from onCreate keeps a beat every 30 s until
     * onDestroy removes it.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val prefs = getSharedPreferences("sa_prefs", MODE_PRIVATE)
            // With no token or server URL the activity clears prefs, opens login and returns,
            // leaving the views uninitialized, which is why onDestroy checks webView before using
            // it.
            token = prefs.getString("token", null) ?: run { goToLogin(); return }
            serverUrl = prefs.getString("serverUrl", null) ?: run { goToLogin(); return }
            // An empty device id is still sent in the socket query and the heartbeat.
            deviceId = prefs.getString("deviceId", "") ?: ""

            // The restored assignment is not played here; it lets a later "start" control, a retry
            // or power-on act on the last stream.
            currentStreamUrl = prefs.getString("streamUrl", "") ?: ""
            currentContentType = prefs.getString("contentType", "video") ?: "video"
            currentStreamStartedAt = prefs.getLong("startedAt", 0L)

            setContentView(R.layout.activity_player)
            hideSystemUi()

            playerView = findViewById(R.id.playerView)
            imageView = findViewById(R.id.imageView)
            webView = findViewById(R.id.webView)
            noStreamOverlay = findViewById(R.id.noStreamOverlay)
            tvNoStreamMessage = findViewById(R.id.tvNoStreamMessage)
            // This field is declared next to handlePower, which is its only user.
            powerOffOverlay = findViewById(R.id.powerOffOverlay)

            initWebView()
            initPlayer()
            // The screen always opens on the waiting overlay; playback begins only when a socket
            // message calls playStream or handleControl.
            showNoStream()
            connectWebSocket()
            mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
            UpdateManager(this, serverUrl, token).checkAndUpdate()
        } catch (e: Exception) {
            // Any failure during setup shows the exception and stack trace in a dialog whose OK
            // finishes the activity; if even the dialog cannot be shown, the activity just
            // finishes.
            try {
                AlertDialog.Builder(this)
                    .setTitle("Crash: ${e.javaClass.simpleName}")
                    .setMessage(e.stackTraceToString())
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .show()
            } catch (e1: Exception) {
                finish()
            }
        }
    }

    /**
     * Images do not use the player, so it is resumed only for other content when the activity
     * becomes visible again.
     */
    override fun onStart() {
        super.onStart()
        if (currentContentType != "image") player?.play()
    }

    /**
     * Pauses video while the activity is hidden; onStart resumes it.
     */
    override fun onStop() {
        super.onStop()
        if (currentContentType != "image") player?.pause()
    }

    override fun onDestroy() {
        // Cleared first so that onClosed, fired by the close below, does not schedule another
        // connection.
        wsRunning = false
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.removeCallbacks(noStreamRunnable)
        playlistImageRunnable?.let { mainHandler.removeCallbacks(it) }
        webSocket?.close(1000, "Activity destroyed")
        player?.release()
        player = null
        // Views are not set up when onCreate redirected to login
        if (::webView.isInitialized) webView.destroy()
        scope.cancel()
        super.onDestroy()
    }

    // ── System UI ─────────────────────────────────────────────────────────────

    private fun hideSystemUi() {
        // API 30 and up hide the bars through WindowInsetsController; older versions use the
        // deprecated immersive-sticky flags, which also let a swipe show the bars only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    /**
     * A dialog or a swipe can bring the bars back; hiding them again whenever focus returns keeps
     * the screen full-size.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    // ── WebView ───────────────────────────────────────────────────────────────

    @Suppress("SetJavaScriptEnabled")
    private fun initWebView() {
        // JavaScript and DOM storage are needed by the injected script and the pages themselves,
        // and media may start without a tap because no one interacts with the screen.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // A desktop Chrome user agent, so sites treat the WebView as a desktop browser.
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
        }
        // The client injects the UI-hiding script after each matching page load.
        webView.webViewClient = YouTubeUiHidingClient()
    }

    /**
     * Adds one style element with id __sa_style, creating it only once, that hides page chrome and
     * stretches the player to the viewport; each pass also scrolls to the top, resumes a paused
     * video and clicks a skip button if present. The pass runs once at once and then every second
     * for 15 more passes, about 15 s, to catch elements that render after the page finishes
     * loading.
     */
    private val YOUTUBE_HIDE_UI_JS = """
        (function() {
            var CSS = `
                html, body { overflow:hidden!important; background:#000!important; margin:0!important; padding:0!important; }
                ytd-masthead, #masthead-container, #masthead,
                ytd-mini-guide-renderer, #guide, #chips-wrapper,
                ytd-watch-metadata, #secondary, #secondary-inner,
                #below, #comments, #related,
                .ytp-chrome-top, .ytp-chrome-bottom,
                .ytp-watermark, .ytp-ce-element, .ytp-ad-overlay-container,
                .ytp-ad-text-overlay, .ad-showing .ytp-ad-skip-button-container,
                ytd-engagement-panel-section-list-renderer,
                tp-yt-paper-dialog { display:none!important; }
                #page-manager, ytd-app { margin:0!important; padding:0!important; }
                #columns { display:block!important; padding:0!important; margin:0!important; }
                #primary { width:100vw!important; max-width:100vw!important; min-width:0!important; padding:0!important; margin:0!important; }
                #player-container-outer, #player-container { padding:0!important; margin:0!important; width:100vw!important; }
                #movie_player { width:100vw!important; height:100vh!important; }
            `;
            function apply() {
                var el = document.getElementById('__sa_style');
                if (!el) {
                    el = document.createElement('style');
                    el.id = '__sa_style';
                    if (document.head) document.head.appendChild(el);
                }
                el.textContent = CSS;
                window.scrollTo(0, 0);
                var v = document.querySelector('video');
                if (v && v.paused) v.play();
                // Пропустить рекламу если есть кнопка
                var skip = document.querySelector('.ytp-skip-ad-button, .ytp-ad-skip-button');
                if (skip) skip.click();
            }
            apply();
            var n = 0;
            var t = setInterval(function() { apply(); if (++n >= 15) clearInterval(t); }, 1000);
        })();
    """.trimIndent()

    /**
     * Runs the script only on pages whose URL contains one of the two video domains; other pages
     * load untouched.
     */
    private inner class YouTubeUiHidingClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            if (url?.contains("youtube.com") == true || url?.contains("youtu.be") == true) {
                view?.evaluateJavascript(YOUTUBE_HIDE_UI_JS, null)
            }
        }
    }

    private fun extractYouTubeId(url: String): String? {
        val regex = Regex("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/)|youtu\\.be/)([\\w-]{11})")
        return regex.find(url)?.groupValues?.get(1)
    }

    /**
     * autoplay=1 asks the page to start playing on load.
     */
    private fun buildYouTubeWatchUrl(videoId: String): String =
        "https://www.youtube.com/watch?v=$videoId&autoplay=1"

    /**
     * The URL match ignores the hint, so a link to one of these hosts sent as "video" still opens
     * in the WebView rather than ExoPlayer.
     */
    private fun isWebUrl(url: String, contentType: String): Boolean {
        if (contentType == "web") return true
        val lower = url.lowercase()
        return lower.contains("youtube.com") || lower.contains("youtu.be") ||
               lower.contains("rutube.ru") || lower.contains("vk.com")
    }

    // ── ExoPlayer init ────────────────────────────────────────────────────────

    private fun initPlayer() {
        // REPEAT_MODE_ALL loops a single stream; playlist mode switches to REPEAT_MODE_OFF so
        // STATE_ENDED fires and the next item can start.
        player = ExoPlayer.Builder(this).build().also { exo ->
            playerView.player = exo
            exo.repeatMode = Player.REPEAT_MODE_ALL
            exo.playWhenReady = true

            exo.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player error: ${error.message}")
                    // Every playback error schedules another attempt 3 s later, with no limit on
                    // attempts.
                    mainHandler.postDelayed({ retryPlay() }, 3000L)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // In playlist mode the end of an item moves to the next one instead of
                    // applying any seek.
                    if (playbackState == Player.STATE_ENDED && isPlaylistMode) {
                        advancePlaylist()
                        return
                    }
                    // The pending seek is cleared before the early returns, so a live stream or
                    // one with unknown duration never seeks later with a stale value.
                    if (playbackState == Player.STATE_READY && pendingSeekMs >= 0L) {
                        var targetMs = pendingSeekMs
                        pendingSeekMs = -1L
                        // Live streams don't support timed seeks
                        if (exo.isCurrentMediaItemDynamic) return
                        // Available duration — needed for modulo looping
                        val duration = exo.duration.takeIf { it > 0 } ?: return
                        // Account for time spent loading (setMediaItem → STATE_READY)
                        if (seekRequestedAt > 0L && targetMs > 0L) {
                            // Loading time is added, then the position wraps around the video
                            // length; for example a target of 65,000 ms, 2,000 ms of loading and a
                            // 30,000 ms video give 67,000 % 30,000 = 7,000 ms.
                            targetMs += System.currentTimeMillis() - seekRequestedAt
                            seekRequestedAt = 0L
                        }
                        // Loop: map elapsed time to position within current video
                        val seekTo = targetMs % duration
                        // Positions within 1 s are left alone, so the approximate seek made before
                        // prepare does not cause a second visible jump.
                        if (Math.abs(exo.currentPosition - seekTo) > 1000L) {
                            exo.seekTo(seekTo)
                            Log.d(TAG, "Sync seek → ${seekTo}ms (elapsed=${targetMs}ms, duration=${duration}")
                        }
                    }
                }
            })
        }
    }

    // ── Playback ──────────────────────────────────────────────────────────────

    /** Returns contentType, auto-detecting from URL extension when hint is blank. */
    private fun detectContentType(url: String, hint: String): String {
        // A non-blank hint always wins, and callers pass "video" when the server sends none, so
        // guessing from the extension happens only for a blank hint.
        if (hint.isNotBlank()) return hint
        val ext = url.split("?").first().substringAfterLast('.', "").lowercase()
        return if (ext in IMAGE_EXTENSIONS) "image" else "video"
    }

    // Resolve relative server paths to full URLs
    private fun resolveUrl(url: String): String =
        if (url.startsWith("/")) serverUrl.trimEnd('/') + url else url

    /**
     * Entry point for every new assignment, from the socket, from retryPlay and from a start
     * control; elapsedMs of -1 means the position is derived from startedAt, and startedAt 0 means
     * unknown.
     */
    private fun playStream(url: String, contentTypeHint: String = "video", elapsedMs: Long = -1L, startedAt: Long = 0L) {
        // Any running playlist is stopped first so its image timer and STATE_ENDED handling cannot
        // advance over the new content.
        stopPlaylist()
        // A blank URL means unassigned: the saved stream and start time are cleared and the
        // waiting overlay returns.
        if (url.isBlank()) {
            currentStreamUrl = ""
            currentContentType = "video"
            getSharedPreferences("sa_prefs", MODE_PRIVATE).edit()
                .putString("streamUrl", "").putLong("startedAt", 0L).apply()
            showNoStream()
            return
        }

        val resolvedUrl = resolveUrl(url)
        val contentType = detectContentType(resolvedUrl, contentTypeHint)
        Log.d(TAG, "Playing: $resolvedUrl [$contentType] elapsedMs=$elapsedMs startedAt=$startedAt")
        currentStreamUrl = url
        currentContentType = contentType
        currentStreamStartedAt = startedAt
        // Saved so the next launch restores the assignment for later start, retry and power-on
        // handling.
        getSharedPreferences("sa_prefs", MODE_PRIVATE).edit()
            .putString("streamUrl", url).putString("contentType", contentType)
            .putLong("startedAt", startedAt).apply()
        noStreamOverlay.visibility = View.GONE
        stopNoStreamCycle()

        // A playlist hides every view until its fetched items decide which one to show.
        if (contentType == "playlist") {
            playerView.visibility = View.GONE
            imageView.visibility = View.GONE
            webView.visibility = View.GONE
            startPlaylist(url, elapsedMs)
            return
        }

        // The web check runs before the image check, so a web host wins even when the hint says
        // image.
        if (isWebUrl(resolvedUrl, contentType)) {
            player?.stop()
            playerView.visibility = View.GONE
            imageView.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // Recognized video links are rebuilt as a plain watch URL with autoplay; any other web
            // URL is loaded as given.
            val videoId = extractYouTubeId(resolvedUrl)
            if (videoId != null) {
                webView.loadUrl(buildYouTubeWatchUrl(videoId))
            } else {
                webView.loadUrl(resolvedUrl)
            }
        } else if (contentType == "image") {
            player?.stop()
            playerView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            webView.visibility = View.GONE
            Glide.with(this).load(resolvedUrl).into(imageView)
        } else {
            imageView.visibility = View.GONE
            webView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            // Compute target position from elapsed time (-1 = no seek)
            val videoPositionMs = when {
                elapsedMs >= 0 -> elapsedMs
                startedAt > 0 -> (System.currentTimeMillis() - startedAt).coerceAtLeast(0)
                else -> -1L
            }
            pendingSeekMs = videoPositionMs
            // The request time is recorded only for a positive position, so the STATE_READY
            // handler adds loading time only when there is a real seek.
            seekRequestedAt = if (videoPositionMs > 0) System.currentTimeMillis() else 0L
            val mediaItem = MediaItem.fromUri(resolvedUrl)
            player?.apply {
                setMediaItem(mediaItem)
                // The seek before prepare gives a rough start; the STATE_READY handler then
                // corrects it for loading time and wraps it around the video length.
                if (videoPositionMs > 0) seekTo(videoPositionMs)
                prepare()
                play()
            }
        }
    }

    /**
     * In playlist mode a failed item is skipped after a further 3 s, 6 s after the error;
     * otherwise the stream is replayed with its position recomputed from the saved start time, or
     * from the start when none is known.
     */
    private fun retryPlay() {
        if (isPlaylistMode) { mainHandler.postDelayed({ advancePlaylist() }, 3000L); return }
        if (currentStreamUrl.isNotBlank()) {
            val elapsed = if (currentStreamStartedAt > 0L)
                (System.currentTimeMillis() - currentStreamStartedAt).coerceAtLeast(0) else -1L
            playStream(currentStreamUrl, currentContentType, elapsed, currentStreamStartedAt)
        }
    }

    /**
     * Restarts the message cycle at the first language; removing the callback first keeps two
     * repost chains from running at once.
     */
    private fun showNoStream() {
        playerView.visibility = View.GONE
        imageView.visibility = View.GONE
        webView.visibility = View.GONE
        noStreamOverlay.visibility = View.VISIBLE
        noStreamLangIndex = 0
        tvNoStreamMessage.text = NO_STREAM_MESSAGES[0]
        mainHandler.removeCallbacks(noStreamRunnable)
        mainHandler.postDelayed(noStreamRunnable, NO_STREAM_CYCLE_MS)
    }

    /**
     * Steps through the three messages every 5 s, with the index going 0, 1, 2, 0, until
     * stopNoStreamCycle or onDestroy removes it.
     */
    private val noStreamRunnable = object : Runnable {
        override fun run() {
            noStreamLangIndex = (noStreamLangIndex + 1) % NO_STREAM_MESSAGES.size
            tvNoStreamMessage.text = NO_STREAM_MESSAGES[noStreamLangIndex]
            mainHandler.postDelayed(this, NO_STREAM_CYCLE_MS)
        }
    }

    private fun stopNoStreamCycle() = mainHandler.removeCallbacks(noStreamRunnable)

    // ── WebSocket ─────────────────────────────────────────────────────────────

    private var wsRunning = false
    private var webSocket: WebSocket? = null
    /**
     * Pings every 20 s, so a silently dropped connection ends in onFailure and a reconnect.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private fun connectWebSocket() {
        wsRunning = true
        val base = serverUrl.removePrefix("https://").removePrefix("http://")
        val scheme = if (serverUrl.startsWith("https")) "wss" else "ws"
        val fullWsUrl = "$scheme://$base?token=$token&deviceId=$deviceId"

        val request = Request.Builder().url(fullWsUrl).build()
        webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected")
            }

            // Runs on an OkHttp thread, so only parsing happens here; all actions are posted to
            // the main thread. Unknown message types are ignored, and malformed JSON is logged and
            // dropped.
            override fun onMessage(ws: WebSocket, text: String) {
                Log.d(TAG, "WS message: $text")
                try {
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "stream_update" -> {
                            val url = json.optString("url", "")
                            val type = json.optString("contentType", "video")
                            val startedAt = json.optLong("startedAt", 0L)
                            // An absent elapsedMs becomes -1, so playStream falls back to
                            // computing the position from startedAt.
                            val elapsedMs = json.optLong("elapsedMs", -1L)
                            mainHandler.post { playStream(url, type, elapsedMs, startedAt) }
                        }
                        "control" -> {
                            val action = json.optString("action", "")
                            val startedAt = json.optLong("startedAt", 0L)
                            val elapsedMs = json.optLong("elapsedMs", -1L)
                            mainHandler.post { handleControl(action, elapsedMs, startedAt) }
                        }
                        "power" -> {
                            val action = json.optString("action", "")
                            mainHandler.post { handlePower(action) }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "WS parse error: ${e.message}")
                }
            }

            // A clean close and a failure both reconnect after 5 s, and scheduleReconnect does
            // nothing once onDestroy has cleared wsRunning.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $reason")
                scheduleReconnect()
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    /**
     * Stop acts on the current content type: a web page is blanked and covered by the overlay, an
     * image is hidden, and video is only paused, keeping its position; start replays the saved
     * stream at its server position. A start with no saved stream does nothing.
     */
    private fun handleControl(action: String, elapsedMs: Long = -1L, startedAt: Long = 0L) {
        Log.d(TAG, "Control: $action elapsedMs=$elapsedMs startedAt=$startedAt")
        if (action == "stop") {
            // Cleared so a pending STATE_READY after a stop does not jump the paused video.
            pendingSeekMs = -1L
            playlistImageRunnable?.let { mainHandler.removeCallbacks(it) }
            if (isWebUrl(currentStreamUrl, currentContentType)) {
                webView.loadUrl("about:blank")
                webView.visibility = View.GONE
                noStreamOverlay.visibility = View.VISIBLE
            } else if (currentContentType == "image") {
                imageView.visibility = View.GONE
                noStreamOverlay.visibility = View.VISIBLE
            } else {
                player?.pause()
            }
        } else if (action == "start" && currentStreamUrl.isNotBlank()) {
            // A start time sent with the control replaces the saved one; otherwise the saved one
            // is used.
            val ts = if (startedAt > 0) startedAt else currentStreamStartedAt
            playStream(currentStreamUrl, currentContentType, elapsedMs, ts)
        }
    }

    private lateinit var powerOffOverlay: View

    /**
     * Off keeps the app running but covers the screen, pauses video, the web page and any image
     * timer, and sets window brightness to 0.01 instead of turning the screen off; on restores the
     * system brightness and resumes what was paused.
     */
    private fun handlePower(action: String) {
        Log.d(TAG, "Power: $action")
        if (action == "off") {
            powerOffOverlay.visibility = View.VISIBLE
            player?.pause()
            playlistImageRunnable?.let { mainHandler.removeCallbacks(it) }
            webView.onPause()
            val lp = window.attributes
            lp.screenBrightness = 0.01f
            window.attributes = lp
        } else if (action == "on") {
            powerOffOverlay.visibility = View.GONE
            webView.onResume()
            val lp = window.attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            window.attributes = lp
            // The image timer was removed at power off, so the current image item is shown again
            // with its full duration to restart its advance.
            if (isPlaylistMode && playlistItems.getOrNull(playlistIndex)?.contentType == "image") playPlaylistItem()
            // The player is resumed only for video content; web pages were resumed above and
            // images do not use the player.
            if (currentStreamUrl.isNotBlank() && !isWebUrl(currentStreamUrl, currentContentType)
                && currentContentType != "image") {
                player?.play()
            }
        }
    }

    /**
     * Reconnects keep going every 5 s while the activity is alive, with no limit on attempts.
     */
    private fun scheduleReconnect() {
        if (wsRunning) {
            mainHandler.postDelayed({ connectWebSocket() }, WS_RECONNECT_DELAY_MS)
        }
    }

    // ── Heartbeat ─────────────────────────────────────────────────────────────

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Runs on the IO scope so the network call stays off the main thread; a failure is only
     * logged, and the next beat is still scheduled by heartbeatRunnable.
     */
    private fun sendHeartbeat() {
        scope.launch {
            try {
                val api = ApiClient.get(serverUrl)
                api.heartbeat("Bearer $token", deviceId)
            } catch (e: Exception) {
                Log.w(TAG, "Heartbeat failed: ${e.message}")
            }
        }
    }

    // ── Playlist playback ─────────────────────────────────────────────────────

    private fun startPlaylist(playlistUrl: String, elapsedMs: Long = -1L) {
        // The playlist id is the last path segment: "/api/playlists/42/" gives "42".
        val playlistId = playlistUrl.trimEnd('/').substringAfterLast('/')
        isPlaylistMode = true
        val requestedAt = System.currentTimeMillis()
        // False once a stream chosen while the playlist was loading replaced it
        val isCurrent = { isPlaylistMode && currentStreamUrl == playlistUrl }
        // The playlist is fetched on IO and applied on the main thread; isCurrent drops the result
        // if another stream or a stop of playlist mode came in meanwhile.
        scope.launch {
            try {
                val api = ApiClient.get(serverUrl)
                val resp = api.getPlaylist("Bearer $token", playlistId)
                // A non-success response or a missing body ends in the catch below and shows the
                // waiting overlay; items with a non-positive duration get 10 s, so every item has
                // a positive duration.
                if (!resp.isSuccessful) throw Exception("HTTP ${resp.code()}")
                val items = (resp.body()?.items ?: throw Exception("Empty playlist response"))
                    .map { PlaylistItem(resolveUrl(it.url), it.contentType, if (it.duration > 0) it.duration else 10) }
                mainHandler.post {
                    if (!isCurrent()) return@post
                    // An empty playlist shows the waiting overlay.
                    if (items.isEmpty()) { showNoStream(); return@post }
                    playlistItems = items
                    // Repeat is turned off so each video item ends and fires STATE_ENDED.
                    player?.repeatMode = Player.REPEAT_MODE_OFF
                    // Sync to current position if all items have a known duration
                    val allHaveDuration = items.all { it.duration > 0 }
                    // Because every mapped item has a positive duration, syncing happens whenever
                    // the server sent a positive elapsed time; otherwise play starts at the first
                    // item.
                    if (elapsedMs > 0 && allHaveDuration) {
                        // Account for time spent loading the playlist JSON
                        val totalElapsedMs = elapsedMs + (System.currentTimeMillis() - requestedAt)
                        val (idx, offset) = findPlaylistPosition(items, totalElapsedMs)
                        playlistIndex = idx
                        Log.d(TAG, "Playlist sync: idx=$idx offset=${offset}ms (elapsed=${totalElapsedMs}")
                        playPlaylistItem(offset)
                    } else {
                        playlistIndex = 0
                        playPlaylistItem()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Playlist fetch failed: ${e.message}")
                // A failed fetch shows the waiting overlay only if this playlist is still the
                // current assignment.
                mainHandler.post { if (isCurrent()) showNoStream() }
            }
        }
    }

    /** Returns (itemIndex, offsetMs) for given elapsed time — loops if needed. */
    private fun findPlaylistPosition(items: List<PlaylistItem>, elapsedMs: Long): Pair<Int, Long> {
        // Walks the items' cumulative durations after wrapping the elapsed time around the cycle
        // length; for example durations of 10, 20 and 5 s give 35,000 ms, and 47,000 ms elapsed
        // gives position 12,000, which falls in item 1 at offset 2,000.
        val totalMs = items.sumOf { it.duration * 1000L }
        // Guards the modulo below against a zero total.
        if (totalMs <= 0) return Pair(0, 0L)
        val posInCycle = elapsedMs % totalMs
        var cumulative = 0L
        for (i in items.indices) {
            val durationMs = items[i].duration * 1000L
            if (posInCycle < cumulative + durationMs) return Pair(i, posInCycle - cumulative)
            cumulative += durationMs
        }
        // Reached only if no item's range contains the position.
        return Pair(0, 0L)
    }

    /**
     * Shows the item at playlistIndex; images advance on a timer for their listed duration, while
     * videos advance only on STATE_ENDED, so a video's listed duration is used only for position
     * sync.
     */
    private fun playPlaylistItem(offsetMs: Long = 0L) {
        // Cancels the previous image timer so a timer and a new item cannot both advance the
        // playlist.
        playlistImageRunnable?.let { mainHandler.removeCallbacks(it) }
        if (playlistItems.isEmpty()) return
        val item = playlistItems[playlistIndex]
        Log.d(TAG, "Playlist [${playlistIndex}/${playlistItems.size}]: ${item.url} [${item.contentType}] offset=${offsetMs}")
        noStreamOverlay.visibility = View.GONE
        stopNoStreamCycle()

        if (item.contentType == "image") {
            player?.stop()
            playerView.visibility = View.GONE
            webView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            Glide.with(this).load(item.url).into(imageView)
            // Remaining time on an image is its duration minus the offset, at least 1 s; for
            // example a 10 s image entered at 9,500 ms stays for 1,000 ms, not 500.
            val remaining = (item.duration * 1000L - offsetMs).coerceAtLeast(1000L)
            playlistImageRunnable = Runnable { advancePlaylist() }
            mainHandler.postDelayed(playlistImageRunnable!!, remaining)
        } else {
            imageView.visibility = View.GONE
            webView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            // STATE_READY listener applies these offsets once ExoPlayer is ready
            pendingSeekMs = if (offsetMs > 0) offsetMs else -1L
            seekRequestedAt = if (offsetMs > 0) System.currentTimeMillis() else 0L
            player?.apply {
                // Set on every item, since playStream's stopPlaylist and the restart paths can
                // leave the player looping.
                repeatMode = Player.REPEAT_MODE_OFF
                setMediaItem(MediaItem.fromUri(item.url))
                if (offsetMs > 0) seekTo(offsetMs)
                prepare()
                play()
            }
        }
    }

    /**
     * Wraps from the last item to the first, so a playlist repeats until a new assignment arrives.
     */
    private fun advancePlaylist() {
        if (playlistItems.isEmpty()) return
        playlistIndex = (playlistIndex + 1) % playlistItems.size
        playPlaylistItem()
    }

    /**
     * Restores single-stream looping and cancels the image timer; it does nothing when no playlist
     * is active.
     */
    private fun stopPlaylist() {
        if (!isPlaylistMode) return
        isPlaylistMode = false
        playlistItems = emptyList()
        playlistIndex = 0
        playlistImageRunnable?.let { mainHandler.removeCallbacks(it) }
        playlistImageRunnable = null
        player?.repeatMode = Player.REPEAT_MODE_ALL
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    private fun goToLogin() {
        // Clears every saved value, including the assignment, before opening login and finishing
        // this activity.
        getSharedPreferences("sa_prefs", MODE_PRIVATE).edit().clear().apply()
        startActivity(android.content.Intent(this, LoginActivity::class.java))
        finish()
    }
}
