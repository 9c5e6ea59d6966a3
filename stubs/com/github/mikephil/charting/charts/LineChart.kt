// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), which no registry here serves.
// It draws each data set's line (straight or horizontal bezier) and, where asked, the fill below it; the y
// scale runs from the left axis minimum to the highest value. Axes, legend and description are not drawn.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    private val offsets = floatArrayOf(0f, 0f, 0f, 0f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getAxis(axis: YAxis.AxisDependency) = if (axis == YAxis.AxisDependency.LEFT) axisLeft else axisRight

    fun clear() {
        data = null
    }

    fun setViewPortOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        floatArrayOf(left, top, right, bottom).copyInto(offsets)
        invalidate()
    }

    /** The stand-in chart takes no touches: these settings are not kept. */
    fun setTouchEnabled(enabled: Boolean) {}

    /**
     * Empty. In MPAndroidChart this turns drawing of the grid background on or off; this stub
     * keeps nothing and never draws one.
     */
    fun setDrawGridBackground(enabled: Boolean) {}

    /**
     * Empty. In MPAndroidChart this turns border drawing on or off; this stub ignores the setting
     * and draws no border.
     */
    fun setDrawBorders(enabled: Boolean) {}

    override fun onDraw(canvas: Canvas) {
        val sets = data?.dataSets?.filterIsInstance<LineDataSet>()?.filter { it.entries.isNotEmpty() } ?: return
        val entries = sets.flatMap { it.entries }
        val minX = entries.minOf { it.x }
        val spanX = (entries.maxOf { it.x } - minX).takeIf { it > 0f } ?: 1f
        val minY = axisLeft.mAxisMinimum
        val spanY = (entries.maxOf { it.y } - minY).takeIf { it > 0f } ?: 1f
        val left = offsets[0]
        val top = offsets[1]
        val chartWidth = width - offsets[0] - offsets[2]
        val bottom = height - offsets[3]
        fun x(value: Float) = left + (value - minX) / spanX * chartWidth
        fun y(value: Float) = bottom - (value - minY) / spanY * (bottom - top)
        sets.forEach { set ->
            val line = Path().apply {
                moveTo(x(set.entries.first().x), y(set.entries.first().y))
                set.entries.zipWithNext { previous, entry ->
                    if (set.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                        val middle = (x(previous.x) + x(entry.x)) / 2
                        cubicTo(middle, y(previous.y), middle, y(entry.y), x(entry.x), y(entry.y))
                    } else lineTo(x(entry.x), y(entry.y))
                }
            }
            if (set.drawFilled) {
                paint.style = Paint.Style.FILL
                paint.color = set.fillColor
                paint.alpha = 85
                canvas.drawPath(Path(line).apply {
                    lineTo(x(set.entries.last().x), bottom)
                    lineTo(x(set.entries.first().x), bottom)
                    close()
                }, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = resources.displayMetrics.density
            paint.color = set.colors.firstOrNull() ?: set.fillColor
            canvas.drawPath(line, paint)
        }
    }
}
