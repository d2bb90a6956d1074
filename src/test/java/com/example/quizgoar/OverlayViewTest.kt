package com.example.quizgoar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayViewTest {
    @Test
    fun markersAreDrawnWhereTheirAngleAndDistancePutThem() {
        val view = CustomArOverlayView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 1000, 400)
        // 0° (straight ahead) is the centre, 90° three quarters of the width, -90° a quarter. Within
        // 2 m a marker is 200 px wide, else 120 px; the marker art is a circle that fills its square.
        view.updateMarkers(listOf(OverlayMarker(0f, 8f), OverlayMarker(90f, 1.5f), OverlayMarker(-90f, 8f)))
        val bitmap = Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))

        val marker = Color.rgb(255, 152, 0)
        assertEquals(marker, bitmap.getPixel(500, 200))
        assertEquals(0, bitmap.getPixel(0, 200))
        assertEquals(marker, bitmap.getPixel(750 + 90, 200))
        assertEquals(marker, bitmap.getPixel(250 + 50, 200))
        assertEquals(0, bitmap.getPixel(250 + 70, 200))
        assertEquals(0, bitmap.getPixel(750, 200 + 110))
    }
}
