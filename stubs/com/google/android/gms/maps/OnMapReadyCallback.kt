// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
