package com.example.quizgoar

/**
 * The account the server created.
 */
data class RegisterResponse(
    val username: String,
    val email: String
)
