package com.example.quizgoar

/**
 * پروفایل کاربر؛ points is the player's total.
 */
data class UserProfileResponse(
    val points: Int
)
