/*
 * Stores a map position with a zoom level and turns it into a Google Maps camera move.
 */
package model

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

data class GPSLocation(
        val latitude: Double,
        val longitude: Double,
        val zoom: Float
){

        /**
         * A new CameraUpdate is built on each read.
         */
        val cameraUpdate: CameraUpdate
                get() = CameraUpdateFactory.newLatLngZoom(
                                LatLng(latitude, longitude), zoom
                        )

}
