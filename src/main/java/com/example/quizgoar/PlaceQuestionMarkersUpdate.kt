/*
 * Forwards the given questions unchanged to placeQuestionMarkers.
 */
package com.example.quizgoar

internal fun ARActivity.placeMarkersFromQuestions(questions: List<Question>) {
    placeQuestionMarkers(questions)
}
