package com.example.streamatgr

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

const val EMAIL = "operator@example.com"
const val PASSWORD = "secret123"

/** Settings of the stand-in server as tests use them; %s is the app's newest versionCode. */
val SETTINGS = """
    {"users": [{"email": "$EMAIL", "password": "$PASSWORD"}],
     "assignment": {"streamUrl": "/media/a.mp4", "contentType": "video"},
     "playlists": {"7": {"items": [
         {"url": "/media/a.png", "contentType": "image", "duration": 2},
         {"url": "/media/b.mp4", "contentType": "video", "duration": 4}]}},
     "app": {"versionCode": %s, "apk": "app.apk"},
     "media": "."}
""".trimIndent()

fun startStub(dir: File, versionCode: Int = 1): StubServer {
    File(dir, "app.apk").writeText("APK bytes")
    val settings = File(dir, "server.json").apply { writeText(SETTINGS.format(versionCode)) }
    return StubServer(settings).start()
}

/** Runs the main looper (unless not [idle]) until [done] holds, while real time passes for the app's threads. */
fun waitUntil(seconds: Int = 10, idle: Boolean = true, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $seconds s")
        Thread.sleep(20)
    }
}

/** Types the sign-in into LoginActivity and clicks the button, as a user does; waits for the answer. */
fun signIn(serverUrl: String, email: String = EMAIL, password: String = PASSWORD): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etServerUrl).setText(serverUrl)
    login.findViewById<EditText>(R.id.etEmail).setText(email)
    login.findViewById<EditText>(R.id.etPassword).setText(password)
    login.findViewById<android.view.View>(R.id.btnLogin).performClick()
    waitUntil { login.isFinishing || login.findViewById<android.view.View>(R.id.btnLogin).isEnabled }
    return login
}

/** Signs in against [stub] and starts the player from the intent that sign-in started. */
fun startPlayer(stub: StubServer): PlayerActivity {
    val next: Intent = shadowOf(signIn(stub.url())).nextStartedActivity
    return Robolectric.buildActivity(PlayerActivity::class.java, next).setup().get()
}

/** Sends [message] through the stand-in's operator endpoint, once the player's socket is open. */
fun push(stub: StubServer, message: String) = waitUntil { send(stub, message) }

/** Sends [message] once, without running the main looper; true when the player's socket took it. */
fun send(stub: StubServer, message: String): Boolean {
    val request = Request.Builder().url(stub.url() + "/admin/push")
        .post(message.toRequestBody("application/json".toMediaType())).build()
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() == """{"sent":1}""" }
}
