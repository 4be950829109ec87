/*
 * A custom view that draws its ring in onDraw from the current size, padding and progress, and has
 * no layout of its own. Setting progress clamps the value and calls invalidate, so each change
 * redraws the view.
 */
package com.norvario.core.features.narcan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A ring that shows the time left of the CPR countdown: a light track circle with an arc over it
 * that covers [progress] percent of the circle, drawn clockwise from the top.
 */
class CircleProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Percent of the ring that is filled, 0 to 100; values outside are clamped. */
    var progress: Float = 100f
        set(value) {
            field = value.coerceIn(0f, 100f)
            invalidate()
        }

    /**
     * The stroke is 8 dp converted to pixels, so it is 16 px at a density of 2.
     */
    private val strokeWidth = 8f * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        color = Color.parseColor("#33FFFFFF")
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }

    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring is centred and sized to the smaller side, inset by half the stroke so it is not
        // clipped.
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // For a 200 by 300 view with no padding and a 16 px stroke, size is 200, left is 8 and top
        // is 58, which gives an oval from (8, 58) to (192, 242).
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2 + strokeWidth / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2 + strokeWidth / 2
        oval.set(left, top, left + size - strokeWidth, top + size - strokeWidth)

        canvas.drawOval(oval, trackPaint)
        // The sweep is a share of 360 degrees starting at -90, the top. A progress of 25 sweeps 90
        // degrees, ending at the three o'clock point.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint)
    }
}
