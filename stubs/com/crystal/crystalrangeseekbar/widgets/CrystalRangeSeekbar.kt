// Stand-in for crystalrangeseekbar (com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar): a range bar with two thumbs that a touch drags; it tells its listener the selected range.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import kotlin.math.abs
import kotlin.math.roundToInt

class CrystalRangeSeekbar : View {
    constructor(context: Context) : super(context)
    /**
     * Here the attributes go only to View, so any range or look set in XML is ignored; the library
     * reads its own attributes for these, such as the bar and thumb colours that onDraw fixes
     * below.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var absoluteMin = 0f
    private var absoluteMax = 100f
    // As in the library, the thumbs keep their place as a fraction of the bar when the bounds change.
    private var normalizedMin = 0f
    private var normalizedMax = 1f
    private var draggingMin = true
    private var listener: OnRangeSeekbarChangeListener? = null
    private val thumbRadius = 12f * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** As the library does, the new listener hears the current range at once. */
    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener?) {
        this.listener = listener
        listener?.valueChanged(selectedMin(), selectedMax())
    }

    fun setMinValue(minValue: Int): CrystalRangeSeekbar {
        absoluteMin = minValue.toFloat()
        invalidate()
        return this
    }

    fun setMaxValue(maxValue: Int): CrystalRangeSeekbar {
        absoluteMax = maxValue.toFloat()
        invalidate()
        return this
    }

    private fun selectedMin(): Int = (absoluteMin + normalizedMin * (absoluteMax - absoluteMin)).roundToInt()

    private fun selectedMax(): Int = (absoluteMin + normalizedMax * (absoluteMax - absoluteMin)).roundToInt()

    private fun xOf(normalized: Float): Float = thumbRadius + (width - 2 * thumbRadius) * normalized

    private fun normalizedAt(x: Float): Float = ((x - thumbRadius) / (width - 2 * thumbRadius).coerceAtLeast(1f)).coerceIn(0f, 1f)

    /** A touch takes the nearer thumb and drags it; the listener hears each change. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val toMin = abs(event.x - xOf(normalizedMin))
                val toMax = abs(event.x - xOf(normalizedMax))
                draggingMin = if (toMin == toMax) event.x < xOf(normalizedMin) else toMin < toMax
                parent?.requestDisallowInterceptTouchEvent(true)
                moveThumb(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveThumb(event.x)
            MotionEvent.ACTION_UP -> {
                moveThumb(event.x)
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {}
            else -> return false
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun moveThumb(x: Float) {
        val value = normalizedAt(x)
        if (draggingMin) normalizedMin = value.coerceAtMost(normalizedMax) else normalizedMax = value.coerceAtLeast(normalizedMin)
        invalidate()
        listener?.valueChanged(selectedMin(), selectedMax())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.strokeWidth = 4f * resources.displayMetrics.density
        paint.color = Color.LTGRAY
        canvas.drawLine(thumbRadius, y, width - thumbRadius, y, paint)
        paint.color = Color.rgb(0, 162, 215)
        canvas.drawLine(xOf(normalizedMin), y, xOf(normalizedMax), y, paint)
        canvas.drawCircle(xOf(normalizedMin), y, thumbRadius, paint)
        canvas.drawCircle(xOf(normalizedMax), y, thumbRadius, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = resolveSize((2 * thumbRadius).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }
}
