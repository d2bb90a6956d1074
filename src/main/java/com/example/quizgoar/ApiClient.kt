/*
 * Holds one lazily built Retrofit client whose base URL comes from the quizgoar.server system
 * property, with a default; all ApiService calls go through it with Gson conversion and basic
 * OkHttp request logging.
 */
package com.example.quizgoar

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Read once when the object initialises; Retrofit rejects a base URL whose path does not end
     * in a slash.
     */
    val BASE_URL: String = System.getProperty("quizgoar.server", "https://service.example/")

    private val retrofit: Retrofit by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }

    /**
     * First access also builds the Retrofit instance above.
     */
    val service: ApiService by lazy { retrofit.create(ApiService::class.java) }
}
