package com.example.streamatgr.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** One Retrofit service per server URL, as typed at sign-in (without a trailing '/'). */
object ApiClient {

    private val services = mutableMapOf<String, ApiService>()

    @Synchronized
    fun get(serverUrl: String): ApiService = services.getOrPut(serverUrl) {
        Retrofit.Builder()
            .baseUrl("$serverUrl/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
