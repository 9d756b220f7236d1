/*
 * Gson maps these request and response bodies by field name. Gson can leave a non-null Kotlin
 * field null when its JSON key is missing.
 */
package com.example.streamatgr.network

data class LoginRequest(val email: String, val password: String)

data class LoginResponse(val token: String)

data class RegisterDeviceRequest(
    val deviceId: String,
    val deviceName: String,
    val osVersion: String,
    val sdkInt: Int
)

data class RegisterDeviceResponse(val streamUrl: String?, val contentType: String?)

data class PlaylistResponse(val items: List<PlaylistItemResponse>?)

/** One playlist entry; duration in seconds. */
data class PlaylistItemResponse(val url: String, val contentType: String, val duration: Int)

data class AppVersionResponse(val versionCode: Long, val url: String)
