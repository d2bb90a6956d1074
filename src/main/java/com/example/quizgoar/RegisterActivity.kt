/*
 * Signs up a new player. The button handler trims the three fields and refuses empty ones on the
 * UI thread. Otherwise it posts username, email and password to the register endpoint from an IO
 * coroutine. The reply is handled back on the main thread: a success with a body toasts the
 * created username and finishes, any other reply toasts the error text, and a thrown exception
 * toasts its message.
 */
package com.example.quizgoar

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sign-up screen, opened from login. On success it finishes, which returns to login.
 */
class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val emailInput = findViewById<EditText>(R.id.emailInput)
        val usernameInput = findViewById<EditText>(R.id.usernameInput)
        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        val registerButton = findViewById<Button>(R.id.registerButton)

        registerButton.setOnClickListener {
            // Trimmed as on the login screen, so the same name and password sign in later.
            val email = emailInput.text.toString().trim()
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString().trim()

            // Trimming runs first, so a field of only spaces counts as empty and never reaches the
            // server.
            if (email.isEmpty() || username.isEmpty() || password.isEmpty()) {
                Toast.makeText(
                    this@RegisterActivity,
                    "ایمیل، نام کاربری و رمز عبور را وارد کنید.",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // execute() blocks its thread, so the call runs on the IO dispatcher and every UI step
            // switches back to Main.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val body = mapOf(
                        "username" to username,
                        "email" to email,
                        "password" to password
                    )
                    val response = ApiClient.service.register(body).execute()

                    withContext(Dispatchers.Main) {
                        val account = response.body()
                        // A 2xx reply with a null body also takes the error branch.
                        if (response.isSuccessful && account != null) {
                            Toast.makeText(
                                this@RegisterActivity,
                                "ثبت‌نام ${account.username} انجام شد. اکنون وارد شوید.",
                                Toast.LENGTH_LONG
                            ).show()
                            finish()
                        } else {
                            // The server's detail when the error body has one, else the body itself.
                            val rawError = response.errorBody()?.string()
                            val errorMsg = try {
                                // For {"detail":"x"} this gives x, and for a JSON object without
                                // detail it gives the raw body. A body that is not a JSON object
                                // throws and takes the catch.
                                JSONObject(rawError ?: "").optString("detail", rawError ?: "")
                            } catch (e: Exception) {
                                // Also reached when errorBody() is null: JSONObject("") throws, so
                                // the fixed fallback message is shown.
                                rawError ?: "خطا در ثبت‌نام"
                            }
                            Toast.makeText(this@RegisterActivity, errorMsg, Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@RegisterActivity,
                            "خطا در ثبت‌نام: ${e.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
