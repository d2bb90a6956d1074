package com.example.quizgoar

import android.app.Activity
import android.os.Looper
import gameserver.GameServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/**
 * One stand-in game server for the whole run: ApiClient builds its Retrofit once, on the address
 * that the quizgoar.server setting gives when it is first used.
 */
object TestServer {
    val server: GameServer by lazy {
        GameServer().also { System.setProperty("quizgoar.server", it.start()) }
    }
    private val names = AtomicInteger()
    private val http = OkHttpClient()

    fun uniqueName(prefix: String) = "$prefix${names.incrementAndGet()}_${System.nanoTime() % 100000}"

    /** Calls the server directly, as another player's app would. */
    fun call(method: String, path: String, token: String? = null, body: String? = null): JSONObject {
        val request = Request.Builder()
            .url(System.getProperty("quizgoar.server") + path)
            .method(method, (body ?: if (method == "POST") "" else null)?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use {
            val text = it.body!!.string()
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /** Registers and logs in a new player; returns (username, token). */
    fun newPlayer(prefix: String = "p"): Pair<String, String> {
        server
        val name = uniqueName(prefix)
        call("POST", "auth/register", body = """{"username":"$name","email":"$name@x.io","password":"pw"}""")
        val token = call("POST", "auth/login", body = """{"username":"$name","password":"pw"}""")
            .getString("access_token")
        return name to token
    }
}

/** Runs the main looper until [done] holds; network work runs on its own threads meanwhile. */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Whether the AR screen logged a line starting with [text]. */
fun logged(text: String) = ShadowLog.getLogsForTag("AR_DEBUG").any { it.msg.startsWith(text) }

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun waitForToast(text: String) = waitFor("toast \"$text\"") { latestToast()?.contains(text) == true }

fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity
