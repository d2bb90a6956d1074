// Stand-in for Sceneform's Vector3 (the renderer is not available on this host).
package com.google.ar.sceneform.math

data class Vector3(val x: Float, val y: Float, val z: Float)
