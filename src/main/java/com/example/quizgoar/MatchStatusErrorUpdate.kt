/*
 * Reacts to an unsuccessful match-status response only by calling scheduleNextLeaderboardUpdate.
 */
package com.example.quizgoar

internal fun ARActivity.onMatchStatusError() {
    scheduleNextLeaderboardUpdate()
}
