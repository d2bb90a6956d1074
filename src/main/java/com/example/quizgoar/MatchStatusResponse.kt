/*
 * Maps a match status reply from snake_case JSON keys to camelCase properties through Gson. Every
 * field is nullable and defaults to null, so keys absent from a reply stay null. Lobby fields
 * (players and waiting time) and result fields (top players, rank and score) share this one type.
 */
package com.example.quizgoar

import com.google.gson.annotations.SerializedName

data class MatchStatusResponse(
    @SerializedName("match_id") val matchId: Int? = null,
    @SerializedName("current_players") val currentPlayers: Int? = null,
    @SerializedName("required_players") val requiredPlayers: Int? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("remaining_wait_seconds") val remainingWaitSeconds: Int? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int? = null,

    @SerializedName("top_players") val topPlayers: List<LeaderboardEntry>? = null,
    @SerializedName("your_rank") val yourRank: Int? = null,
    @SerializedName("your_score") val yourScore: Int? = null
)
