/*
 * Declares the Retrofit endpoints under the server's api/ path. Each is a suspend call returning
 * the whole Response, so callers check isSuccessful and body themselves. All but login take the
 * Authorization header as a full string, such as "Bearer $token".
 */
package com.example.streamatgr.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("api/devices/register")
    suspend fun registerDevice(
        @Header("Authorization") authorization: String,
        @Body request: RegisterDeviceRequest
    ): Response<RegisterDeviceResponse>

    /**
     * Only the status code matters here, so no body type is mapped.
     */
    @POST("api/devices/{deviceId}/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String
    ): Response<Unit>

    @GET("api/playlists/{id}")
    suspend fun getPlaylist(
        @Header("Authorization") authorization: String,
        @Path("id") playlistId: String
    ): Response<PlaylistResponse>

    @GET("api/app/version")
    suspend fun getAppVersion(@Header("Authorization") authorization: String): Response<AppVersionResponse>
}
