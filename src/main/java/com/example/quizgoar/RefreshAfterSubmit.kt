/*
 * Reloads the questions and places their markers again once handling of an answer has finished.
 */
package com.example.quizgoar

internal fun ARActivity.onAnswerFinished() {
    fetchQuestionsAndPlaceMarkers()
}
