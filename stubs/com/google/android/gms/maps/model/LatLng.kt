// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model), which needs Google Play services.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
