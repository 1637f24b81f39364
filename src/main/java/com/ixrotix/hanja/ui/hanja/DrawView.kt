package com.ixrotix.hanja.ui.hanja

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.ixrotix.base.util.PViewUtil

/**
 * Writing pad: draws the touch strokes until restartDrawing() clears them.
 */
class DrawView : View {
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = PViewUtil.convertDpToPixel(6f, context)
        // The theme's text colour, so strokes show in both light and dark mode.
        color = TypedValue().let {
            context.theme.resolveAttribute(android.R.attr.textColorPrimary, it, true)
            if (it.resourceId != 0) ContextCompat.getColor(context, it.resourceId) else it.data
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun restartDrawing() {
        path.reset()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps parents from taking the stroke as a scroll.
                parent?.requestDisallowInterceptTouchEvent(true)
                path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> path.lineTo(event.x, event.y)
            else -> return false
        }
        invalidate()
        return true
    }
}
