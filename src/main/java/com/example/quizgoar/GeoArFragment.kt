/*
 * Customises the Sceneform AR fragment. It sets up each ARCore session for geospatial tracking,
 * using the latest camera image and horizontal plane finding, and hides the default
 * plane-discovery hints. When a session cannot be created, it turns the failure into a long
 * Persian Toast before passing it on to the base class. The framework calls
 * getSessionConfiguration during session setup and handleSessionException when setup fails.
 */
package com.example.quizgoar

import android.util.Log
import android.widget.Toast
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.google.ar.sceneform.ux.ArFragment

class GeoArFragment : ArFragment() {

    override fun getSessionConfiguration(session: Session): Config {
        val config = Config(session).apply {
            updateMode          = Config.UpdateMode.LATEST_CAMERA_IMAGE
            geospatialMode      = Config.GeospatialMode.ENABLED
            planeFindingMode    = Config.PlaneFindingMode.HORIZONTAL
        }
        // The session is configured here, before it is bound to the scene view, and the same
        // config is returned afterwards.
        session.configure(config)
        // Binds the already configured session to this fragment's scene view.
        arSceneView.setupSession(session)

        // ==========================
        // ❌ حذفِ UI پیش‌فرض ARCore
        // ==========================
        planeDiscoveryController.hide()
        // حذف نمای راهنما
        planeDiscoveryController.setInstructionView(null)

        return config
    }

    /** ❗️هندل‌کردن خطاهای برقراری سشن */
    override fun handleSessionException(sessionException: UnavailableException) {
        // Logs the full stack trace under the AR_DEBUG tag.
        Log.e("AR_DEBUG", "Error creating AR session", sessionException)

        // Specific subclasses are checked first; any other UnavailableException falls to else,
        // which shows its localized message.
        val msg = when (sessionException) {
            is UnavailableArcoreNotInstalledException ->
                "Google\u00a0Play\u00a0Services\u00a0for\u00a0AR نصب نشده است. از Play\u00a0Store نصب کنید."
            is UnavailableApkTooOldException ->
                "نسخه\u0654 Google\u00a0Play\u00a0Services\u00a0for\u00a0AR قدیمی است. آن را به\u200cروزرسانی کنید."
            is UnavailableSdkTooOldException ->
                "نسخه\u0654 کتابخانه\u0654 ARCore در اپلیکیشن قدیمی است؛ کتابخانه را به\u200cروز کنید."
            is UnavailableDeviceNotCompatibleException ->
                "این دستگاه توسط ARCore پشتیبانی نمی\u200cشود."
            is UnavailableUserDeclinedInstallationException ->
                "کاربر نصب ARCore را لغو کرده است."
            else -> "خطا در ایجاد جلسه AR: ${sessionException.localizedMessage}"
        }

        // requireContext throws if the fragment is no longer attached.
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
        // The base handling runs only after the Toast has been shown.
        super.handleSessionException(sessionException)
    }
}
