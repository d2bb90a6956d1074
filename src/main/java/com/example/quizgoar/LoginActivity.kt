/*
 * Sends the entered username and password to the login endpoint on an IO coroutine and returns to
 * the main thread to handle the result. On success, the access token goes into UserSession in
 * memory and into private shared preferences, and then ModeSelectActivity replaces this screen. On
 * failure, a toast shows one of three things: the server's detail text, the raw error body, or the
 * exception message. The register button only opens RegisterActivity.
 */
package com.example.quizgoar

import android.content.Intent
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

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val usernameInput = findViewById<EditText>(R.id.usernameInput)
        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val registerButton = findViewById<Button>(R.id.registerButton)

        loginButton.setOnClickListener {
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString().trim()

            // Both fields are trimmed before this check, so input made only of whitespace counts
            // as empty and no request is sent.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(
                    this@LoginActivity,
                    "نام کاربری و رمز عبور را وارد کنید.",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // اجرای لاگین در ترد شبکه (IO) با Coroutines
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val body = mapOf(
                        "username" to username,
                        "password" to password
                    )
                    // execute() blocks until the reply arrives, so it must stay on the IO
                    // dispatcher. Network failures thrown here skip the status handling and land
                    // in the outer catch.
                    val response = ApiClient.service.login(body).execute()

                    // Toasts and activity starts run only after switching back to the main thread.
                    withContext(Dispatchers.Main) {
                        if (response.isSuccessful) {
                            val loginResponse = response.body()
                            // A success status whose body did not parse is reported as an invalid
                            // server reply rather than treated as a login.
                            if (loginResponse != null) {
                                // UserSession
                                UserSession.token = loginResponse.access_token

                                // SharedPreferences
                                val prefs = getSharedPreferences("quizgo_prefs", MODE_PRIVATE)
                                // apply() writes the token to disk in the background without
                                // blocking the main thread. UserSession already holds the same
                                // token in memory.
                                prefs.edit()
                                    .putString("access_token", loginResponse.access_token)
                                    .apply()

                                val intent = Intent(this@LoginActivity, ModeSelectActivity::class.java)
                                startActivity(intent)
                                // Finishing removes the login screen from the back stack, so
                                // pressing back from mode selection does not return here.
                                finish()
                            } else {
                                Toast.makeText(
                                    this@LoginActivity,
                                    "خطا در ورود (پاسخ نامعتبر از سرور)",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // خواندن بدنه‌ی خطا
                            val rawError = response.errorBody()?.string()
                            // errorMsg starts as the raw body so that it survives when parsing
                            // fails. A body {"detail":"Bad password"} shows Bad password. A JSON
                            // body without detail shows the whole body. Plain text makes
                            // JSONObject throw and is shown as it is.
                            var errorMsg: String? = rawError

                            try {
                                // فیلد detail اگر بدنه JSON باشد، وگرنه خود بدنه
                                val json = JSONObject(rawError ?: "")
                                errorMsg = json.optString("detail", rawError ?: "")
                            } catch (e: Exception) {
                                // Only a missing error body reaches this fallback: JSONObject("")
                                // throws, and errorMsg is still null.
                                if (errorMsg == null) {
                                    errorMsg = "نام کاربری یا رمز عبور اشتباه است."
                                }
                            }

                            Toast.makeText(
                                this@LoginActivity,
                                errorMsg,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the request or from reading the response is reported
                    // here, switched back to the main thread first.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@LoginActivity,
                            "خطا در ورود: ${e.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        // Opens registration without reading or checking the input fields.
        registerButton.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }
}
