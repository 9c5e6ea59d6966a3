// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model), which needs Google Play services.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var alpha = 1f
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { position = latLng }

    fun alpha(alpha: Float) = apply { this.alpha = alpha }

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}
