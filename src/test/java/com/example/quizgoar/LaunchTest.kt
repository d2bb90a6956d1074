/*
 * Checks that the launcher intent from the manifest points at LoginActivity. It then builds that
 * activity from the intent's own class name and checks the hints and button labels on its form.
 */
package com.example.quizgoar

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun manifestLauncherOpensTheLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        assertEquals("نام کاربری", activity.findViewById<EditText>(R.id.usernameInput).hint)
        assertEquals("رمز عبور", activity.findViewById<EditText>(R.id.passwordInput).hint)
        assertEquals("ورود", activity.findViewById<Button>(R.id.loginButton).text)
        assertEquals("ثبت‌نام", activity.findViewById<Button>(R.id.registerButton).text)
    }
}
