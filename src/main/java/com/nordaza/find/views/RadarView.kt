/*
 * Draws four green stroked rings centred in the view, with filled text at their centre.
 * setCenterText stores the string and invalidates the view so that onDraw repaints with it.
 */
package com.nordaza.find.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * 雷达视图：几圈同心圆，圆心显示文字（设备距离）
 */
class RadarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var text = ""
        private set

    fun setCenterText(text: String) {
        this.text = text
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy)
        paint.color = Color.parseColor("#4CAF50")
        paint.style = Paint.Style.STROKE
        for (i in 1..4) {
            // Each ring is i quarters of the shorter half-side, less one pixel. For a 200×100 view
            // the radius is 50, so the rings are 11.5, 24, 36.5 and 49.
            canvas.drawCircle(cx, cy, radius * i / 4 - 1, paint)
        }
        paint.style = Paint.Style.FILL
        paint.textSize = radius / 4
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline until the glyphs sit centred on cy.
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
