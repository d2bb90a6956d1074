package com.example.quizgoar

/**
 * The signed-in player's access token for this process. LoginActivity sets it; screens restore it
 * from the prefs quizgo_prefs/access_token when it is null.
 */
object UserSession {
    var token: String? = null
}
