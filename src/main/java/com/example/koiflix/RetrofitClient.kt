/*
 * Holds the remote base addresses and lazily builds a single Retrofit-backed KoiflixApiService
 * that parses responses with Gson.
 */
package com.example.koiflix

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // Remote addresses are settings: JVM system properties, defaulting to the real services.
    val BASE_URL: String = System.getProperty("koiflix.api", "https://koiflix-api.example")
    val JIKAN_URL: String = System.getProperty("koiflix.jikan", "https://api.jikan.moe/v4")
    val TRANSLATE_URL: String = System.getProperty("koiflix.translate", "https://api.mymemory.translated.net")

    /**
     * The by lazy block runs once, on first access, so later changes to the koiflix.api property
     * do not affect this client.
     */
    val api: KoiflixApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(KoiflixApiService::class.java)
    }
}
