// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data), which no registry here serves.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class LineDataSet(values: List<Entry>, label: String) : ILineDataSet {
    enum class Mode {
        LINEAR, HORIZONTAL_BEZIER
    }

    internal val entries = values.sortedBy { it.x }
    internal var drawFilled = false
        private set

    var mode = Mode.LINEAR
    var fillColor = Color.rgb(140, 234, 255)
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))

    fun setDrawFilled(filled: Boolean) {
        drawFilled = filled
    }

    /** The stand-in chart draws no values, highlights or circles: these settings are not kept. */
    fun setDrawValues(enabled: Boolean) {}

    fun setDrawHighlightIndicators(enabled: Boolean) {}

    fun setDrawCircleHole(enabled: Boolean) {}

    fun setDrawCircles(enabled: Boolean) {}
}
