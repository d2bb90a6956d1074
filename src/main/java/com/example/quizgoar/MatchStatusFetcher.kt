/*
 * Fetches the match status and sends each outcome to its own handler on the main thread. A body
 * goes to applyMatchStatus, and a missing body, an HTTP error or an exception each go to a
 * separate handler.
 */
package com.example.quizgoar

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ARActivity.fetchMatchStatus(token: String, id: Int) {
    try {
        // execute() runs synchronously, so callers must run this off the main thread; only the
        // handlers switch to Dispatchers.Main.
        val resp = ApiClient.service.getMatchStatus("Bearer $token", id).execute()
        if (resp.isSuccessful) {
            resp.body()?.let { body ->
                withContext(Dispatchers.Main) { applyMatchStatus(body) }
            } ?: withContext(Dispatchers.Main) { onNullMatchStatus() }
        } else {
            Log.e("AR_DEBUG", "Error fetching match status: ${resp.message()}")
            withContext(Dispatchers.Main) { onMatchStatusError() }
        }
    } catch (e: Exception) {
        Log.e("AR_DEBUG", "Exception fetching match status: ${e.localizedMessage}")
        withContext(Dispatchers.Main) { onMatchStatusException() }
    }
}
