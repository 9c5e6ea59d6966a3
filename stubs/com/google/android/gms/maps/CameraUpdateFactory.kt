// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }

    /**
     * Before layout this still fits; the real update throws instead.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        Projection.fit(bounds, map.view?.width ?: 0, map.view?.height ?: 0, padding, map.density)
    }
}
