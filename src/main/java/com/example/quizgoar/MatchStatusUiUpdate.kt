/*
 * Applies a match-status response to the UI in order: the leaderboard, then the countdown text,
 * then either another update or the final leaderboard.
 */
package com.example.quizgoar

import android.view.View
import java.util.Locale

internal fun ARActivity.applyMatchStatus(body: MatchStatusResponse) {
    // Update UI
    updateLeaderboardView(body.topPlayers, body.yourRank, body.yourScore)

    // A null status becomes an empty string, which is not "running", so updates stop and the final
    // leaderboard is shown.
    val status = body.status?.lowercase(Locale.ROOT) ?: ""
    matchTimerText?.let { tv ->
        if (status == "running" && body.remainingSeconds != null) {
            tv.text = "زمان باقی مانده: ${body.remainingSeconds} ثانیه"
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
    }

    if (status == "running") {
        scheduleNextLeaderboardUpdate()
    } else {
        stopLeaderboardUpdates()
        showFinalLeaderboard(body.topPlayers)
    }
}
