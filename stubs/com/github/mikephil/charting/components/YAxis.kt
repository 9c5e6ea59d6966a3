// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), which no registry here serves.
package com.github.mikephil.charting.components

class YAxis : AxisBase() {
    enum class AxisDependency {
        LEFT, RIGHT
    }
}
