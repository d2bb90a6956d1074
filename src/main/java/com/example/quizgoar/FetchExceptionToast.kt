/*
 * Shows a long toast with the exception's localized message when questionsFetchedAtLeastOnce is
 * set; otherwise it only writes a debug log.
 */
package com.example.quizgoar

import android.util.Log
import android.widget.Toast

internal fun ARActivity.showFetchExceptionToast(e: Exception) {
    if (questionsFetchedAtLeastOnce) {
        Toast.makeText(this, "خطا در دریافت سوالات: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
    } else {
        Log.d("AR_DEBUG", "Skipping exception toast because no successful fetch yet")
    }
}
