// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data), which no registry here serves.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class LineData(vararg dataSets: ILineDataSet) {
    val dataSets: List<ILineDataSet> = dataSets.toList()

    /** Kept only: the stand-in chart takes no touches, so nothing is highlighted. */
    var isHighlightEnabled = true
}
