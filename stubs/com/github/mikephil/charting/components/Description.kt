// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), which no registry here
// serves. The stand-in chart draws no description.
package com.github.mikephil.charting.components

class Description : ComponentBase()
