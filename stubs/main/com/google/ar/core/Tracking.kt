// Stand-ins for ARCore's Frame, Camera, Anchor and Earth (the AR device is not available on this
// host). The device's camera stays where the session began.
package com.google.ar.core

class Frame(val camera: Camera)

class Camera(val pose: Pose)

class Anchor(val pose: Pose)

class Earth
