// Stand-in for Google Maps' LatLngBounds (com.google.android.gms.maps.model), which needs Google Play services.
package com.google.android.gms.maps.model

class LatLngBounds(val southwest: LatLng, val northeast: LatLng)
