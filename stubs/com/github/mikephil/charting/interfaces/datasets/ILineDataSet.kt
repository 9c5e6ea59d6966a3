// Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting.interfaces.datasets), which no
// registry here serves.
package com.github.mikephil.charting.interfaces.datasets

interface ILineDataSet
