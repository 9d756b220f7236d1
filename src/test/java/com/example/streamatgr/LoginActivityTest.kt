/*
 * Exercises LoginActivity through its real form under Robolectric. The tests cover validation
 * messages and a sign-in against StubServer that must store the session and open PlayerActivity.
 * They also cover failures for a wrong password and an unreachable server, and skipping the form
 * when a session is already saved. Sign-ins go through signIn, which waits until the activity
 * finishes or its button is enabled again.
 */
package com.example.streamatgr

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.net.ServerSocket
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

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @get:Rule val folder = TemporaryFolder()

    /**
     * Gives a TextInputLayout's error as a String, or null when none is set.
     */
    private fun LoginActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    /**
     * Gives tvError's text only while it is visible. A hidden view yields the string "null", since
     * toString is called on the null result.
     */
    private fun LoginActivity.shownError() =
        findViewById<TextView>(R.id.tvError).takeIf { it.visibility == View.VISIBLE }?.text.toString()

    @Test
    fun formShowsEveryFieldErrorAtOnce() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With every field empty, one click must flag all three fields at once, not only the
        // first.
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Введите адрес сервера", login.error(R.id.tilServerUrl))
        assertEquals("Введите email", login.error(R.id.tilEmail))
        assertEquals("Введите пароль", login.error(R.id.tilPassword))

        val bad = signIn("http://localhost", email = "not-an-email", password = "12345")
        assertNull(bad.error(R.id.tilServerUrl))
        assertEquals("Неверный формат email", bad.error(R.id.tilEmail))
        assertEquals("Минимум 6 символов", bad.error(R.id.tilPassword))
    }

    @Test
    fun signInSavesTheSessionAndOpensThePlayer() {
        // startStub writes server.json and app.apk into the temporary folder and starts the server
        // on a free port.
        val stub = startStub(folder.root)
        val login = signIn(stub.url())
        assertEquals(PlayerActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        val prefs = login.getSharedPreferences("sa_prefs", Context.MODE_PRIVATE)
        // Each login answers a fresh random token, so only a non-empty value can be checked.
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
        // The URL is stored as typed, without a trailing slash, which is the form stub.url()
        // returns.
        assertEquals(stub.url(), prefs.getString("serverUrl", null))
        assertTrue(prefs.getString("deviceId", null) != null)
        // These are the assignment the register endpoint returns from SETTINGS, so sign-in must
        // also register the device.
        assertEquals("/media/a.mp4", prefs.getString("streamUrl", null))
        assertEquals("video", prefs.getString("contentType", null))
        stub.server.shutdown()
    }

    @Test
    fun failedSignInShowsWhy() {
        val stub = startStub(folder.root)
        // The stub answers 401 when no user matches both email and password.
        val wrong = signIn(stub.url(), password = "wrong-password")
        assertEquals("Неверный email или пароль", wrong.shownError())
        // The button must be enabled again so the user can retry.
        assertTrue(wrong.findViewById<View>(R.id.btnLogin).isEnabled)
        stub.server.shutdown()

        // Binding port 0 and closing the socket gives a port that was just free, so connecting
        // there is refused.
        val freePort = ServerSocket(0).use { it.localPort }
        val unreachable = signIn("http://127.0.0.1:$freePort")
        // The shown text doubles as the assertion message, so a failure reports what was
        // displayed.
        assertTrue(unreachable.shownError(), unreachable.shownError().startsWith("Ошибка подключения: "))
    }

    @Test
    fun savedSessionSkipsTheForm() {
        // A token and serverUrl alone count as a saved session here. No deviceId or stream is
        // stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("sa_prefs", Context.MODE_PRIVATE).edit()
            .putString("token", "t").putString("serverUrl", "http://localhost").apply()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(PlayerActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // A null button means the form's layout was never set before the activity moved on.
        assertNull(login.findViewById<View>(R.id.btnLogin))
        assertTrue(login.isFinishing)
    }
}
