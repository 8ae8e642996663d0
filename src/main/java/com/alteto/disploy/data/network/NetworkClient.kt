package com.alteto.disploy.data.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Shared HTTP clients: the Retrofit API service and the OkHttp client media loads through. */
object NetworkClient {
    private val apiClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private var service: ApiService? = null

    /**
     * Server base URL (ends with '/'): system property "disploy.server", else
     * http://127.0.0.1:8480/ (the stand-in). Setting it makes the next [apiService] use the new URL.
     */
    var baseUrl: String = System.getProperty("disploy.server") ?: "http://127.0.0.1:8480/"
        @Synchronized set(value) {
            field = value
            service = null
        }

    /** Built on first use for the current [baseUrl]. */
    val apiService: ApiService
        @Synchronized get() = service ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(apiClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { service = it }

    /** Media client: shares the API client's pool, reads for up to 60 s and follows redirects. */
    val mediaOkHttpClient: OkHttpClient = apiClient.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
}
