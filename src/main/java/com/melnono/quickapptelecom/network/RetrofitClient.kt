package com.melnono.quickapptelecom.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the backend client; the app's base URL comes from the system property api.baseUrl.
 */
object RetrofitClient {
    /**
     * Read once, when the object is first used. Retrofit rejects a base URL that does not end in a
     * slash.
     */
    val baseUrl: String = System.getProperty("api.baseUrl", "http://localhost:8080/api/")

    val servicesService: ServicesService by lazy { create(baseUrl) }

    fun create(baseUrl: String): ServicesService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ServicesService::class.java)
}
