/*
 * Signs a user in to a server whose address is typed at runtime, registers the device, then hands
 * off to PlayerActivity. onCreate skips the form when the "sa_prefs" store already holds a token.
 * Otherwise the button runs validate, and performLogin runs only if every field passes.
 * performLogin runs login and device registration in sequence on the IO dispatcher inside
 * lifecycleScope, writes token, server URL, device id, stream URL and content type to the same
 * preferences, and starts the player. setLoading and showError drive the button, progress bar and
 * error text around that request.
 */
package com.example.streamatgr

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.streamatgr.network.ApiClient
import com.example.streamatgr.network.LoginRequest
import com.example.streamatgr.network.RegisterDeviceRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var tilServerUrl: TextInputLayout
    private lateinit var tilEmail: TextInputLayout
    private lateinit var tilPassword: TextInputLayout
    private lateinit var etServerUrl: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Если уже есть токен — сразу открываем плеер
        val prefs = getSharedPreferences("sa_prefs", MODE_PRIVATE)
        // None of the view fields are assigned on this path, because the return comes before
        // setContentView; startPlayer finishes the activity right away.
        if (prefs.getString("token", null) != null) {
            startPlayer()
            return
        }

        setContentView(R.layout.activity_login)

        tilServerUrl  = findViewById(R.id.tilServerUrl)
        tilEmail      = findViewById(R.id.tilEmail)
        tilPassword   = findViewById(R.id.tilPassword)
        etServerUrl   = findViewById(R.id.etServerUrl)
        etEmail       = findViewById(R.id.etEmail)
        etPassword    = findViewById(R.id.etPassword)
        btnLogin      = findViewById(R.id.btnLogin)
        progressBar   = findViewById(R.id.progressBar)
        tvError       = findViewById(R.id.tvError)

        btnLogin.setOnClickListener {
            if (validate()) performLogin()
        }
    }

    /**
     * All three fields are checked without stopping at the first failure, so each invalid field
     * shows its own error at once. Setting error to null clears a message left from an earlier
     * attempt. The password, unlike URL and email, is not trimmed, so spaces count toward the
     * six-character minimum: "  abcd" has length 6 and passes.
     */
    private fun validate(): Boolean {
        var ok = true

        val url = etServerUrl.text.toString().trim()
        if (url.isEmpty()) {
            tilServerUrl.error = "Введите адрес сервера"; ok = false
        } else tilServerUrl.error = null

        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) {
            tilEmail.error = "Введите email"; ok = false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.error = "Неверный формат email"; ok = false
        } else tilEmail.error = null

        val password = etPassword.text.toString()
        if (password.isEmpty()) {
            tilPassword.error = "Введите пароль"; ok = false
        } else if (password.length < 6) {
            tilPassword.error = "Минимум 6 символов"; ok = false
        } else tilPassword.error = null

        return ok
    }

    private fun performLogin() {
        val serverUrl = etServerUrl.text.toString().trim().trimEnd('/')
        val email     = etEmail.text.toString().trim()
        val password  = etPassword.text.toString()

        // The button is disabled so a second tap cannot start a parallel login while this
        // coroutine runs. The finally block re-enables it on every exit, including the early
        // return after a failed login.
        setLoading(true)

        lifecycleScope.launch {
            try {
                val api = ApiClient.get(serverUrl)

                // 1. Авторизация
                val loginResp = withContext(Dispatchers.IO) {
                    api.login(LoginRequest(email, password))
                }

                // Any unsuccessful response is reported as wrong credentials, whatever its status
                // code.
                if (!loginResp.isSuccessful) {
                    showError("Неверный email или пароль")
                    return@launch
                }

                val token = loginResp.body()!!.token
                // The device id is the ANDROID_ID secure setting, falling back to Build.SERIAL
                // when that lookup returns null.
                val deviceId = Settings.Secure.getString(
                    contentResolver, Settings.Secure.ANDROID_ID
                ) ?: Build.SERIAL

                // 2. Регистрация устройства
                val regResp = withContext(Dispatchers.IO) {
                    api.registerDevice(
                        "Bearer $token",
                        RegisterDeviceRequest(
                            deviceId   = deviceId,
                            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                            osVersion  = Build.VERSION.RELEASE,
                            sdkInt     = Build.VERSION.SDK_INT
                        )
                    )
                }

                // A failed registration does not abort the login: the token is still saved, with
                // an empty stream URL and "video" as the content type. The same fallbacks apply
                // when the body or its field is null.
                val streamUrl = if (regResp.isSuccessful) {
                    regResp.body()?.streamUrl ?: ""
                } else ""

                val contentType = if (regResp.isSuccessful) {
                    regResp.body()?.contentType ?: "video"
                } else "video"

                // 3. Сохраняем данные
                getSharedPreferences("sa_prefs", MODE_PRIVATE).edit()
                    .putString("token",       token)
                    .putString("serverUrl",   serverUrl)
                    .putString("deviceId",    deviceId)
                    .putString("streamUrl",   streamUrl)
                    .putString("contentType", contentType)
                    .apply()

                startPlayer()

            } catch (e: Exception) {
                // Exceptions from ApiClient.get, either request or reading the body all land here,
                // shown as a connection error with the exception message appended.
                showError("Ошибка подключения: ${e.message}")
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The error text is hidden only when loading starts, so a message set by showError stays
     * visible after loading ends.
     */
    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled     = !loading
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) tvError.visibility = View.GONE
    }

    private fun showError(msg: String) {
        tvError.text       = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * finish() removes the login screen from the back stack, so Back from the player does not
     * return here.
     */
    private fun startPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }
}
