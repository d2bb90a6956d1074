package com.example.quizgoar

private fun ARActivity.refreshAfterSubmit() {
    // Delegates entirely to fetchQuestionsAndPlaceMarkers; nothing is cleared here first.
    fetchQuestionsAndPlaceMarkers()
}
