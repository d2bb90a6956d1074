package com.example.quizgoar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * لایه‌ای که مارکرهای سوالات را بر اساس زاویه و فاصله رسم می‌کند
 */
class CustomArOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var markers: List<OverlayMarker> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    // آیکون مارکر سوالات از res/drawable
    private val markerBitmap: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.ic_question_marker)

    /** مارکرهای جدید را ست کن و دوباره رسم کن */
    fun updateMarkers(newMarkers: List<OverlayMarker>) {
        markers = newMarkers
        // onDraw runs later, so call this from the main thread.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (markers.isEmpty()) return

        val w = width.toFloat()
        val h = height.toFloat()

        markers.forEach { marker ->
            // ۱. تبدیل زاویه (۰–۳۶۰°) به مختصات افقی
            // 0° (straight ahead) is the centre; 180° (behind) is at the edges.
            val x = ((marker.relativeAngle + 540f) % 360f) / 360f * w
            val y = h * 0.5f  // فرض می‌کنیم در مرکز ارتفاع باشد

            // ۲. اندازهٔ مارکر (بزرگ‌تر با نزدیکی)
            val size = if (marker.distance <= 2f) 200f else 120f
            val halfSize = size / 2f

            // This is a square centred on (x, y), and the bitmap is scaled to fill it.
            val dst = RectF(
                x - halfSize, y - halfSize,
                x + halfSize, y + halfSize
            )
            canvas.drawBitmap(markerBitmap, null, dst, null)
        }
    }
}
