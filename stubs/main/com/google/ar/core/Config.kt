// Stand-in for ARCore's Config (the AR device is not available on this host).
package com.google.ar.core

class Config(session: Session) {
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    enum class GeospatialMode { DISABLED, ENABLED }
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }

    var updateMode = UpdateMode.BLOCKING
    var geospatialMode = GeospatialMode.DISABLED
    var planeFindingMode = PlaneFindingMode.HORIZONTAL
}
