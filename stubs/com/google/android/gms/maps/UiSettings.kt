// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    /** Kept only: the stand-in map never rotates. */
    var isRotateGesturesEnabled = true

    /** Dragging the stand-in map view pans the camera only while this is on. */
    internal var isScrollGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
        isScrollGesturesEnabled = enabled
    }
}
