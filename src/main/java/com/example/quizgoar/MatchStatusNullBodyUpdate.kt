/*
 * Reacts to a successful match-status response with no body by calling
 * scheduleNextLeaderboardUpdate.
 */
package com.example.quizgoar

internal fun ARActivity.onNullMatchStatus() {
    scheduleNextLeaderboardUpdate()
}
