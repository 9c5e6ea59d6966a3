// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), which no registry here serves.
package com.github.mikephil.charting.components

class XAxis : AxisBase()
