/*
 * Shares the discover map's state through Rx subjects and restyles views to match it. Click
 * handlers and callbacks push into selectedAdvert, infoDialog and lastLocation. Observers get the
 * latest value, since a BehaviorSubject replays its newest item to each new subscriber.
 * changeSelectedNoLocality and changeSelectedPin redraw the no-locality card and map markers when
 * a selection changes, rebuilding each marker icon from an inflated layout. loadMoreSlider turns
 * the slider's load-more state into a loading or error item and sends the load request event.
 */
package application.ui.discover

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import api.PropError

import app.AppEvent

import application.send

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.ui.IconGenerator

import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.color
import common.extensions.imageDimensions
import common.extensions.loadingEffect
import common.extensions.string
import common.extensions.textColor
import common.rx.whenAttached
import common.support.ListItem
import common.support.showAs

import functional.Update

import http.HttpError

import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

import model.GPSLocation
import model.advertisements.AdvertFromMapKey
import model.advertisements.AdvertType
import model.advertisements.AdvertsForSlider
import model.advertisements.ClusterType
import model.advertisements.MapID

import sk.azet.nehnutelnosti.R

internal val NO_LOCALITY_MAP_HASH = MapID("eyJ0eXBlIjoiYWR2ZXJ0c05vbG9jYXRpb24ifQ==")
/**
 * Holds the current selection and starts with no value. ClearSelectedAdvert emits null,
 * ShowNoLocalityClick emits NoLocality, and NoLocalityToggle flips between the two after reading
 * the current value with take(1).
 */
val selectedAdvert = BehaviorSubject.create<PinType>()
val slovakiaID = listOf(102001)
val slovakiaZoom = GPSLocation(48.878498826949844, 19.69128292053938, 6.4f)
val cameraMove = PublishSubject.create<GPSLocation>()
internal val keyForMapAdvertisements = BehaviorSubject.create<AdvertFromMapKey>()
/**
 * Starts as Invisible; InfoDialogSliderReset turns a Slider back into Invisible and leaves other
 * states as they are.
 */
internal val infoDialog = BehaviorSubject.create<InfoDialog>(InfoDialog.Invisible)
/**
 * Pairs locality IDs with a flag that starts false; LastLocationUpdater always emits true, using
 * slovakiaID when the list is null or empty.
 */
val lastLocation = BehaviorSubject.create(slovakiaID to false)

/**
 * Hands mapWhenAttached to whenAttached rather than running it directly.
 */
fun View.map() = whenAttached(::mapWhenAttached)

/**
 * Swaps the no-locality card's palette: selected gives a dark card with white description and
 * count text, unselected gives a white card with dark text.
 */
internal fun View.changeSelectedNoLocality(selected: Boolean) = this.let {
    it.findViewById<CardView>(R.id.discovery_map_without_locality)
            .setCardBackgroundColor(color(if (selected) R.color.new_color_dark else R.color.white))
    it.findViewById<TextView>(R.id.discovery_map_without_locality_desc)
            .textColor(if (selected) R.color.white else R.color.new_color_dark)
    it.findViewById<TextView>(R.id.discover_map_count)
            .textColor(if (selected) R.color.white else R.color.new_color_dark)
}

/**
 * Redraws one marker after a selection change; a null marker makes the call a no-op. Each call
 * inflates a fresh layout and renders it to a bitmap with IconGenerator. Pin kinds or types not
 * matched by a branch keep their icon, though their z-index still changes. For example, a selected
 * street cluster with count 12 gets the selected cluster image, the text 12 and z-index 2.
 */
internal fun View.changeSelectedPin(pin: PinType?, marker: Marker?, selected: Boolean) {
    // Selected pins are drawn above the others
    marker?.zIndex = if (selected) 2F else 0F
    val advertSelectedDrawable = R.drawable.ic_map_advert_selected
    val advertClusterDrawable = R.drawable.ic_map_advert_cluster
    when (pin) {
        is PinType.PinAdvert -> {
            when (pin.advert.type) {
                // Price-label pins show the advert label; selection turns the text white and
                // switches the background to the price-selected image.
                AdvertType.priceLabel -> {
                    marker?.let {
                        val iconFactory = IconGenerator(context)
                        val customMarker = View.inflate(context, R.layout.advert_white_pin, null)
                        customMarker.findViewById<TextView>(R.id.advert_white_text).text = pin.advert.label
                        customMarker.findViewById<TextView>(R.id.advert_white_text)
                                .textColor(if (selected) R.color.white else R.color.new_color_dark)
                        customMarker.findViewById<ImageView>(R.id.advert_white_background)
                                .setImageResource(if (selected) R.drawable.ic_map_advert_price_selected else R.drawable.ic_map_advert_white)
                        iconFactory.setContentView(customMarker)
                        // Drops IconGenerator's default bubble so the icon is only the inflated
                        // layout; every branch repeats this.
                        iconFactory.setBackground(null)
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    }
                }
                // Unselected advertisement pins use the cluster image, and geohash clusters below
                // share this layout and both images, so the two look alike.
                AdvertType.advertisement -> {
                    marker?.let {
                        val iconFactory = IconGenerator(context)
                        val customMarker = View.inflate(context, R.layout.advert_red_pin, null)
                        customMarker.findViewById<ImageView>(R.id.advert_pin_drawable)
                                .setImageResource(if (selected) advertSelectedDrawable else advertClusterDrawable)
                        iconFactory.setContentView(customMarker)
                        iconFactory.setBackground(null)
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    }
                }
                else -> {}
            }
        }
        is PinType.PinCluster -> {
            when (pin.cluster.type) {
                // Street clusters show their count as text inside the cluster pin.
                ClusterType.street -> {
                    marker?.let {
                        val iconFactory = IconGenerator(context)
                        val customMarker = View.inflate(context, R.layout.cluster_advert_pin, null)
                        customMarker.findViewById<ImageView>(R.id.cluster_advert_pin)
                                .setImageResource(if (selected) R.drawable.ic_map_advert_cluster_selected else advertClusterDrawable)
                        customMarker.findViewById<TextView>(R.id.cluster_advert_text)
                                .text = pin.cluster.count.toString()
                        iconFactory.setContentView(customMarker)
                        iconFactory.setBackground(null)
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    }
                }
                ClusterType.geohash -> {
                    marker?.let {
                        val iconFactory = IconGenerator(context)
                        val customMarker = View.inflate(context, R.layout.advert_red_pin, null)
                        customMarker.findViewById<ImageView>(R.id.advert_pin_drawable)
                                .setImageResource(if (selected) advertSelectedDrawable else advertClusterDrawable)
                        iconFactory.setContentView(customMarker)
                        iconFactory.setBackground(null)
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    }
                }
                else -> {}
            }
        }
        else -> {}
    }
}

/**
 * Builds the slider's trailing item from adverts.loadingMore. Error shows the retry block, Running
 * and NotRunning show the loading container, and other states hide both.
 */
fun loadMoreSlider(key: AdvertFromMapKey, mapID: MapID, adverts: AdvertsForSlider): ListItem = showAs(R.layout.advert_slider_load_more) {
    findViewById<FrameLayout>(R.id.advert_empty_container).loadingEffect()
    val layout = adverts.loadingMore
    findViewById<LinearLayout>(R.id.advert_error_load_more_container).beVisibleIf(layout is Update.Error)
    findViewById<FrameLayout>(R.id.advert_empty_container).beVisibleIf(layout is Update.Running || layout is Update.NotRunning)
    // Retry sends the same load-more request that the NotRunning state sends on binding.
    findViewById<FrameLayout>(R.id.error_load_more_action).setOnClickListener { send(AppEvent.LoadAdvertsFromMapForSliderLoadMore(key, mapID, activity.imageDimensions)) }
    // NotRunning fires the request while the item is being bound, so each bind in that state sends
    // one more request.
    when (layout) {
        is Update.NotRunning -> send(AppEvent.LoadAdvertsFromMapForSliderLoadMore(key, mapID, activity.imageDimensions))
        is Update.Error -> {
            // Only an Http error wrapping NetworkUnreachable counts as no connection; every other
            // error gets the API error image and text.
            findViewById<ImageView>(R.id.error_load_more_image)
                    .setImageResource(if (layout.value is PropError.Http && layout.value.e is HttpError.NetworkUnreachable) R.drawable.error_no_connection_image else R.drawable.error_api_image)
            findViewById<TextView>(R.id.error_load_more_text)
                    .setText(string(if (layout.value is PropError.Http && layout.value.e is HttpError.NetworkUnreachable) R.string.advert_error_no_connection else R.string.advert_error_api))
        }
        else -> {}
    }
}
