// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components), which no registry here serves.
// The stand-in chart draws no axes; it keeps their settings and starts its y scale at the left axis minimum.
package com.github.mikephil.charting.components

abstract class AxisBase : ComponentBase() {
    var granularity = 1f

    @JvmField
    var mAxisMinimum = 0f
}
