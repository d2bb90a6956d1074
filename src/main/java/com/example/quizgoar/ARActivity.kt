/*
 * Runs a location-based AR quiz screen. It restores a saved login token, asks once for camera and
 * fine-location access, then starts an ARCore session, GPS updates and a monitor WebSocket. Each
 * location fix feeds a throttled question fetch and is sent over the socket. placeQuestionMarkers
 * rebuilds anchored marker views from a question list, placing each one by its distance and
 * bearing from the camera, and a question within 5 m opens an answer dialog that posts to the API.
 * In competitive mode a corner leaderboard is polled through a main-thread Handler, and a final
 * results dialog closes the screen.
 */
package com.example.quizgoar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

import org.json.JSONObject

class ARActivity : AppCompatActivity() {

    // ARCore / Sceneform
    private lateinit var arFragment: GeoArFragment
    /**
     * Created only once, in onResume after ARCore reports INSTALLED. It is attached to the scene
     * view on every resume and closed in onDestroy.
     */
    private var arSession: Session? = null
    /**
     * Starts true so the first resume may prompt to install ARCore. It drops to false after
     * INSTALL_REQUESTED, so a later resume does not prompt again.
     */
    private var userRequestedInstall = true

    /**
     * Every anchor node now in the scene. placeQuestionMarkers detaches and clears them all before
     * placing a new set.
     */
    private val anchorNodes = mutableListOf<AnchorNode>()
    /**
     * Built once, asynchronously, in initializeAr. While it is null, location fixes trigger no
     * question fetch and placeQuestionMarkers places nothing.
     */
    private var markerRenderable: ViewRenderable? = null

    // موقعیت
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    /**
     * The latest fix from the location callback. It is null until the first result, and fetching
     * and marker placement both skip while it is null.
     */
    private var currentLocation: Location? = null
    /**
     * Created once and kept across pause and resume, so startLocationUpdates re-registers the same
     * callback instead of stacking new ones.
     */
    private var locationCallback: LocationCallback? = null

    // سؤال‌های پاسخ‌داده‌شده
    val lockedQuestions = mutableSetOf<Int>()

    // UI
    private lateinit var pointsText: TextView

    // امتیاز فعلی کاربر
    var currentPoints: Int = 0

    // WebSocket برای ارسال موقعیت به سرور
    private var webSocket: WebSocket? = null
    private val webClient = OkHttpClient()

    /**
     * Lazy because getSharedPreferences needs the attached context, which is not ready while
     * property initializers run.
     */
    private val prefs by lazy { getSharedPreferences("quizgo_prefs", MODE_PRIVATE) }

    // حالت رقابتی
    var isCompetitive: Boolean = false
    /**
     * Set only from a positive "match_id" extra. A missing extra gives -1 and leaves it null,
     * which disables leaderboard polling and leaves match_id out of answers.
     */
    private var matchId: Int? = null
    private var leaderboardLayout: LinearLayout? = null
    private var topPlayerTexts: Array<TextView> = emptyArray()
    private var yourRankText: TextView? = null
    var matchTimerText: TextView? = null

    /**
     * Bound to the main looper, so delayed leaderboard fetches start on the UI thread.
     */
    private val leaderboardHandler = Handler(Looper.getMainLooper())
    private var leaderboardRunnable: Runnable? = null

    /**
     * Login is checked before any view lookup, and the overlay is built before onResume can start
     * polling. The permission step comes last because it leads to initializeAr.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)

        // بازیابی توکن ذخیره‌شده
        if (UserSession.token == null) {
            // A stored token is restored only when the in-memory session has none, and a blank
            // stored value counts as absent.
            val saved = prefs.getString("access_token", null)
            if (!saved.isNullOrBlank()) {
                UserSession.token = saved
            }
        }
        // Without a token the screen opens LoginActivity and stops. finish() in onCreate skips
        // onStart and onResume, so the uninitialized arFragment is never read.
        if (UserSession.token == null) {
            Toast.makeText(this, "لطفاً ابتدا وارد حساب کاربری شوید.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // ARFragment را بگیر
        arFragment =
            supportFragmentManager.findFragmentById(R.id.arFragment) as GeoArFragment

        pointsText = findViewById(R.id.pointsText)

        // حالت رقابتی بودن را از Intent بگیر
        isCompetitive = intent.getBooleanExtra("competitive", false)
        val intentMatchId = intent.getIntExtra("match_id", -1)
        if (intentMatchId > 0) {
            matchId = intentMatchId
        }

        if (isCompetitive && matchId != null) {
            setupLeaderboardOverlay()
        }

        // 1) چک دستگاه از نظر AR
        checkArCoreAvailability()

        // 2) گرفتن امتیاز کاربر
        fetchUserPoints()

        // 3) نمایش فرم اجازه‌ها (یک‌بار)
        showPermissionsIntroIfNeeded()
    }

    /**
     * Only a definite unsupported result ends the screen. Other availability values fall through
     * to the install check in onResume.
     */
    private fun checkArCoreAvailability() {
        val availability = ArCoreApk.getInstance().checkAvailability(this)
        Log.d("AR_DEBUG", "ARCore availability = $availability")
        if (availability.isUnsupported) {
            AlertDialog.Builder(this)
                .setTitle("AR پشتیبانی نمی‌شود")
                .setMessage("این دستگاه قادر به اجرای ARCore نیست.")
                .setPositiveButton("باشه") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Without camera permission nothing here starts. The permission result path starts
        // location and the renderable instead.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        try {
            // INSTALL_REQUESTED means an install prompt was launched and the activity will be
            // resumed again afterwards.
            when (ArCoreApk.getInstance().requestInstall(this, userRequestedInstall)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    // Returning leaves session setup to the next onResume, after the install flow
                    // ends.
                    userRequestedInstall = false
                    return
                }
                ArCoreApk.InstallStatus.INSTALLED -> {
                    if (arSession == null) {
                        arSession = Session(this)
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "خطا در بررسی/نصب ARCore: ${e.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        arSession?.let { session ->
            arFragment.arSceneView.setupSession(session)

            val config = session.config
            // configure runs only when the mode differs, so repeated resumes do not reconfigure an
            // already set session.
            if (config.updateMode != Config.UpdateMode.LATEST_CAMERA_IMAGE) {
                config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                session.configure(config)
            }
        }

        if (isCompetitive) {
            startLeaderboardUpdates()
        }

        // Updates restart here because onPause removed them. startLocationUpdates removes before
        // requesting, so starting twice does not double the updates.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startLocationUpdates()
        }
    }

    /**
     * Location and leaderboard polling stop while paused. The WebSocket and AR session stay open
     * until onDestroy.
     */
    override fun onPause() {
        super.onPause()

        if (isCompetitive) {
            stopLeaderboardUpdates()
        }

        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // 1000 is the WebSocket normal-closure code. Errors while closing are swallowed so the
            // remaining cleanup still runs.
            webSocket?.close(1000, "Activity destroyed")
        } catch (_: Exception) {}
        webSocket = null

        try {
            arSession?.close()
        } catch (_: Exception) {}
        arSession = null

        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
    }

    // ===== نمایش فرم اجازه‌ها قبل از درخواست واقعی =====
    private fun showPermissionsIntroIfNeeded() {
        // The explanation is shown until it is accepted once. After that, the stored flag sends
        // each launch straight to the system permission request.
        val introShown = prefs.getBoolean("permissions_intro_shown", false)
        if (introShown) {
            // اگر قبلاً پیام را دیده و تأیید کرده، مستقیم درخواست واقعی
            requestPermissionsIfNecessary()
            return
        }

        // The dialog is not cancellable, so the user must either accept, which stores the flag and
        // requests permissions, or decline, which closes the activity.
        val dialog = AlertDialog.Builder(this)
            .setTitle("دسترسی‌های مورد نیاز")
            .setMessage(
                "برای این‌که بتوانیم سؤال‌ها را روی نقشه‌ی اطرافت نشان بدهیم " +
                        "و از واقعیت افزوده استفاده کنیم، اپلیکیشن به این دسترسی‌ها نیاز دارد:\n\n" +
                        "• دوربین: برای نمایش محیط اطراف و قرار دادن مارکرهای سؤال روی تصویر.\n" +
                        "• موقعیت مکانی (GPS): برای پیدا کردن سؤال‌های نزدیک به شما.\n\n" +
                        "از موقعیت شما فقط برای پیدا کردن سؤال‌های اطراف استفاده می‌شود."
            )
            .setPositiveButton("فهمیدم، ادامه بده") { _, _ ->
                prefs.edit { putBoolean("permissions_intro_shown", true) }
                requestPermissionsIfNecessary()
            }
            .setNegativeButton("فعلاً نه") { d, _ ->
                d.dismiss()
                finish()
            }
            .setCancelable(false)
            .create()

        // رنگ متن دکمه‌ها
        dialog.setOnShowListener {
            // The buttons exist only once the dialog is shown, which is why their colour is set in
            // the show listener.
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            positiveButton?.setTextColor(Color.BLACK)
            negativeButton?.setTextColor(Color.BLACK)
        }

        dialog.show()
    }

    /**
     * Collects only the permissions not yet granted. When both are granted it skips the system
     * dialog and starts location and AR directly.
     */
    private fun requestPermissionsIfNecessary() {
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) perms += Manifest.permission.CAMERA

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) perms += Manifest.permission.ACCESS_FINE_LOCATION

        if (perms.isNotEmpty()) {
            permissionsLauncher.launch(perms.toTypedArray())
        } else {
            startLocationUpdates()
            initializeAr()
        }
    }

    /**
     * Registered in a property initializer, so it is registered during construction, before
     * STARTED, as the Activity Result API requires.
     */
    private val permissionsLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            if (grants.values.all { it }) {
                // Location and the renderable start only when every requested permission was
                // granted. Any denial only shows a toast.
                startLocationUpdates()
                initializeAr()
            } else {
                Toast.makeText(
                    this,
                    "بدون دسترسی دوربین و موقعیت، بخش واقعیت افزوده کار نخواهد کرد. " +
                            "می‌توانید بعداً از تنظیمات گوشی این دسترسی‌ها را فعال کنید.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * The marker view is built once and completes asynchronously. If a location has already
     * arrived, the first question fetch starts as soon as the view is ready.
     */
    private fun initializeAr() {
        if (markerRenderable == null) {
            ViewRenderable.builder()
                .setView(this, R.layout.question_marker)
                .build()
                .thenAccept { renderable ->
                    markerRenderable = renderable
                    if (currentLocation != null) {
                        fetchQuestionsAndPlaceMarkers()
                    }
                }
                .exceptionally { throwable ->
                    Log.e("AR_DEBUG", "Unable to load marker view", throwable)
                    // Returning null ends the failed future with markerRenderable still null, so a
                    // later call builds it again.
                    null
                }
        }
        initWebSocket()
    }

    private fun startLocationUpdates() {
        // Asks for high-accuracy fixes about every 2000 ms and accepts them no faster than every
        // 1000 ms.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            2000L
        ).setMinUpdateIntervalMillis(1000L).build()

        if (locationCallback == null) {
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // lastLocation can be null. The stored location then becomes null, and neither
                    // a fetch nor a socket message happens.
                    currentLocation = result.lastLocation
                    val loc = currentLocation
                    if (loc != null) {
                        if (markerRenderable != null) {
                            // Fetches wait for the renderable, but the location is sent over the
                            // socket even before it is ready.
                            fetchQuestionsAndPlaceMarkers()
                        }
                        sendLocationOverWebSocket(loc)
                    }
                }
            }
        }

        locationCallback?.let {
            // Removing first means the callback is registered once, even when onResume and the
            // permission path both start updates. Callbacks run on the main looper.
            fusedLocationClient.removeLocationUpdates(it)
            fusedLocationClient.requestLocationUpdates(locationRequest, it, Looper.getMainLooper())
        }
    }

    /**
     * The token is read before switching threads. Without a token, no load starts.
     */
    private fun fetchUserPoints() {
        val tokenSnapshot = UserSession.token ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            loadUserPoints(tokenSnapshot, this@ARActivity)
        }
    }

    /**
     * Sets a TextView, so callers must be on the main thread.
     */
    internal fun updatePointsUI(points: Int) {
        pointsText.text = "امتیاز: $points"
    }

    // ---------- AR / سوالات ----------

    private var lastQuestionsTime = 0L
    /**
     * A copy of the fix at the last fetch. Null means no fetch yet, so the first call always
     * counts as moved enough.
     */
    private var lastQuestionsLocation: Location? = null
    /**
     * A fetch is skipped only when both limits hold: under 5000 ms since the last fetch and no
     * more than 10 m moved.
     */
    private val THROTTLE_TIME_MS = 5000L
    private val THROTTLE_DISTANCE_METERS = 10f

    // آیا سؤال‌ها حداقل یک‌بار دریافت شده‌اند
    var questionsFetchedAtLeastOnce: Boolean = false

    /**
     * Called from the location callback and from the renderable's completion. It applies the
     * throttle, then runs loadQuestions on the IO dispatcher.
     */
    internal fun fetchQuestionsAndPlaceMarkers() {
        val location = currentLocation
        if (location == null) {
            Log.d("AR_DEBUG", "currentLocation is null, skipping fetchQuestionsAndPlaceMarkers")
            return
        }

        val now = System.currentTimeMillis()
        // lastQuestionsTime starts at 0, so the first call passes. For example, 3 s and 4 m after
        // a fetch both checks fail and the call returns, while 3 s and 12 m passes on distance.
        val timeDiffOk = (now - lastQuestionsTime) > THROTTLE_TIME_MS
        val movedEnough =
            lastQuestionsLocation == null ||
                    lastQuestionsLocation!!.distanceTo(location) > THROTTLE_DISTANCE_METERS

        if (!timeDiffOk && !movedEnough) {
            Log.d("AR_DEBUG", "Skip fetching questions (throttled)")
            return
        }

        // Throttle state is updated before the token check, so a call that fails for lack of a
        // token still starts a new 5 s window.
        lastQuestionsTime = now
        // Location(location) copies the fix, so the baseline does not change along with
        // currentLocation's object.
        lastQuestionsLocation = Location(location)

        val tokenSnapshot = UserSession.token
        if (tokenSnapshot == null) {
            Log.d("AR_DEBUG", "UserSession.token is null, skipping fetchQuestionsAndPlaceMarkers")
            runOnUiThread {
                Toast.makeText(
                    this@ARActivity,
                    "توکن کاربر موجود نیست. لطفاً دوباره وارد شوید.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            loadQuestions(tokenSnapshot, location, this@ARActivity)
        }
    }

    internal fun placeQuestionMarkers(questions: List<Question>) {
        // All existing anchors are detached from the session and their nodes from the scene on
        // every call, so the marker set is rebuilt from scratch from the latest question list.
        anchorNodes.forEach { it.anchor?.detach(); it.setParent(null) }
        anchorNodes.clear()

        val here = currentLocation
        if (here == null) {
            Log.d("AR_DEBUG", "placeQuestionMarkers: currentLocation is null")
            return
        }

        // Placement needs a session and a current frame. Before the first frame, the method
        // returns with the markers already cleared.
        val session = arFragment.arSceneView.session
        if (session == null) {
            Log.d("AR_DEBUG", "placeQuestionMarkers: session is null")
            return
        }

        val frame = arFragment.arSceneView.arFrame
            ?: run {
                Log.d("AR_DEBUG", "placeQuestionMarkers: arFrame is null, skipping anchor creation")
                return
            }

        if (markerRenderable == null) {
            Log.d("AR_DEBUG", "placeQuestionMarkers: markerRenderable is null, skipping marker placement")
            return
        }

        // Set only when the question already in currentQuestionNear is still within 5 m in this
        // list.
        var foundNear = false

        questions.forEach { q ->
            if (lockedQuestions.contains(q.id)) return@forEach

            val qLoc = Location("").apply {
                latitude = q.latitude
                longitude = q.longitude
            }
            val distMeters = here.distanceTo(qLoc)

            // A radius of 0 or less falls back to 100 m. For example, a question 80 m away with
            // radius 0 is placed, but one 80 m away with radius 50 is not.
            val effectiveRadius =
                if (q.radius > 0.0) q.radius.toFloat() else 100.0f

            Log.d(
                "AR_DEBUG",
                "Question ${q.id}: distance=$distMeters, radius=${q.radius}, effectiveRadius=$effectiveRadius"
            )

            if (distMeters <= effectiveRadius) {
                val bearingDeg = bearingTo(
                    lat1 = here.latitude,
                    lon1 = here.longitude,
                    lat2 = q.latitude,
                    lon2 = q.longitude
                )

                // Converts the distance and bearing into an offset. Bearing 0° gives dz = -d
                // (north, along -z), and 90° gives dx = +d. For example, 20 m at 90° gives
                // dx = 20 and dz ≈ 0. The offset is laid along the world axes from the camera's
                // position, so it does not turn with the camera.
                val dx = (distMeters * sin(Math.toRadians(bearingDeg.toDouble()))).toFloat()
                val dz = (-distMeters * cos(Math.toRadians(bearingDeg.toDouble()))).toFloat()
                val dy = 0f

                val translation = Pose.makeTranslation(dx, dy, dz)
                // The anchor is placed relative to the camera's position in the current frame, not
                // to where the camera points when placement runs.
                val anchorPose = frame.camera.pose.extractTranslation().compose(translation)
                val anchor = session.createAnchor(anchorPose)

                val anchorNode = AnchorNode(anchor).apply {
                    setParent(arFragment.arSceneView.scene)
                }

                markerRenderable?.let { anchorNode.setRenderable(it) }
                // Every node shares the one renderable and is scaled uniformly by
                // VIEW_SCALE_FACTOR.
                anchorNode.localScale = Vector3(VIEW_SCALE_FACTOR, VIEW_SCALE_FACTOR, VIEW_SCALE_FACTOR)

                anchorNodes.add(anchorNode)

                if (q == currentQuestionNear && distMeters <= MARKER_NEAR_DISTANCE_METERS) {
                    foundNear = true
                }

                // A question within 5 m that is not the tracked one becomes tracked and opens the
                // dialog. showQuestionDialog ignores it while another dialog is open.
                if (distMeters <= MARKER_NEAR_DISTANCE_METERS && q != currentQuestionNear) {
                    currentQuestionNear = q
                    showQuestionDialog(q)
                }
            }
        }

        // If the tracked question was not seen within 5 m in this pass, tracking resets to null.
        // That question can then open the dialog again on a later pass.
        if (!foundNear) {
            currentQuestionNear = null
        }
    }

    // ---------- دیالوگ سؤال ----------

    private var currentQuestionNear: Question? = null
    /**
     * Guards showFinalLeaderboard so its dialog opens once per activity.
     */
    private var showingFinalScoreboard = false
    /**
     * Set on the UI thread when a question dialog opens and cleared by its dismiss listener. A new
     * dialog is refused while it is true.
     */
    private var isDialogShowing = false

    private fun showQuestionDialog(question: Question) {
        if (isDialogShowing) return

        runOnUiThread {
            isDialogShowing = true

            val dialogView = layoutInflater.inflate(R.layout.dialog_question, null)

            val tvQuestion: TextView = dialogView.findViewById(R.id.dialogQuestionText)
            val etAnswer: EditText = dialogView.findViewById(R.id.dialogAnswerInput)

            tvQuestion.text = question.text

            // Not cancellable, so the dialog closes only through its buttons. "ارسال" submits the
            // typed text even if it is empty, and "بستن" clears the tracked question.
            val dialog = AlertDialog.Builder(this@ARActivity)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("ارسال") { _, _ ->
                    submitAnswer(question, etAnswer.text.toString())
                }
                .setNegativeButton("بستن") { d, _ ->
                    d.dismiss()
                    currentQuestionNear = null
                }
                .create()

            dialog.setOnDismissListener {
                isDialogShowing = false
            }

            dialog.show()
        }
    }

    // ---------- ارسال جواب ----------

    private fun submitAnswer(question: Question, answerText: String) {
        val tokenSnapshot = UserSession.token ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // match_id is sent only in competitive mode with a known match; otherwise it is
                // null.
                val req = AnswerRequest(
                    question_id = question.id,
                    answer = answerText,
                    match_id = if (isCompetitive && matchId != null) matchId else null
                )

                // execute() blocks, which is why this runs on the IO dispatcher.
                val resp = ApiClient.service
                    .submitAnswer("Bearer $tokenSnapshot", req)
                    .execute()

                // Each outcome has its own main-thread handler: a 2xx with an empty body, a 2xx
                // with a result, a non-2xx status, or a thrown exception. onAnswerFinished follows
                // every one of them.
                if (resp.isSuccessful) {
                    val body = resp.body()
                    withContext(Dispatchers.Main) {
                        if (body == null) {
                            onEmptyAnswerResponse()
                        } else {
                            onAnswerResult(body, question)
                        }
                    }
                } else {
                    val errText = resp.errorBody()?.string()
                    // The server's "detail" text is shown when present; otherwise a fixed message
                    // is used.
                    val msg = extractDetailFromJson(errText) ?: "خطا در ارسال پاسخ"
                    withContext(Dispatchers.Main) {
                        onAnswerError(msg, question)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onAnswerException(e)
                }
            } finally {
                withContext(Dispatchers.Main) {
                    onAnswerFinished()
                }
            }
        }
    }

    /**
     * Returns null for a null or blank body, for text that is not a JSON object, or for an object
     * without "detail". For example, {"detail":"Already answered"} gives "Already answered".
     */
    private fun extractDetailFromJson(json: String?): String? {
        if (json.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(json)
            if (obj.has("detail")) {
                obj.getString("detail")
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    // ---------- WebSocket ----------

    private fun initWebSocket() {
        val tokenSnapshot = UserSession.token ?: return
        try {
            // The base comes from the "quizgoar.server" system property, with the default used
            // when that is unset.
            val baseUrl = System.getProperty("quizgoar.server", "https://server.example/")
            val wsBase = baseUrl.replace("http", "ws")
            val request = Request.Builder()
                .url("${wsBase}ws/monitor")
                .addHeader("Authorization", "Bearer $tokenSnapshot")
                .build()
            // Connection results and errors go to the listener asynchronously. The catch covers
            // only building the request, such as a malformed URL.
            webSocket = webClient.newWebSocket(request, MonitorWebSocketListener())
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Messages are dropped while no socket exists.
     */
    private fun sendLocationOverWebSocket(loc: Location) {
        val ws = webSocket ?: return
        // For example, lat 10.5 and lon 20.25 give {"event":"update","lat":10.5,"lon":20.25}.
        val msg = """{"event":"update","lat":${loc.latitude},"lon":${loc.longitude}}"""
        ws.send(msg)
    }

    // ---------- کمک‌ها ----------

    // زاویه‌ی سمت (درجه، ۰ تا ۳۶۰) از نقطه‌ی اول به سمت نقطه‌ی دوم
    private fun bearingTo(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Float {
        val φ1 = Math.toRadians(lat1)
        val φ2 = Math.toRadians(lat2)
        val λ1 = Math.toRadians(lon1)
        val λ2 = Math.toRadians(lon2)

        // This is the initial great-circle bearing: y and x are the east and north parts of the
        // direction at the start point.
        val y = sin(λ2 - λ1) * cos(φ2)
        val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(λ2 - λ1)
        val θ = atan2(y, x)
        // atan2 gives -180..180 degrees, and this maps it into 0..360, so -90 becomes 270. For
        // example, (0,0) to (0,1) has y > 0 and x = 0, giving 90 (east). (0,0) to (1,0) has y = 0
        // and x > 0, giving 0 (north).
        val bearing = (Math.toDegrees(θ) + 360.0) % 360.0
        return bearing.toFloat()
    }

    // ---------- لیدربرد ----------

    private fun setupLeaderboardOverlay() {
        // Added to the activity's content frame, so the overlay floats above the AR view.
        val container = findViewById<FrameLayout>(android.R.id.content)
        leaderboardLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor("#80000000".toColorInt())
            setPadding(16, 16, 16, 16)
        }

        // Rows after the first get a 4 px top margin. Padding and margins here are raw pixels, not
        // dp.
        topPlayerTexts = Array(3) {
            TextView(this).apply {
                textSize = 14f
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { lp ->
                    if (it > 0) lp.topMargin = 4
                }
            }
        }
        topPlayerTexts.forEach { leaderboardLayout?.addView(it) }

        yourRankText = TextView(this).apply {
            textSize = 14f
            setTextColor(Color.YELLOW)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 8 }
        }
        leaderboardLayout?.addView(yourRankText)

        matchTimerText = TextView(this).apply {
            textSize = 14f
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = 8 }
            visibility = android.view.View.GONE
        }
        leaderboardLayout?.addView(matchTimerText)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.END or android.view.Gravity.TOP
            setMargins(16, 16, 16, 16)
        }

        container.addView(leaderboardLayout, params)
    }

    /**
     * A null list keeps the rows as they are. Otherwise rows fill in rank order: two players show
     * rows 1 and 2 and hide row 3, and entries past the third are not shown.
     */
    internal fun updateLeaderboardView(
        topPlayers: List<LeaderboardEntry>?,
        yourRank: Int?,
        yourScore: Int?
    ) {
        if (topPlayers != null) {
            topPlayerTexts.forEachIndexed { index, tv ->
                if (index < topPlayers.size) {
                    val p = topPlayers[index]
                    tv.text = "${index + 1}. ${p.username}  ${p.score} امتیاز"
                    tv.visibility = android.view.View.VISIBLE
                } else {
                    tv.visibility = android.view.View.GONE
                }
            }
        }

        // The user's row appears only when both rank and score are known. Otherwise it is blanked
        // and hidden.
        yourRankText?.let {
            if (yourRank != null && yourScore != null) {
                it.text = "$yourRank. شما  $yourScore امتیاز"
                it.visibility = android.view.View.VISIBLE
            } else {
                it.text = ""
                it.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Each call posts one delayed fetch. Polling continues only if this is called again, and
     * stopLeaderboardUpdates cancels a pending post.
     */
    internal fun scheduleNextLeaderboardUpdate(delayMillis: Long = 1000L) {
        leaderboardHandler.postDelayed(
            {
                fetchMatchStatus()
            },
            delayMillis
        )
    }

    /**
     * A missing match id, non-competitive mode or a missing token each end the call. Otherwise the
     * two-argument fetchMatchStatus runs on the IO dispatcher.
     */
    private fun fetchMatchStatus() {
        val idSnapshot = matchId ?: return
        if (!isCompetitive) return

        val tokenSnapshot = UserSession.token ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            fetchMatchStatus(tokenSnapshot, idSnapshot)
        }
    }

    private fun startLeaderboardUpdates() {
        if (!isCompetitive || matchId == null) return
        fetchMatchStatus()
    }

    /**
     * Passing null removes every callback and message on the handler, which in this class holds
     * only leaderboard posts.
     */
    internal fun stopLeaderboardUpdates() {
        leaderboardHandler.removeCallbacksAndMessages(null)
    }

    internal fun showFinalLeaderboard(topPlayers: List<LeaderboardEntry>?) {
        // The flag is set before the dialog is built, so repeated final results show a single
        // dialog.
        if (showingFinalScoreboard) return
        showingFinalScoreboard = true

        // Only the first three entries are listed, and a null list gives an empty message.
        val top3 = (topPlayers ?: emptyList()).take(3)
        val msg = StringBuilder()
        top3.forEachIndexed { i, p ->
            msg.append("${i + 1}. ${p.username} - ${p.score} امتیاز\n")
        }

        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("نتایج مسابقه")
                .setMessage(msg.toString())
                .setPositiveButton("بستن") { _, _ ->
                    finish()
                }
                .setCancelable(false)
                .show()
        }
    }

    companion object {
        private const val MARKER_NEAR_DISTANCE_METERS = 5.0f
        private const val VIEW_SCALE_FACTOR = 1.5f
    }
}
