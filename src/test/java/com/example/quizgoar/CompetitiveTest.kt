/*
 * Robolectric tests of the matchmaking lobby and the competitive AR screen against TestServer. The
 * server's wait time, match length and required player count are reset before each test. Every
 * player and lobby made here is recorded, so afterward each lobby is destroyed and each token
 * leaves matchmaking, keeping queues out of the next test. tick advances the main looper's clock
 * to drive the lobby countdown and the match screen's polls without real waiting.
 */
package com.example.quizgoar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CompetitiveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    private val tokens = mutableListOf<String>()
    private val lobbies = mutableListOf<ActivityController<CompetitiveLobbyActivity>>()

    @Before
    fun defaults() {
        // A 30 s wait, 60 s match and 2 players by default; tests change these before opening any
        // screen.
        server.waitSeconds = 30
        server.matchSeconds = 60
        server.requiredPlayers = 2
    }

    @After
    fun leaveEverything() {
        // @After runs even when a test fails, and leave is sent for every token, including ones
        // already out of a queue.
        lobbies.forEach { it.destroy() }
        tokens.forEach { TestServer.call("POST", "matchmaking/leave", it) }
    }

    private fun player(): Pair<String, String> = TestServer.newPlayer("m").also { tokens += it.second }

    private fun join(token: String) = TestServer.call("POST", "matchmaking/join", token)

    private fun lobby(): CompetitiveLobbyActivity {
        UserSession.token = player().second
        return Robolectric.buildActivity(CompetitiveLobbyActivity::class.java).setup().also { lobbies += it }.get()
    }

    private fun CompetitiveLobbyActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Runs every main-looper task due within the given seconds, moving the clock that the
     * countdown reads.
     */
    private fun tick(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun theLobbyShowsTheQueueCountsDownAndTakesQueueUpdates() {
        // With 3 required, a second player can join without starting a match.
        server.requiredPlayers = 3
        val lobby = lobby()
        waitFor("waiting text") { lobby.status() == "در حال انتظار برای بازیکنان: 1 / 3 (زمان انتظار: 30s)" }
        tick(3)
        // Three ticked seconds take the countdown from 30s to 27s.
        assertEquals("در حال انتظار برای بازیکنان: 1 / 3 (زمان انتظار: 27s)", lobby.status())

        // A second player joins: the server starts the wait again and pushes queue_update.
        join(player().second)
        waitFor("queue update") { lobby.status() == "در حال انتظار برای بازیکنان: 2 / 3 (زمان انتظار: 30s)" }
    }

    private fun assertEntered(lobby: CompetitiveLobbyActivity, matchId: Int) {
        // Entering a match finishes the lobby and starts the AR screen with competitive set and
        // the match id.
        waitFor("match screen") { lobby.isFinishing }
        val intent: Intent = nextStarted(lobby)
        assertEquals(ARActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("competitive", false))
        assertEquals(matchId, intent.getIntExtra("match_id", -1))
    }

    @Test
    fun matchStartedEntersTheMatch() {
        val lobby = lobby()
        waitFor("waiting") { lobby.status().contains("1 / 2") }
        // The lobby's player and this one make 2, so this join starts the match and the lobby is
        // told.
        val started = join(player().second)
        assertEquals("running", started.getString("status"))
        assertEntered(lobby, started.getInt("match_id"))
    }

    @Test
    fun aPollThatFindsTheMatchRunningEntersIt() {
        // This player waits alone. The lobby's own join makes two, so its poll finds the match
        // already running.
        val waiting = join(player().second)
        assertEntered(lobby(), waiting.getInt("match_id"))
    }

    @Test
    fun cancelOrTheBackButtonLeavesTheQueue() {
        // The system back button leaves as the cancel button does: the match it waited in empties.
        val backed = lobby()
        waitFor("waiting") { backed.status().contains("1 / 2") }
        // Joining again with the lobby's own token reads the id of the match it waits in.
        val id = join(UserSession.token!!).getInt("match_id")
        // The screen finishes at once; the leave reaches the server later, hence the wait.
        backed.onBackPressed()
        assertTrue(backed.isFinishing)
        waitFor("left on back") { TestServer.call("GET", "matches/$id/status", UserSession.token).getInt("current_players") == 0 }

        val lobby = lobby()
        waitFor("waiting") { lobby.status().contains("1 / 2") }
        lobby.findViewById<Button>(R.id.cancelButton).performClick()
        assertTrue(lobby.isFinishing)
        // After the cancel the queue is empty, so a new player's join finds only itself.
        waitFor("left the queue") { join(player().second).getInt("current_players") == 1 }
    }

    @Test
    fun theWaitRunningOutWithTooFewPlayersLeaves() {
        // A 3 s wait with one player runs out after tick(3), giving the too-few-players toast,
        // closing and leaving.
        server.waitSeconds = 3
        val lobby = lobby()
        waitFor("waiting") { lobby.status().contains("3s") }
        tick(3)
        assertEquals("تعداد شرکت کنندگان کمتر از حد نصاب است", latestToast())
        assertTrue(lobby.isFinishing)
        waitFor("left the queue") { join(player().second).getInt("current_players") == 1 }
    }

    /** A running match of the player signed in and a rival who scored 5: (match id, rival, player). */
    private fun runningMatch(): Triple<Int, String, String> {
        // The rival joins first and the signed-in player second, which starts the 2-player match.
        val (rival, rivalToken) = player()
        join(rivalToken)
        val (name, token) = player()
        UserSession.token = token
        val id = join(token).getInt("match_id")
        // Question 2 answered with 4 inside the match gives the rival 5 match points.
        TestServer.call("POST", "questions/answer", rivalToken, """{"question_id":2,"answer":"4","match_id":$id}""")
        return Triple(id, rival, name)
    }

    private fun matchScreen(id: Int): ARActivity {
        // Seeds the intro flag and grants permissions so the AR screen starts straight into play.
        app.getSharedPreferences("quizgo_prefs", Context.MODE_PRIVATE).edit().putBoolean("permissions_intro_shown", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(app, ARActivity::class.java).putExtra("competitive", true).putExtra("match_id", id)
        return Robolectric.buildActivity(ARActivity::class.java, intent).setup().get()
    }

    private fun ARActivity.shownTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            // Collects only visible TextViews, walking the whole tree from the content root.
            if (v is TextView && v.visibility == View.VISIBLE) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(android.R.id.content))
        return texts
    }

    @Test
    fun theLeaderboardFollowsPollsAndAnswers() {
        val (id, rival, name) = runningMatch()
        val good = UserSession.token
        // A bad token makes the first status poll fail, so no leaderboard row for the player
        // appears yet.
        UserSession.token = "not-a-token"
        val activity = matchScreen(id)
        waitFor("refused poll") { logged("Error fetching match status") }
        assertFalse(activity.shownTexts().any { it.contains("شما") })

        // The refused poll is followed by another one a second later (its scheduling reaches the
        // main looper after the log line, so the clock moves on until the poll has run).
        UserSession.token = good
        // Each check ticks one second, so the retried poll is reached as soon as it is scheduled.
        waitFor("leaderboard") { tick(1); activity.shownTexts().contains("2. شما  0 امتیاز") }
        val texts = activity.shownTexts()
        // Rows read rank, name, two spaces, score: the rival leads with 5 and the player has 0.
        assertTrue(texts.containsAll(listOf("1. $rival  5 امتیاز", "2. $name  0 امتیاز")))
        assertTrue(texts.any { it.startsWith("زمان باقی مانده: ") && it.endsWith(" ثانیه") })

        // An answer in the match carries match_id, and its reply updates the leaderboard.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        waitFor("question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<EditText>(R.id.dialogAnswerInput) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialogAnswerInput)!!.setText("تهران")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The right answer gives 10 in the match, putting the player first.
        waitFor("leaderboard after answer") { activity.shownTexts().contains("1. شما  10 امتیاز") }
        // The server's match score agrees with the 10 shown.
        assertEquals(10, TestServer.call("GET", "matches/$id/status", good).getInt("your_score"))
    }

    @Test
    fun theEndOfTheMatchShowsTheResultsOnceAndClosing() {
        // A 2 s match ends after a few ticks.
        server.matchSeconds = 2
        val activity = matchScreen(runningMatch().first)
        // Ticks until the results dialog is showing and the remaining-time line is gone.
        waitFor("final results") {
            tick(1)
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
                activity.shownTexts().none { it.startsWith("زمان باقی مانده") }
        }
        val results = ShadowDialog.getLatestDialog() as AlertDialog
        val shown = ShadowDialog.getShownDialogs().size
        // The results message lists ranks, starting from 1.
        assertTrue(results.findViewById<TextView>(android.R.id.message)!!.text.startsWith("1. "))
        // Three more seconds bring no extra dialog, so the results show only once.
        tick(3)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // Confirming the results closes the match screen.
        results.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("closed") { activity.isFinishing }
    }
}
