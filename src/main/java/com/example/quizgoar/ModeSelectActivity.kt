/*
 * Offers two modes after login. Each button opens its activity without calling finish(), so this
 * screen stays on the back stack and pressing back from either mode returns here.
 */
package com.example.quizgoar

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class ModeSelectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_select)

        val normalButton = findViewById<Button>(R.id.normalButton)
        val competitiveButton = findViewById<Button>(R.id.competitiveButton)

        // حالت عادی → مستقیم ARActivity
        normalButton.setOnClickListener {
            val intent = Intent(this, ARActivity::class.java)
            startActivity(intent)
        }

        // حالت رقابتی → لابی رقابتی
        competitiveButton.setOnClickListener {
            val intent = Intent(this, CompetitiveLobbyActivity::class.java)
            startActivity(intent)
        }
    }
}
