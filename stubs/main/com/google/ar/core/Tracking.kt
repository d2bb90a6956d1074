// Stand-ins for ARCore's Frame, Camera and Anchor (the AR device is not available on this
// host). The device's camera is where its session says.
package com.google.ar.core

class Frame(val camera: Camera)

class Camera(val pose: Pose)

class Anchor(val pose: Pose, private val session: Session) {
    /** The session stops tracking the anchor. */
    fun detach() {
        session.anchors -= this
    }
}
