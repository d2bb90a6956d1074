/*
 * Shows the error text as a long toast when questionsFetchedAtLeastOnce is set; otherwise it only
 * writes a debug log.
 */
package com.example.quizgoar

import android.util.Log
import android.widget.Toast

internal fun ARActivity.showFetchErrorToast(error: String) {
    if (questionsFetchedAtLeastOnce) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
    } else {
        Log.d("AR_DEBUG", "Skipping error toast because no successful fetch yet")
    }
}
