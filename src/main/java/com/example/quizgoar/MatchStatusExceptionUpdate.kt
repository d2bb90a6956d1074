/*
 * Reacts to an exception while fetching match status only by calling
 * scheduleNextLeaderboardUpdate.
 */
package com.example.quizgoar

internal fun ARActivity.onMatchStatusException() {
    scheduleNextLeaderboardUpdate()
}
