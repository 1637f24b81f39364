// Small replacement for com.innovattic.rangeseekbar.RangeSeekBar (not the real library, which is not
// served here): a two-thumb seek bar over 0..max, drawn and dragged for real.
package com.innovattic.rangeseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface SeekBarChangeListener {
        fun onStartedSeeking()

        fun onStoppedSeeking()

        fun onValueChanged(minThumbValue: Int, maxThumbValue: Int)
    }

    private val density = resources.displayMetrics.density
    private val thumbRadius = 10 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBDBDBD.toInt(); strokeWidth = 2 * density }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor(); strokeWidth = 4 * density }
    private var listener: SeekBarChangeListener? = null
    private var seeking = false

    // The thumb being dragged: true min, false max, null while undecided (thumbs on top of each other).
    private var draggingMin: Boolean? = null

    private var minValue = 0
    private var maxValue = 100

    /** Largest value; the thumbs are kept within 0..max. */
    var max = 100
        set(value) {
            field = value.coerceAtLeast(0)
            setValues(minValue.coerceAtMost(field), maxValue.coerceAtMost(field))
        }

    var minThumbValue: Int
        get() = minValue
        set(value) = setValues(value.coerceIn(0, maxValue), maxValue)

    var maxThumbValue: Int
        get() = maxValue
        set(value) = setValues(minValue, value.coerceIn(minValue, max))

    fun setSeekBarChangeListener(listener: SeekBarChangeListener?) {
        this.listener = listener
    }

    /** Stores both (clamped) values, redraws and reports a change to the listener. */
    private fun setValues(min: Int, max: Int) {
        if (min == minValue && max == maxValue) return
        minValue = min
        maxValue = max
        invalidate()
        listener?.onValueChanged(min, max)
    }

    private fun accentColor(): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data else 0xFF008577.toInt()
    }

    private val trackStart get() = paddingLeft + thumbRadius
    private val trackEnd get() = (width - paddingRight - thumbRadius).coerceAtLeast(trackStart)

    private fun xOf(value: Int) = if (max == 0) trackStart else trackStart + (trackEnd - trackStart) * value / max

    private fun valueAt(x: Float) =
        if (trackEnd <= trackStart) 0 else ((x - trackStart) / (trackEnd - trackStart) * max).roundToInt().coerceIn(0, max)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * thumbRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize((200 * density).toInt(), widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        canvas.drawLine(trackStart, y, trackEnd, y, trackPaint)
        canvas.drawLine(xOf(minThumbValue), y, xOf(maxThumbValue), y, selectedPaint)
        canvas.drawCircle(xOf(minThumbValue), y, thumbRadius, selectedPaint)
        canvas.drawCircle(xOf(maxThumbValue), y, thumbRadius, selectedPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val value = valueAt(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearest thumb moves; on overlapping thumbs the direction of the move decides.
                val toMin = abs(event.x - xOf(minValue))
                val toMax = abs(event.x - xOf(maxValue))
                draggingMin = if (toMin < toMax) true else if (toMax < toMin) false else null
                seeking = true
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartedSeeking()
                moveThumb(value)
            }
            MotionEvent.ACTION_MOVE -> if (seeking) moveThumb(value)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!seeking) return false
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    moveThumb(value)
                    performClick()
                }
                seeking = false
                draggingMin = null
                listener?.onStoppedSeeking()
            }
        }
        return true
    }

    private fun moveThumb(value: Int) {
        if (draggingMin == null) draggingMin = if (value < minValue) true else if (value > maxValue) false else return
        if (draggingMin == true) minThumbValue = value else maxThumbValue = value
    }
}
