/*
 * Shows an advertisement's location on a Google map, with buttons for the satellite view,
 * navigation and Street View. startDetailMap serializes the whole advertisement to JSON under
 * DETAIL_LOCATION and starts DetailMap, whose layout then calls detailMap. Inside whenAttached,
 * detailMap parses that extra back into an Advertisement and sets the toolbar title. The map setup
 * runs later, in the getMapAsync callback. The navigation and Street View cards are wired straight
 * away from the same parsed advertisement.
 */
package application.ui.detail

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.legacy.widget.Space
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.finishActivityIfNull
import common.extensions.putMapEntry
import common.extensions.startGoogleMaps
import common.extensions.startGoogleMapsStreetView
import common.extensions.toHtml
import common.rx.whenAttached
import gson.gson
import model.advertisements.Advertisement
import sk.azet.nehnutelnosti.R

/**
 * Intent extra key that links startDetailMap, which writes it, with detailMap, which reads it.
 */
val DETAIL_LOCATION = "sk.azet.nehnutelnosti.location"

fun Context.startDetailMap(advert: Advertisement) {
    // The whole advertisement is sent, not just its location, because detailMap also needs the
    // title.
    val extras = mapOf(DETAIL_LOCATION to gson.toJson(advert))
    val intent = Intent(this, DetailMap::class.java)
    extras.entries.forEach { intent.putMapEntry(it) }
    startActivity(intent)
}

fun View.detailMap() {
    whenAttached {
        // When the extra is missing, finishActivityIfNull receives the activity and "{}" as the
        // fallback value.
        val advert = gson.fromJson(activity.intent.getStringExtra(DETAIL_LOCATION).finishActivityIfNull(activity, "{}"), Advertisement::class.java)

        findViewById<Toolbar>(R.id.toolbar).title = advert.title.toHtml()

        (activity.supportFragmentManager.findFragmentById(R.id.detail_map) as SupportMapFragment).getMapAsync { map ->
            map.apply {
                // LatLng takes doubles, so the coordinates are converted; zoom level 14 centers
                // the camera on the advert.
                moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(advert.location.latitude.toDouble(), advert.location.longitude.toDouble()), 14F))
                // The pin uses the same coordinates as the camera, so it sits at the center of the
                // view.
                addMarker(MarkerOptions().position(LatLng(advert.location.latitude.toDouble(), advert.location.longitude.toDouble())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_detail_pin_map)))

                this@whenAttached.findViewById<FloatingActionButton>(R.id.detail_map_satellite).apply {
                    // The starting icon follows the map's current type: the satellite icon only
                    // when the map is already satellite.
                    setImageResource(if (mapType == GoogleMap.MAP_TYPE_SATELLITE) R.drawable.ic_map_type_satellite else R.drawable.ic_map_type_default)
                    // Toggles between the normal and the satellite map type
                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The icon is chosen from the old type, before the switch on the next
                            // line, so a normal map gets the satellite icon as it becomes
                            // satellite.
                            this@whenAttached.findViewById<FloatingActionButton>(R.id.detail_map_satellite).setImageResource(if (mapType == GoogleMap.MAP_TYPE_NORMAL) R.drawable.ic_map_type_satellite else R.drawable.ic_map_type_default)
                            // Satellite becomes normal; any other type becomes satellite.
                            mapType = if (mapType == GoogleMap.MAP_TYPE_SATELLITE) GoogleMap.MAP_TYPE_NORMAL else GoogleMap.MAP_TYPE_SATELLITE
                        }
                    })
                }
            }
        }

        findViewById<CardView>(R.id.detail_map_navigate).apply {
            setOnClickListener {
                // The label joins name and street with ", " and drops blank parts, so name
                // "Centrum" with an empty street gives "Centrum".
                advert.location.let { location ->
                    context.startGoogleMaps(location.latitude, location.longitude, listOf(location.name, location.street).filter { it.isNotBlank() }.joinToString())
                }
            }
        }

        findViewById<CardView>(R.id.detail_map_streetView).apply {
            // The click listener is set only when Street View data exists.
            advert.location.streetView?.let { streetView ->
                setOnClickListener {
                    context.startGoogleMapsStreetView(streetView.latitude, streetView.longitude, streetView.heading, streetView.pitch, streetView.zoom)
                }
            }
            beVisibleIf(advert.location.streetView != null)
        }

        // The spacer follows the same condition as the Street View card.
        findViewById<Space>(R.id.detail_map_space).beVisibleIf(advert.location.streetView != null)
    }
}
