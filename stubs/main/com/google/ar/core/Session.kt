// Stand-in for ARCore's Session (the AR device is not available on this host): it keeps its
// configuration and creates anchors at the poses it is given.
package com.google.ar.core

import android.content.Context

class Session(context: Context) {
    var config: Config = Config(this)
        private set

    /** Earth tracking is there only while geospatial mode is enabled. */
    val earth: Earth?
        get() = if (config.geospatialMode == Config.GeospatialMode.ENABLED) Earth() else null

    fun configure(config: Config) {
        this.config = config
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(pose)

    fun close() {}
}
