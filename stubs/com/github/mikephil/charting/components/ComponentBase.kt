// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components), which no registry here serves.
package com.github.mikephil.charting.components

abstract class ComponentBase {
    var isEnabled = true
}
