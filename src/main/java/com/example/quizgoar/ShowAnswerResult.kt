package com.example.quizgoar

import android.widget.Toast

/**
 * points is the player's new total. A right answer locks the question; in a match the reply also
 * carries the leaderboard.
 */
internal fun ARActivity.onAnswerResult(result: AnswerResponse, question: Question) {
    val text = if (result.correct) "پاسخ درست بود!" else "پاسخ اشتباه بود."
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    currentPoints = result.points
    updatePointsUI(result.points)
    if (result.correct) {
        lockedQuestions.add(question.id)
    }
    if (isCompetitive) {
        updateLeaderboardView(result.topPlayers, result.yourRank, result.yourMatchScore)
    }
}
