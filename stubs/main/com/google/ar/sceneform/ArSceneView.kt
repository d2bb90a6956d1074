// Stand-in for Sceneform's ArSceneView (the renderer is not available on this host): a plain view
// that holds the AR session and the scene; it draws nothing.
package com.google.ar.sceneform

import android.content.Context
import android.widget.FrameLayout
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session

class ArSceneView(context: Context) : FrameLayout(context) {
    var session: Session? = null
        private set

    val scene = Scene()

    /** The current frame of the set-up session, with its device's camera. */
    val arFrame: Frame?
        get() = session?.let { Frame(Camera(it.cameraPose)) }

    fun setupSession(session: Session) {
        this.session = session
    }
}
