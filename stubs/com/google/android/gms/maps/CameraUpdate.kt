// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

/** The camera position to move to, worked out against the map it is applied to. */
class CameraUpdate internal constructor(internal val position: (GoogleMap) -> CameraPosition)
