/*
 * Reads the player's total from the profile endpoint. On a successful reply with a body, it stores
 * the total in the activity and refreshes the points label on the main thread. Failures are only
 * logged, so the shown total stays as it was.
 */
package com.example.quizgoar

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadUserPoints(token: String, activity: ARActivity) {
    try {
        // execute() blocks, so call this off the main thread.
        val resp = ApiClient.service.getMe("Bearer $token").execute()
        val body = resp.body()
        if (resp.isSuccessful && body != null) {
            withContext(Dispatchers.Main) {
                activity.currentPoints = body.points
                activity.updatePointsUI(body.points)
            }
        } else {
            Log.e("AR_DEBUG", "Error fetching user points: ${resp.message()}")
        }
    } catch (e: Exception) {
        Log.e("AR_DEBUG", "Exception fetching user points: ${e.localizedMessage}")
    }
}
