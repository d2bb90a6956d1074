// Stand-in for Sceneform's ArFragment (the renderer is not available on this host): its view is an
// ArSceneView; on resume, with camera permission and no session yet, it creates the AR session and
// asks for its configuration.
package com.google.ar.sceneform.ux

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableException
import com.google.ar.sceneform.ArSceneView

open class ArFragment : Fragment() {
    lateinit var arSceneView: ArSceneView
        private set

    val planeDiscoveryController = PlaneDiscoveryController()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arSceneView = ArSceneView(requireContext())
        return arSceneView
    }

    override fun onResume() {
        super.onResume()
        val granted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted || arSceneView.session != null) return
        try {
            val session = Session(requireContext())
            session.configure(getSessionConfiguration(session))
            arSceneView.setupSession(session)
        } catch (e: UnavailableException) {
            handleSessionException(e)
        }
    }

    protected open fun getSessionConfiguration(session: Session): Config = Config(session)

    protected open fun handleSessionException(sessionException: UnavailableException) {
        Log.e("ArFragment", "AR session not created", sessionException)
    }
}

/** Shows the hint to move the phone until planes are found; the stand-in has no hint to show. */
class PlaneDiscoveryController {
    private var instructionView: View? = null

    fun hide() {
        instructionView?.visibility = View.GONE
    }

    fun setInstructionView(view: View?) {
        instructionView = view
    }
}
