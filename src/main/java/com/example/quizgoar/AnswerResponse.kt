/*
 * Result of submitAnswer, parsed by Gson; SerializedName maps snake_case JSON keys, and nullable
 * fields are null when absent.
 */
package com.example.quizgoar

import com.google.gson.annotations.SerializedName

data class AnswerResponse(
    val correct: Boolean,
    val points: Int,
    @SerializedName("match_score")
    val matchScore: Int? = null,
    @SerializedName("top_players")
    val topPlayers: List<LeaderboardEntry>? = null,
    @SerializedName("your_rank")
    val yourRank: Int? = null,
    @SerializedName("your_match_score")
    val yourMatchScore: Int? = null
)
