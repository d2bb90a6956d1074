/*
 * Shows one fixed long toast on the AR screen and changes no state.
 */
package com.example.quizgoar

import android.widget.Toast

internal fun ARActivity.onEmptyAnswerResponse() {
    Toast.makeText(this, "پاسخی از سرور دریافت نشد", Toast.LENGTH_LONG).show()
}
