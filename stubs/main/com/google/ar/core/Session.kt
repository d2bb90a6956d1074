// Stand-in for ARCore's Session (the AR device is not available on this host): it keeps its
// configuration, creates anchors at the poses it is given and tracks them until they are detached.
package com.google.ar.core

import android.content.Context

class Session(context: Context) {
    var config: Config = Config(this)
        private set

    /** Where the device's camera is: where the session began (facing north, -z) until a test turns it. */
    var cameraPose: Pose = Pose.IDENTITY

    internal val anchors = mutableListOf<Anchor>()

    /** The anchors that the session still tracks. */
    val allAnchors: Collection<Anchor>
        get() = anchors.toList()

    fun configure(config: Config) {
        this.config = config
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(pose, this).also { anchors += it }

    fun close() {}
}
