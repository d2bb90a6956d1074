/*
 * Robolectric tests of sign-up, login and mode choice against TestServer. Helper extensions fill
 * the form fields and click the button. Tests then wait for the screen to finish or for a toast,
 * and cross-check the account or token directly through TestServer.call.
 */
package com.example.quizgoar

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun server() {
        // Reads TestServer.server before any screen is built, and resets the token so each test
        // starts signed out.
        TestServer.server
        UserSession.token = null
    }

    private fun RegisterActivity.submit(email: String, username: String, password: String) {
        findViewById<EditText>(R.id.emailInput).setText(email)
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        // performClick runs the handler at once. Only the empty-field check finishes
        // synchronously, so network outcomes need waitFor.
        findViewById<Button>(R.id.registerButton).performClick()
    }

    private fun LoginActivity.submit(username: String, password: String) {
        findViewById<EditText>(R.id.usernameInput).setText(username)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun registerCreatesTheAccountAndReturnsToLogin() {
        val name = TestServer.uniqueName("reg")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The username is padded with spaces, and the login at 513 with the bare name only works
        // because the screen trims it.
        register.submit("$name@x.io", " $name ", "secret")

        waitFor("register to finish") { register.isFinishing }
        // The success toast carries the username from the server's reply.
        assertTrue(latestToast()!!.contains(name))
        val login = TestServer.call("POST", "auth/login", body = """{"username":"$name","password":"secret"}""")
        assertTrue(login.has("access_token"))
    }

    @Test
    fun registerRefusesEmptyFieldsAndShowsTheServersDetail() {
        val (taken, _) = TestServer.newPlayer("taken")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

        // A username of only spaces trims to empty, so the toast is there without waiting.
        register.submit("a@x.io", "  ", "secret")
        assertEquals("ایمیل، نام کاربری و رمز عبور را وارد کنید.", latestToast())

        // The server refuses a taken username, and its detail text becomes the toast while the
        // screen stays open.
        register.submit("b@x.io", taken, "secret")
        waitForToast("این نام کاربری قبلاً ثبت شده است")
        assertFalse(register.isFinishing)
    }

    @Test
    fun loginStoresTheTokenAndOpensModeSelection() {
        val (name, _) = TestServer.newPlayer("login")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Players from newPlayer sign in with the password pw, as this successful login shows.
        login.submit(name, "pw")

        waitFor("login to finish") { login.isFinishing }
        val token = UserSession.token!!
        // The stored token must belong to the player who signed in.
        assertEquals(name, TestServer.call("GET", "users/me", token).getString("username"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("quizgo_prefs", Context.MODE_PRIVATE)
        // The same token is persisted under access_token in quizgo_prefs, where the AR screen can
        // restore it from.
        assertEquals(token, prefs.getString("access_token", null))
        assertEquals(ModeSelectActivity::class.java.name, nextStarted(login).component!!.className)
    }

    @Test
    fun loginShowsTheServersDetailOrTheEmptyFieldsMessage() {
        val (name, _) = TestServer.newPlayer("wrong")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // An empty password is caught before any request, so the toast is checked at once.
        login.submit(name, "")
        assertEquals("نام کاربری و رمز عبور را وارد کنید.", latestToast())

        login.submit(name, "not-the-password")
        waitForToast("نام کاربری یا رمز عبور اشتباه است")
        assertFalse(login.isFinishing)
        // A refused login leaves UserSession without a token.
        assertEquals(null, UserSession.token)
    }

    @Test
    fun modeButtonsOpenTheArScreenAndTheLobby() {
        val modes = Robolectric.buildActivity(ModeSelectActivity::class.java).setup().get()
        // Each mode button starts its screen, read back in the order it was started.
        modes.findViewById<Button>(R.id.normalButton).performClick()
        assertEquals(ARActivity::class.java.name, nextStarted(modes).component!!.className)
        modes.findViewById<Button>(R.id.competitiveButton).performClick()
        assertEquals(CompetitiveLobbyActivity::class.java.name, nextStarted(modes).component!!.className)
    }
}
