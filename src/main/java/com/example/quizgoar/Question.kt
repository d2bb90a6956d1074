package com.example.quizgoar

/**
 * A question placed at a point; radius is in metres.
 */
data class Question(
    val id: Int,
    val text: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double
)
