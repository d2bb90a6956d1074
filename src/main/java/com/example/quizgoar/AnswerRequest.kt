/*
 * Body sent by submitAnswer; default Gson leaves out a null match_id.
 */
package com.example.quizgoar

data class AnswerRequest(
    val question_id: Int,
    val answer: String,
    val match_id: Int? = null
)
