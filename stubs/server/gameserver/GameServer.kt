// Stand-in for the game server (a game's server is not rebuilt here): it answers the API that the
// app uses (../shared/API.md), REST and the two WebSockets, on a loopback port, built on okhttp's
// MockWebServer. Every answer is computed from its own in-memory state and the request.
package gameserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * [waitSeconds] is how long a waiting match waits for players (each new player starts the wait
 * again), [matchSeconds] how long a match runs; a match starts once [requiredPlayers] have joined.
 */
class GameServer(
    var waitSeconds: Int = 60,
    var matchSeconds: Int = 300,
    var requiredPlayers: Int = 2
) : Dispatcher() {

    private class Account(val username: String, val email: String, val password: String)

    private class StoredQuestion(
        val id: Int, val text: String, val answer: String, val points: Int,
        val latitude: Double, val longitude: Double, val radius: Double
    )

    private inner class Match(val id: Int) {
        val players = mutableListOf<String>()
        val scores = mutableMapOf<String, Int>()
        var waitUntil = 0L
        var endsAt: Long? = null

        val status: String
            get() {
                val now = System.currentTimeMillis()
                val end = endsAt
                return when {
                    end == null -> if (now < waitUntil) "waiting" else "finished"
                    now < end -> "running"
                    else -> "finished"
                }
            }

        /** Players by match score, best first; equal scores keep the order of joining. */
        fun ranking() = players.sortedByDescending { scores[it] ?: 0 }
    }

    private val web = MockWebServer()
    private val gson = Gson()
    private val questions: List<StoredQuestion> =
        GameServer::class.java.getResourceAsStream("questions.json")!!.reader(Charsets.UTF_8).use {
            gson.fromJson(it, Array<StoredQuestion>::class.java).toList()
        }
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val points = mutableMapOf<String, Int>()
    private val tries = mutableMapOf<Pair<String, Int>, Int>()
    private val answeredRight = mutableSetOf<Pair<String, Int>>()
    private val matches = mutableMapOf<Int, Match>()
    private val matchOf = mutableMapOf<String, Match>()
    private val lobbySockets = mutableMapOf<String, WebSocket>()
    private val positions = mutableMapOf<String, Pair<Double, Double>>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    /** Starts listening on a loopback port and returns the base address, ending in a slash. */
    fun start(): String {
        web.dispatcher = this
        web.start(InetAddress.getLoopbackAddress(), 0)
        return web.url("/").toString()
    }

    fun stop() {
        timer.shutdownNow()
        web.shutdown()
    }

    /** The last position (lat, lon) that [username] sent over ws/monitor. */
    @Synchronized
    fun lastPosition(username: String) = positions[username]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val route = "${request.method} ${url.encodedPath.trimStart('/')}"
        val body = request.body.readUtf8()
        when (route) {
            "POST auth/register" -> return register(json(body))
            "POST auth/login" -> return login(json(body))
        }
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return error(401, "توکن نامعتبر است")
        val statusPath = Regex("GET matches/(\\d+)/status").matchEntire(route)
        return when {
            route == "GET users/me" -> ok(mapOf("username" to user, "points" to (points[user] ?: 0)))
            route == "GET questions/nearby" -> nearby(
                url.queryParameter("lat")!!.toDouble(), url.queryParameter("lon")!!.toDouble()
            )
            route == "POST questions/answer" -> answer(user, json(body))
            route == "POST matchmaking/join" -> join(user)
            route == "POST matchmaking/leave" -> leave(user)
            statusPath != null -> matches[statusPath.groupValues[1].toInt()]
                ?.let { ok(statusOf(it, user)) } ?: error(404, "مسابقه پیدا نشد")
            route == "GET ws/matchmaking" -> MockResponse().withWebSocketUpgrade(lobbyListener(user))
            route == "GET ws/monitor" -> MockResponse().withWebSocketUpgrade(monitorListener(user))
            else -> error(404, "Not Found")
        }
    }

    private fun register(req: JsonObject): MockResponse {
        val username = req.text("username")
        val email = req.text("email")
        val password = req.text("password")
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return error(400, "نام کاربری، ایمیل و رمز عبور لازم است")
        }
        if (username in accounts) return error(400, "این نام کاربری قبلاً ثبت شده است")
        accounts[username] = Account(username, email, password)
        points[username] = 0
        return ok(mapOf("username" to username, "email" to email))
    }

    private fun login(req: JsonObject): MockResponse {
        val account = accounts[req.text("username")]
        if (account == null || account.password != req.text("password")) {
            return error(401, "نام کاربری یا رمز عبور اشتباه است")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account.username
        return ok(mapOf("access_token" to token, "token_type" to "bearer"))
    }

    private fun nearby(lat: Double, lon: Double) = ok(
        questions.filter { metres(lat, lon, it.latitude, it.longitude) <= NEARBY_METRES }.map {
            mapOf(
                "id" to it.id, "text" to it.text, "latitude" to it.latitude,
                "longitude" to it.longitude, "radius" to it.radius
            )
        }
    )

    private fun answer(user: String, req: JsonObject): MockResponse {
        val question = questions.find { it.id == req.get("question_id")?.asInt }
            ?: return error(404, "سؤال پیدا نشد")
        val key = user to question.id
        if (key in answeredRight) return error(400, ALREADY_RIGHT)
        val tried = tries[key] ?: 0
        if (tried >= MAX_TRIES) return error(400, TOO_MANY_TRIES)
        tries[key] = tried + 1

        val correct = req.text("answer").equals(question.answer.trim(), ignoreCase = true)
        if (correct) {
            answeredRight += key
            points[user] = (points[user] ?: 0) + question.points
        }
        val reply = mutableMapOf<String, Any>("correct" to correct, "points" to (points[user] ?: 0))
        val match = req.get("match_id")?.takeUnless { it.isJsonNull }?.asInt?.let { matches[it] }
        if (match != null && user in match.players) {
            if (correct && match.status == "running") {
                match.scores[user] = (match.scores[user] ?: 0) + question.points
            }
            val status = statusOf(match, user)
            reply["match_score"] = match.scores[user] ?: 0
            reply["top_players"] = status["top_players"]!!
            reply["your_rank"] = status["your_rank"]!!
            reply["your_match_score"] = match.scores[user] ?: 0
        }
        return ok(reply)
    }

    private fun join(user: String): MockResponse {
        val current = matchOf[user]
        if (current != null && current.status == "finished") {
            // Told once; the next join queues the player again.
            matchOf.remove(user)
            return ok(statusOf(current, user))
        }
        val match = current ?: (matches.values.firstOrNull { it.status == "waiting" } ?: newMatch()).also {
            it.players += user
            it.scores[user] = 0
            it.waitUntil = System.currentTimeMillis() + waitSeconds * 1000L
            matchOf[user] = it
            if (it.players.size >= requiredPlayers) startMatch(it) else queueUpdate(it)
        }
        return ok(statusOf(match, user))
    }

    private fun leave(user: String): MockResponse {
        val match = matchOf.remove(user)
        if (match != null && match.status == "waiting") {
            match.players -= user
            match.scores -= user
            queueUpdate(match)
        }
        return MockResponse().setResponseCode(200)
    }

    private fun newMatch() = Match((matches.keys.maxOrNull() ?: 0) + 1).also { matches[it.id] = it }

    private fun startMatch(match: Match) {
        match.endsAt = System.currentTimeMillis() + matchSeconds * 1000L
        push(match, mapOf("event" to "match_started", "match_id" to match.id))
        timer.schedule({
            synchronized(this) { push(match, mapOf("event" to "match_finished", "match_id" to match.id)) }
        }, matchSeconds * 1000L, TimeUnit.MILLISECONDS)
    }

    private fun queueUpdate(match: Match) = push(
        match, mapOf(
            "event" to "queue_update", "match_id" to match.id,
            "current_players" to match.players.size, "required_players" to requiredPlayers,
            "remaining_wait_seconds" to secondsUntil(match.waitUntil)
        )
    )

    private fun push(match: Match, event: Map<String, Any>) {
        val text = gson.toJson(event)
        match.players.forEach { lobbySockets[it]?.send(text) }
    }

    private fun statusOf(match: Match, user: String): Map<String, Any> {
        val status = match.status
        val ranking = match.ranking()
        val result = mutableMapOf<String, Any>(
            "match_id" to match.id,
            "status" to status,
            "current_players" to match.players.size,
            "required_players" to requiredPlayers,
            "top_players" to ranking.take(3).map { mapOf("username" to it, "score" to (match.scores[it] ?: 0)) }
        )
        if (status == "waiting") result["remaining_wait_seconds"] = secondsUntil(match.waitUntil)
        if (status == "running") result["remaining_seconds"] = secondsUntil(match.endsAt!!)
        if (user in ranking) {
            result["your_rank"] = ranking.indexOf(user) + 1
            result["your_score"] = match.scores[user] ?: 0
        }
        return result
    }

    private fun lobbyListener(user: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@GameServer) { lobbySockets[user] = webSocket }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@GameServer) { lobbySockets.remove(user, webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@GameServer) { lobbySockets.remove(user, webSocket) }
        }
    }

    private fun monitorListener(user: String) = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = json(text)
            if (message.text("event") == "update") {
                synchronized(this@GameServer) {
                    positions[user] = message.get("lat").asDouble to message.get("lon").asDouble
                }
            }
        }
    }

    private fun json(text: String): JsonObject =
        runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()

    private fun JsonObject.text(name: String) =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.trim() ?: ""

    private fun ok(body: Any) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(body))

    private fun error(code: Int, detail: String) = ok(mapOf("detail" to detail)).setResponseCode(code)

    private fun secondsUntil(time: Long) =
        ((time - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0).toInt()

    /** Distance in metres between two points on the earth (haversine). */
    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METRES * asin(sqrt(h))
    }

    companion object {
        const val ALREADY_RIGHT = "قبلاً پاسخ صحیح به این سؤال داده‌اید"
        const val TOO_MANY_TRIES = "بیش از سه بار پاسخ داده‌اید"
        private const val MAX_TRIES = 3
        private const val NEARBY_METRES = 1000.0
        private const val EARTH_RADIUS_METRES = 6_371_000.0
    }
}
