/*
 * Checks the server's newest app versionCode against the installed one and, only when the server's
 * is higher, downloads that APK into the cache and opens the system installer on it.
 * checkAndUpdate runs the whole chain on an IO coroutine: the version request through ApiClient,
 * the comparison, download, then a switch to the main thread for install. A failed response, a
 * missing body or any thrown Exception ends in one warning log and no install.
 */
package com.example.streamatgr

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.example.streamatgr.network.ApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Asks the server for the newest app build; when it is newer, downloads it and opens the installer. */
class UpdateManager(
    private val context: Context,
    private val serverUrl: String,
    private val token: String
) {

    companion object {
        private const val TAG = "UpdateManager"
        private const val APK_TYPE = "application/vnd.android.package-archive"
    }

    fun checkAndUpdate() {
        // The scope is created here and not kept, so nothing outside cancels the check once it has
        // started.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = ApiClient.get(serverUrl).getAppVersion("Bearer $token")
                val latest = resp.body()
                if (!resp.isSuccessful || latest == null) {
                    Log.w(TAG, "Version check failed: HTTP ${resp.code()}")
                    return@launch
                }
                val installed = PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0)
                )
                // Equal codes count as up to date. Server 2 against installed 1 goes on to
                // download, while server 1 against installed 1 stops here.
                if (latest.versionCode <= installed) {
                    Log.d(TAG, "Up to date: installed=$installed, server=${latest.versionCode}")
                    return@launch
                }
                val apk = download(if (latest.url.startsWith("/")) serverUrl + latest.url else latest.url)
                // Starting the installer needs the main thread. Exceptions thrown there are
                // rethrown by withContext and still reach the catch below.
                withContext(Dispatchers.Main) { install(apk) }
            } catch (e: Exception) {
                Log.w(TAG, "Update failed: ${e.message}")
            }
        }
    }

    private fun download(url: String): File {
        // The name is fixed, so each download overwrites the previous file.
        val file = File(context.cacheDir, "update.apk")
        // execute() blocks, which is why download runs only inside the IO coroutine. This client
        // sends no Authorization header.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code} for $url")
            file.outputStream().use { resp.body!!.byteStream().copyTo(it) }
        }
        Log.d(TAG, "Downloaded ${file.length()} bytes from $url")
        return file
    }

    private fun install(apk: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // exists and its paths cover the cache directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_TYPE)
            // The read grant lets the installer open the content URI. NEW_TASK is required when
            // context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
