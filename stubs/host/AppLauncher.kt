// The start command's entry (README): Robolectric is the Android host here. It starts the stand-in
// game server, points the app at it through the quizgoar.server setting, launches the activity
// that the manifest names as launcher, and prints what that screen shows.
package host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import gameserver.GameServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val server = GameServer()
        System.setProperty("quizgoar.server", server.start())
        println("game server (stand-in): ${System.getProperty("quizgoar.server")}")

        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("screen: ${activity.javaClass.simpleName} (${activity.title})")
        show(activity.findViewById(android.R.id.content), "  ")
        server.stop()
    }

    private fun show(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val text = when (view) {
            is EditText -> "hint \"${view.hint ?: ""}\""
            is TextView -> "\"${view.text}\""
            else -> ""
        }
        println("$indent${view.javaClass.simpleName} $id $text".trimEnd())
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
        }
    }
}
