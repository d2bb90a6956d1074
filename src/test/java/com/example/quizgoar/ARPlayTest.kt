/*
 * Robolectric tests drive the AR screen against TestServer with a fresh player, whose token is put
 * in UserSession before each test. Helpers seed the permission-intro flag and grant camera and
 * fine location. They also simulate GPS fixes given as metre offsets from question 1 and read the
 * scene's anchor nodes and the latest dialog. The tests check the login redirect, the points
 * label, the permission flow, marker placement and throttling, error toasts, answering, and
 * position reports reaching the server.
 */
package com.example.quizgoar

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.ar.core.Pose
import com.google.ar.sceneform.AnchorNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** Question 1 of the stand-in server's questions.json stands here; 2 is 33 m north of it. */
private const val LAT = 35.7000
private const val LON = 51.4000

@RunWith(RobolectricTestRunner::class)
class ARPlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("quizgo_prefs", Context.MODE_PRIVATE)
    /**
     * first is the player's name, used to look up its reported position; second is the access
     * token.
     */
    private lateinit var player: Pair<String, String>

    @Before
    fun player() {
        // Answers in one test count only for that test's player, so totals such as 5 or 10 are
        // reached from a clean start.
        player = TestServer.newPlayer("ar")
        UserSession.token = player.second
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

    /** The AR screen with the intro seen and both permissions granted. */
    private fun started(): ActivityController<ARActivity> {
        // commit() writes synchronously, so the flag is stored before setup() runs the activity's
        // onCreate.
        prefs.edit().putBoolean("permissions_intro_shown", true).commit()
        grant()
        // setup() takes the activity through create, start and resume, so location and AR start
        // with the permissions already granted.
        return Robolectric.buildActivity(ARActivity::class.java).setup()
    }

    private var fixes = 0L

    /** The host reports a GPS fix [north] and [east] metres from question 1. */
    private fun fix(north: Double = 0.0, east: Double = 0.0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // One degree of latitude is taken as 111 195 m, so north = 20.0 adds about 0.00018°.
            latitude = LAT + north / 111_195.0
            // A degree of longitude shrinks by cos(35.7°) ≈ 0.812 to about 90 300 m, so east =
            // 50.0 adds about 0.000554°.
            longitude = LON + east / (111_195.0 * Math.cos(Math.toRadians(LAT)))
            accuracy = 3f
            time = System.currentTimeMillis()
            // Each fix is stamped 10 s after the previous one on the elapsed-realtime clock, so
            // successive fixes never share a timestamp.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + (++fixes) * 10_000_000_000L
        }
        // Delivers the fix to the location listeners the activity registered with the shadowed
        // LocationManager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    private fun ARActivity.sceneView() = (supportFragmentManager.findFragmentById(R.id.arFragment) as GeoArFragment).arSceneView

    private fun ARActivity.nodes(): List<AnchorNode> = sceneView().scene.children

    /**
     * Null when no dialog has been shown yet in this test.
     */
    private fun questionDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun withoutATokenTheScreenSendsThePlayerToLogin() {
        // Both the in-memory token and the stored one are cleared, so nothing can be restored.
        UserSession.token = null
        prefs.edit().remove("access_token").commit()
        // Only create() runs, because the token check and redirect happen in onCreate.
        val activity = Robolectric.buildActivity(ARActivity::class.java).create().get()
        assertEquals("لطفاً ابتدا وارد حساب کاربری شوید.", latestToast())
        assertEquals(LoginActivity::class.java.name, nextStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)

        // With only the stored token present, onCreate copies it back into UserSession and keeps
        // the screen open.
        UserSession.token = null
        prefs.edit().putString("access_token", player.second).commit()
        val restored = Robolectric.buildActivity(ARActivity::class.java).create().get()
        assertEquals(player.second, UserSession.token)
        assertFalse(restored.isFinishing)
    }

    @Test
    fun pointsShowThePlayersTotal() {
        // Answering question 2 with 4 through the API earns 5 points before the screen opens, so
        // the label can only show 5 if it comes from the server.
        TestServer.call("POST", "questions/answer", player.second, """{"question_id":2,"answer":"4"}""")
        val activity = started().get()
        val points = activity.findViewById<TextView>(R.id.pointsText)
        waitFor("points") { points.text.toString() == "امتیاز: 5" }
    }

    @Test
    fun permissionsAreAskedAfterTheIntroAndStartLocationAndAr() {
        // Neither the intro flag nor the permissions are set here, so the intro dialog comes
        // first.
        val controller = Robolectric.buildActivity(ARActivity::class.java).setup()
        val activity = controller.get()
        val intro = questionDialog()!!
        assertTrue(intro.isShowing)

        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting stores the flag and requests both permissions in one request.
        waitFor("intro flag") { prefs.getBoolean("permissions_intro_shown", false) }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            setOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toSet()
        )

        // The system's permission screen pauses the activity; it resumes with the answer.
        controller.pause()
        grant()
        // A zero-filled IntArray means every permission was granted, since PERMISSION_GRANTED is
        // 0.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size)
        )
        controller.resume()
        // At 20 m north two questions are in range, and the same fix is reported as the player's
        // position.
        fix(north = 20.0)
        waitFor("markers") { activity.nodes().size == 2 }
        waitFor("position") { TestServer.server.lastPosition(player.first) != null }
    }

    @Test
    fun declinedIntroClosesTheScreen() {
        // Removing the flag makes the intro show again even after an earlier test set it.
        prefs.edit().remove("permissions_intro_shown").commit()
        val activity = Robolectric.buildActivity(ARActivity::class.java).setup().get()
        questionDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("finish") { activity.isFinishing }
        // The flag stays unset after declining, so the intro is asked again next time.
        assertFalse(prefs.getBoolean("permissions_intro_shown", false))
    }

    @Test
    fun aFixPlacesNearbyQuestionsAndOpensTheNearestOne() {
        val activity = started().get()
        // The camera has turned from north to face east; the markers keep to the compass.
        activity.sceneView().session!!.cameraPose = Pose(floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, -0.70710677f, 0f, 0.70710677f))
        // The quaternion is (x, y, z, w): -90° about the vertical axis, which turns the -z view to
        // +x, that is east.
        fix(north = 2.0)

        waitFor("markers") { activity.nodes().size == 2 }
        // Question 3 lies outside its 30 m radius and 4 is not near; 2 stands 31 m north (-z).
        val ahead = activity.nodes().map { it.anchor.pose.translation }.single { it[2] < -10f }
        assertEquals(0f, ahead[0], 0.5f)
        assertEquals(-31.4f, ahead[2], 0.5f)
        // Question 1, 2 m away, is the nearest, so its dialog is the one opened.
        val dialog = questionDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals("پایتخت ایران کدام شهر است؟", dialog.findViewById<TextView>(R.id.dialogQuestionText)!!.text)
    }

    @Test
    fun fetchesAreThrottledUnlessThePlayerMoves() {
        val activity = started().get()
        fix(north = 20.0)
        waitFor("markers") { activity.nodes().size == 2 }
        val first = activity.nodes().toList()

        // A fix 3 m on from the one that fetched falls inside the throttle and leaves the nodes
        // unchanged.
        fix(north = 23.0)
        waitFor("throttled") { logged("Skip fetching questions (throttled)") }
        assertEquals(first, activity.nodes())

        // The move to 40 m north leads to a new fetch, and none of the old nodes survive it.
        fix(north = 40.0)
        waitFor("new markers") { activity.nodes().none { it in first } && activity.nodes().isNotEmpty() }
        // The old markers' anchors are detached: the session tracks only the new ones.
        assertEquals(activity.nodes().map { it.anchor }.toSet(), activity.sceneView().session!!.allAnchors.toSet())
    }

    @Test
    fun fetchErrorsShowOnlyAfterAFetchSucceeded() {
        val activity = started().get()
        // The server refuses this token with 401. Before any success the refusal is only logged,
        // so there is no toast.
        UserSession.token = "not-a-token"
        fix(north = 20.0)
        waitFor("error logged") { logged("Skipping error toast because no successful fetch yet") }
        assertNull(latestToast())

        UserSession.token = player.second
        fix(north = 40.0)
        // Waits for a successful fetch to set the flag, after which refusals are shown.
        waitFor("markers") { activity.questionsFetchedAtLeastOnce }
        UserSession.token = "not-a-token"
        fix(north = 60.0)
        waitForToast("خطا در دریافت سوالات: 401")
    }

    /**
     * A fix at question 1 itself opens its dialog; the answer is then typed in and submitted.
     */
    private fun answerNearQuestion(answer: String, pastThrottle: Boolean = false): ARActivity {
        val activity = started().get()
        fix()
        waitFor("question dialog") { questionDialog()?.isShowing == true }
        val dialog = questionDialog()!!
        dialog.findViewById<EditText>(R.id.dialogAnswerInput)!!.setText(answer)
        // Past the 5 s throttle (real time), so the fetch that follows every answer goes out.
        if (pastThrottle) Thread.sleep(5_100)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    @Test
    fun aRightAnswerShowsTheResultAndTotalAndLocksTheQuestion() {
        // The right answer is padded with spaces and is still judged right.
        val activity = answerNearQuestion(" تهران ", pastThrottle = true)
        waitForToast("پاسخ درست بود!")
        assertEquals("امتیاز: 10", activity.findViewById<TextView>(R.id.pointsText).text.toString())
        assertTrue(1 in activity.lockedQuestions)
        // The fetch after the answer leaves only question 2, since question 1 is now locked.
        waitFor("markers without the answered question") { activity.nodes().size == 1 }
    }

    @Test
    fun aWrongAnswerLeavesTheQuestionOpen() {
        // A wrong answer changes no lock, so question 1 stays answerable.
        val activity = answerNearQuestion("اصفهان")
        waitForToast("پاسخ اشتباه بود.")
        assertFalse(1 in activity.lockedQuestions)
    }

    @Test
    fun theServersRefusalLocksTheQuestion() {
        // Question 1 is already answered right through the API, so the screen's answer is refused.
        // The server's message is shown and the question is locked locally too.
        TestServer.call("POST", "questions/answer", player.second, """{"question_id":1,"answer":"تهران"}""")
        val activity = answerNearQuestion("تهران")
        waitForToast("قبلاً پاسخ صحیح به این سؤال داده‌اید")
        assertTrue(1 in activity.lockedQuestions)
    }

    @Test
    fun eachFixGoesToTheServerOverTheMonitorSocket() {
        started()
        // The fix is 100 m north and 50 m east.
        fix(north = 100.0, east = 50.0)
        waitFor("position") {
            val (lat, lon) = TestServer.server.lastPosition(player.first) ?: return@waitFor false
            // Latitude is checked to 1e-9 against the value fix() computed. Longitude is only
            // checked to have grown, since the east offset goes through the cosine.
            Math.abs(lat - (LAT + 100.0 / 111_195.0)) < 1e-9 && lon > LON
        }
    }
}
