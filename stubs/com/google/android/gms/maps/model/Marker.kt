// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), which needs Google Play services.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/** A marker kept in its map's memory; changes redraw the map view. */
class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    val position: LatLng = options.position
    internal var icon: BitmapDescriptor? = options.icon

    var alpha: Float = options.alpha
        set(value) {
            field = value
            map.redraw()
        }

    var zIndex: Float = 0f
        set(value) {
            field = value
            map.redraw()
        }

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
        map.redraw()
    }

    fun remove() = map.removeMarker(this)
}
