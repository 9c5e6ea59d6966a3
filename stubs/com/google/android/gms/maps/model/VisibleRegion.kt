// Stand-in for Google Maps' VisibleRegion (com.google.android.gms.maps.model), which needs Google Play services.
package com.google.android.gms.maps.model

/** Corners of the map's visible area: near is the bottom edge of the screen, far the top. */
class VisibleRegion(val nearLeft: LatLng, val farLeft: LatLng, val farRight: LatLng)
