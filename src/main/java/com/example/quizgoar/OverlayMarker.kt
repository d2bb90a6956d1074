package com.example.quizgoar

/**
 * A marker for CustomArOverlayView: its angle in degrees relative to where the phone points, and
 * its distance in metres.
 */
data class OverlayMarker(
    val relativeAngle: Float,
    val distance: Float
)
