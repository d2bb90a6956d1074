/*
 * Fetches the questions near a location using the bearer token and hands them to the AR screen on
 * the main thread. A successful reply first marks the activity as having fetched at least once,
 * then places markers. An HTTP error or a thrown exception goes to the activity's two error-toast
 * methods instead.
 */
package com.example.quizgoar

import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadQuestions(token: String, location: Location, activity: ARActivity) {
    try {
        // execute() blocks, so call this off the main thread. Every UI branch below switches to
        // Main.
        val resp = ApiClient.service
            .getNearbyQuestions("Bearer $token", location.latitude, location.longitude)
            .execute()
        if (resp.isSuccessful) {
            // A success with no body still sets the flag and passes an empty list.
            val questions = resp.body() ?: emptyList()
            withContext(Dispatchers.Main) {
                activity.questionsFetchedAtLeastOnce = true
                activity.placeMarkersFromQuestions(questions)
            }
        } else {
            withContext(Dispatchers.Main) {
                activity.showFetchErrorToast("خطا در دریافت سوالات: ${resp.code()}")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { activity.showFetchExceptionToast(e) }
    }
}
