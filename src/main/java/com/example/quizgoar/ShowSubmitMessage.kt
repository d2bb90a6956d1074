/*
 * Shows the error message in a long toast and then adds the question's id to lockedQuestions if
 * the message contains either of two fixed phrases.
 */
package com.example.quizgoar

import android.widget.Toast

internal fun ARActivity.onAnswerError(message: String, question: Question) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    // A substring match means any change in the message's wording stops the question being locked.
    if (message.contains("قبلاً پاسخ صحیح به این سؤال داده‌اید") || message.contains("بیش از سه بار پاسخ داده‌اید")) {
        lockedQuestions.add(question.id)
    }
}
