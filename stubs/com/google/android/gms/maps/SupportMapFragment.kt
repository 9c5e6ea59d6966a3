// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which needs Google Play services.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapSurface(inflater.context, map).also { map.view = it }

    override fun onDestroyView() {
        map.view = null
        super.onDestroyView()
    }

    /** Like the real fragment, hands over the map on the main thread after the call returns. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
