/*
 * Runs a competitive matchmaking lobby that polls a REST matchmaking endpoint every two seconds
 * and also listens on a WebSocket for pushed queue and match events. Both sources write the same
 * fields for player counts, the remaining wait and the joined match id, and both open ARActivity
 * with the match id once that match is running or started. A main-thread Handler counts the wait
 * down once per second and, if it reaches zero with fewer than two players, leaves the queue and
 * closes the screen. Cancel, back and onDestroy each stop the polling job and the pending
 * countdown tick.
 */
package com.example.quizgoar

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class CompetitiveLobbyActivity : AppCompatActivity() {
    private lateinit var statusText: TextView
    private lateinit var cancelButton: Button
    /**
     * The poll and the socket both overwrite these counts, so whichever reports last is what the
     * status text shows.
     */
    private var currentPlayersCount = 0
    private var requiredPlayersCount = 0
    /**
     * Null means no countdown has started yet; polling sets it only while it is null, and the
     * socket only ever raises it.
     */
    private var waitSeconds: Int? = null
    private var pollingJob: Job? = null

    private val webClient = OkHttpClient()
    private var webSocket: WebSocket? = null
    private val waitHandler = Handler(Looper.getMainLooper())
    private var waitRunnable: Runnable? = null
    /**
     * Taken from any positive match id from either source, compared against running or started
     * matches to decide whether to enter, and cleared by match_finished.
     */
    private var joinedMatchId: Int? = null

    private val MIN_PLAYERS_TO_START = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_competitive_lobby)

        statusText = findViewById(R.id.statusText)
        cancelButton = findViewById(R.id.cancelButton)

        // Stops polling first so no later response can navigate or toast after the leave request
        // has been sent.
        cancelButton.setOnClickListener {
            pollingJob?.cancel()
            leaveQueue()
            waitRunnable?.let { waitHandler.removeCallbacks(it) }
            finish()
        }

        // Both channels start together; without a token the socket is silently skipped, while
        // startMatchmaking sends the user to login.
        initWebSocket()
        startMatchmaking()
    }

    private fun startMatchmaking() {
        val token = UserSession.token
        // Without a session token no request can be authorised, so the screen is replaced by
        // LoginActivity.
        if (token == null) {
            Toast.makeText(this, "لطفاً مجدداً وارد شوید.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Polls the matchmaking endpoint every 2 seconds until cancelled
        pollingJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                try {
                    // execute() blocks, which is acceptable only because this loop runs on the IO
                    // dispatcher.
                    val resp = ApiClient.service.joinMatchmaking("Bearer $token").execute()
                    if (resp.isSuccessful) {
                        val body = resp.body()
                        if (body != null) {
                            // A missing status becomes an empty string, which falls through to the
                            // else branch.
                            val status = body.status?.lowercase() ?: ""
                            // A missing id becomes -1, which is never positive and so is never
                            // stored as the joined match.
                            val matchId = body.matchId ?: -1
                            currentPlayersCount = body.currentPlayers ?: 0
                            requiredPlayersCount = body.requiredPlayers ?: 0

                            withContext(Dispatchers.Main) {
                                when (status) {
                                    "waiting" -> {
                                        if (matchId > 0) {
                                            joinedMatchId = matchId
                                        }
                                        // Only the first reported wait starts the local countdown;
                                        // later polls just refresh the text, so the timer is not
                                        // reset every two seconds.
                                        if (waitSeconds == null && body.remainingWaitSeconds != null) {
                                            waitSeconds = body.remainingWaitSeconds
                                            updateStatusText()
                                            startWaitCountdown()
                                        } else {
                                            updateStatusText()
                                        }
                                    }
                                    "running" -> {
                                        // The running match is this player's own, so polling and
                                        // the countdown stop before ARActivity opens.
                                        if (joinedMatchId != null && matchId == joinedMatchId) {
                                            pollingJob?.cancel()
                                            waitRunnable?.let { waitHandler.removeCallbacks(it) }
                                            val intent = Intent(this@CompetitiveLobbyActivity, ARActivity::class.java)
                                            intent.putExtra("competitive", true)
                                            intent.putExtra("match_id", matchId)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            // With no match joined yet, the first running match
                                            // with a positive id is adopted and entered; otherwise
                                            // another match is running and only its remaining time
                                            // is shown.
                                            if (joinedMatchId == null && matchId > 0) {
                                                joinedMatchId = matchId
                                                pollingJob?.cancel()
                                                waitRunnable?.let { waitHandler.removeCallbacks(it) }
                                                val intent = Intent(this@CompetitiveLobbyActivity, ARActivity::class.java)
                                                intent.putExtra("competitive", true)
                                                intent.putExtra("match_id", matchId)
                                                startActivity(intent)
                                                finish()
                                            } else {
                                                val remaining = body.remainingSeconds ?: 0
                                                statusText.text = "یک مسابقه در حال اجراست (زمان باقیمانده: ${remaining}s)"
                                            }
                                        }
                                    }
                                    "finished" -> {
                                        // For example, a finished match with one player shows a
                                        // toast, leaves the queue, stops the countdown and closes
                                        // the lobby.
                                        if (currentPlayersCount < MIN_PLAYERS_TO_START) {
                                            Toast.makeText(this@CompetitiveLobbyActivity, "تعداد شرکت کنندگان کمتر از حد نصاب است", Toast.LENGTH_LONG).show()
                                            leaveQueue()
                                            waitRunnable?.let { waitHandler.removeCallbacks(it) }
                                            finish()
                                        } else {
                                            // With enough players the screen stays open and
                                            // polling continues; only the countdown stops.
                                            statusText.text = "مسابقه تمام شده است"
                                            waitRunnable?.let { waitHandler.removeCallbacks(it) }
                                        }
                                    }
                                    else -> {
                                        statusText.text = "وضعیت: ${body.status}"
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-success HTTP response only shows its message; the loop keeps
                        // polling.
                        val message = resp.message()
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@CompetitiveLobbyActivity, "خطا: $message", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (ex: Exception) {
                    // Network or parsing errors are shown and the loop retries after the usual
                    // delay.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@CompetitiveLobbyActivity, "خطا: ${ex.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
                }

                // delay is a cancellation point, so a cancelled job stops here or at the next
                // isActive check.
                delay(2_000)
            }
        }
    }

    // The system back button leaves the queue the same way as the cancel button.
    override fun onBackPressed() {
        cancelButton.performClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        pollingJob?.cancel()
        // Code 1000 is a normal WebSocket closure.
        webSocket?.close(1000, null)
        webSocket = null
        waitRunnable?.let { waitHandler.removeCallbacks(it) }
    }

    // Listens for queue and match events pushed by the server
    private fun initWebSocket() {
        // No token means no socket; the lobby then relies on polling alone.
        val token = UserSession.token ?: return
        try {
            // The system property overrides the default base; replacing "http" turns an http or
            // https scheme into ws or wss before the path is appended.
            val wsUrl = System.getProperty("quizgoar.server", "https://game-host.example/").replace("http", "ws") + "ws/matchmaking"
            val request = Request.Builder()
                .url(wsUrl)
                .addHeader("Authorization", "Bearer $token")
                .build()

            // Listener callbacks arrive on an OkHttp background thread, so view changes go through
            // runOnUiThread.
            webSocket = webClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {}

                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        val json = JSONObject(text)
                        // optString yields an empty string when "event" is absent, so such
                        // messages and unknown events are ignored.
                        when (json.optString("event")) {
                            "queue_update" -> {
                                val cur = json.optInt("current_players", 0)
                                val req = json.optInt("required_players", 0)
                                val matchId = json.optInt("match_id", -1)
                                if (matchId > 0) joinedMatchId = matchId
                                // Null when the key is absent, which is distinct from a reported
                                // wait of zero.
                                val remaining = if (json.has("remaining_wait_seconds")) json.optInt("remaining_wait_seconds", 0) else null
                                runOnUiThread {
                                    currentPlayersCount = cur
                                    requiredPlayersCount = req
                                    if (remaining != null) {
                                        // The socket can only extend the wait: with 5 seconds left
                                        // locally, a push of 8 restarts the countdown at 8, while
                                        // a push of 3 is ignored.
                                        if (waitSeconds == null || waitSeconds!! < remaining) {
                                            waitSeconds = remaining
                                            startWaitCountdown()
                                        }
                                    }
                                    updateStatusText()
                                }
                            }
                            "match_started" -> {
                                val matchId = json.optInt("match_id", -1)
                                // Events for other matches are ignored; polling is cancelled here
                                // on the socket thread before navigation is posted to the UI
                                // thread.
                                if (joinedMatchId != null && matchId == joinedMatchId) {
                                    pollingJob?.cancel()
                                    runOnUiThread {
                                        val intent = Intent(this@CompetitiveLobbyActivity, ARActivity::class.java)
                                        intent.putExtra("competitive", true)
                                        intent.putExtra("match_id", matchId)
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            }
                            "match_finished" -> {
                                val matchId = json.optInt("match_id", -1)
                                // Clearing the id lets the polling "running" branch adopt the next
                                // positive match id.
                                if (joinedMatchId != null && matchId == joinedMatchId) {
                                    joinedMatchId = null
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Malformed JSON is logged and dropped without affecting the lobby.
                        e.printStackTrace()
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

                // Failures are only logged and no reconnect is attempted, so polling carries on
                // alone.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    t.printStackTrace()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun leaveQueue() {
        val token = UserSession.token ?: return
        // Fire-and-forget on a scope not tied to the activity, so the request still runs after
        // finish(); any failure is ignored.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ApiClient.service.leaveMatchmaking("Bearer $token").execute()
            } catch (_: Exception) {}
        }
    }

    private fun updateStatusText() {
        // The seconds part appears only once a wait has been reported.
        val secondsPart = if (waitSeconds != null) " (زمان انتظار: ${waitSeconds}s)" else ""
        statusText.text = "در حال انتظار برای بازیکنان: $currentPlayersCount / $requiredPlayersCount$secondsPart"
    }

    private fun startWaitCountdown() {
        // Removing the previous tick keeps a single countdown chain running when the wait is
        // restarted.
        waitRunnable?.let { waitHandler.removeCallbacks(it) }
        if (waitSeconds != null && waitSeconds!! > 0) {
            waitRunnable = object : Runnable {
                override fun run() {
                    // Each tick subtracts one; starting at 3, the ticks at 1, 2 and 3 seconds give
                    // 2, 1 and 0, and only the last one stops rescheduling.
                    waitSeconds = (waitSeconds ?: 0) - 1
                    if (waitSeconds!! <= 0) {
                        updateStatusText()
                        // With at least two players the lobby stays open at zero and waits for the
                        // server to start the match.
                        if (currentPlayersCount < MIN_PLAYERS_TO_START) {
                            Toast.makeText(this@CompetitiveLobbyActivity, "تعداد شرکت کنندگان کمتر از حد نصاب است", Toast.LENGTH_LONG).show()
                            leaveQueue()
                            finish()
                        }
                    } else {
                        updateStatusText()
                        waitHandler.postDelayed(this, 1000)
                    }
                }
            }
            updateStatusText()
            // The first tick fires one second after the text is refreshed.
            waitHandler.postDelayed(waitRunnable!!, 1000)
        } else {
            // A null or non-positive wait starts no countdown and only refreshes the text.
            updateStatusText()
        }
    }
}
