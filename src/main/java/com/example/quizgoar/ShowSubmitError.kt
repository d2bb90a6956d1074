/*
 * Shows the exception's localized message in a long toast, or fixed text if it is null.
 */
package com.example.quizgoar

import android.widget.Toast

internal fun ARActivity.onAnswerException(e: Exception) {
    Toast.makeText(this, e.localizedMessage ?: "خطا در ارسال پاسخ", Toast.LENGTH_LONG).show()
}
