package org.velneto.foodjis

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

/**
 * Draws its text in [ink] on a rounded badge of [ground], [radius] round at the corners and
 * [padding] wider than the text on each side (pixels).
 */
class BadgeSpan(
    private val ground: Int,
    private val ink: Int,
    private val radius: Float,
    private val padding: Float,
) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // The line keeps the height the text alone would give it.
        fm?.let { paint.getFontMetricsInt(it) }
        return (paint.measureText(text, start, end) + 2 * padding).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        val color = paint.color
        val width = paint.measureText(text, start, end) + 2 * padding
        paint.color = ground
        canvas.drawRoundRect(RectF(x, y + paint.ascent(), x + width, y + paint.descent()), radius, radius, paint)
        paint.color = ink
        canvas.drawText(text, start, end, x + padding, y.toFloat(), paint)
        paint.color = color
    }
}
