/*
 * Declares the server's REST endpoints for Retrofit: login and register take plain string maps,
 * while every other method sends the caller's token in the Authorization header. Each method
 * returns an unexecuted Call, so nothing reaches the network until the caller runs execute or
 * enqueue on it.
 */
package com.example.quizgoar

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("auth/login")
    fun login(@Body body: Map<String, String>): Call<LoginResponse>

    @POST("auth/register")
    fun register(@Body body: Map<String, String>): Call<RegisterResponse>

    @POST("matchmaking/join")
    fun joinMatchmaking(@Header("Authorization") token: String): Call<MatchStatusResponse>

    /** خروج از صف مچ‌میکینگ */
    @POST("matchmaking/leave")
    fun leaveMatchmaking(@Header("Authorization") token: String): Call<Void>

    /**
     * matchId fills the {id} path segment.
     */
    @GET("matches/{id}/status")
    fun getMatchStatus(
        @Header("Authorization") token: String,
        @Path("id") matchId: Int
    ): Call<MatchStatusResponse>

    /**
     * The coordinates go out as lat and lon query parameters.
     */
    @GET("questions/nearby")
    fun getNearbyQuestions(
        @Header("Authorization") token: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): Call<List<Question>>

    /**
     * The body is serialised to JSON by the Gson converter.
     */
    @POST("questions/answer")
    fun submitAnswer(
        @Header("Authorization") token: String,
        @Body body: AnswerRequest
    ): Call<AnswerResponse>

    /** گرفتن پروفایل کاربر */
    @GET("users/me")
    fun getMe(
        @Header("Authorization") token: String
    ): Call<UserProfileResponse>
}
