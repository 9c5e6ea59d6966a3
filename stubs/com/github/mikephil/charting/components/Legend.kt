// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), which no registry here serves.
// The stand-in chart draws no legend.
package com.github.mikephil.charting.components

class Legend : ComponentBase()
