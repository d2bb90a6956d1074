/*
 * Carries the login reply; LoginActivity reads only access_token, not token_type.
 */
package com.example.quizgoar

data class LoginResponse(
    val access_token: String,
    val token_type: String
)
