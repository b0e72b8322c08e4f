package com.example.koiflix

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://koiflix-api.example"

    /**
     * lazy builds the client once, on first access, and is synchronized by default.
     */
    val api: KoiflixApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(KoiflixApiService::class.java)
    }
}
