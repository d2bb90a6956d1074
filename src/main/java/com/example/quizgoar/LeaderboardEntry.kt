package com.example.quizgoar

/**
 * مدل رکورد لیدربورد
 */
data class LeaderboardEntry(
    val username: String,
    val score: Int
)
