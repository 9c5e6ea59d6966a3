/*
 * Drives the discovery map screen: it restores the camera, turns camera and filter changes into
 * map advert requests, draws the results as markers, and opens a slider of adverts for a tapped
 * pin. The setup gets the GoogleMap asynchronously and does all map-dependent wiring in
 * bindMapReady, while the other bindings work before the map exists. Camera moves and filter
 * values are debounced into an AdvertFromMapKey (filter, zoom, viewport), which only loads adverts
 * at zoom 12 or above. Marker taps and the no-locality card push a PinType into selectedAdvert;
 * that loads slider adverts and shows them through infoDialog, which also drives the info cards.
 * The pins and markers maps are two views of the same marker set, so every add, clear and remove
 * updates both together.
 */
package application.ui.discover

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager2.widget.ViewPager2

import app.AppEvent

import application.common.custom.AdvertisementsPagerAdapter
import application.common.custom.showAdvertItemInSlider
import application.io
import application.send
import application.state

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator

import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisibleIf
import common.extensions.fadeInOrOut
import common.extensions.handleAndResolveError
import common.extensions.imageDimensions
import common.extensions.onClick
import common.extensions.px
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.latestToPair
import common.latestToTriple
import common.rx.BindFunction
import common.update

import database.ParameterValues

import functional.State

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

import model.FilterItem
import model.GPSLocation
import model.getTypeOfZoomFromString
import model.advertisements.AdvertFromMapKey
import model.advertisements.AdvertType
import model.advertisements.ClusterType
import model.advertisements.Viewport

import rx.Observable
import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

/**
 * Creates the shared marker maps and the slider adapter, then hands them to bindMapReady once the
 * map is ready; the filter, view-type and progress bindings below do not need the map.
 */
internal fun mapWhenAttached(view: View, bind: BindFunction) {
    // pins finds the marker already drawn for a pin, and markers is the reverse lookup used by the
    // marker click listener; both are filled, cleared and pruned together.
    val pins = mutableMapOf<PinType, Marker>()
    val markers = mutableMapOf<Marker, PinType>()
    val adapter = AdvertisementsPagerAdapter(
        view.context,
        view.findViewById(R.id.discovery_slider_view_pager)
    ).apply {
        // The adapter is attached to the pager at once, so slider content set later by
        // bindMapReady shows in the visible pager.
        view.findViewById<ViewPager2>(R.id.discovery_slider_view_pager).adapter = this
    }
    // The cast throws if the fragment with this id is not a SupportMapFragment.
    val mapFragment = view.activity.supportFragmentManager.findFragmentById(
        R.id.discovery_map_fragment
    ) as SupportMapFragment

    // Everything that needs googleMap is set up inside this callback, which runs after the map has
    // loaded.
    mapFragment.getMapAsync { googleMap ->
        bindMapReady(view, bind, adapter, pins, markers, googleMap)
    }

    // Only changes to non-Location filter entries pass distinctUntilChanged, so changing price
    // closes the slider while a location-only change keeps the current selection.
    bind(
        view.state.filter
            .map { it.filterValues { value -> value !is FilterItem.Location } }
            .distinctUntilChanged()
    ) {
        // A null selection is turned into InfoDialog.Invisible by the selectedAdvert binding in
        // bindMapReady.
        selectedAdvert.onNext(null)
    }

    // Re-evaluated on each filter or view-type change, so a spinner started on the map does not
    // stay visible after switching to another discovery type.
    bind(latestToPair(view.state.filter, actualDiscoverView)) { (_, discoverView) ->
        if (discoverView != DiscoveryType.Map) {
            view.findViewById<ProgressBar>(R.id.progress).beGone()
        }
    }
    bind(latestToPair(view.state.filter, actualDiscoverView), MapZoomWarning(view))

    // switchMap resubscribes on every view-type change, and the inner filter lets mapMovement
    // states through only in Map mode, so the spinner follows Loading only there.
    bind(
        actualDiscoverView.switchMap { type ->
            view.state.mapMovement.filter { type == DiscoveryType.Map }
        }
    ) { state ->
        view.findViewById<ProgressBar>(R.id.progress).beVisibleIf(state is State.Loading)
    }
}

private fun bindMapReady(
    view: View,
    bind: BindFunction,
    adapter: AdvertisementsPagerAdapter,
    pins: MutableMap<PinType, Marker>,
    markers: MutableMap<Marker, PinType>,
    googleMap: GoogleMap
) {
    // Falls back to slovakiaZoom when no camera location has been saved.
    val actualLocation = view.io.loadCameraMapLocation() ?: slovakiaZoom

    val update =
        CameraUpdateFactory.newLatLngZoom(
            LatLng(actualLocation.latitude, actualLocation.longitude),
            actualLocation.zoom
        )

    // moveCamera jumps without animation, so the first camera position read for the key is the
    // restored one.
    googleMap.moveCamera(update)
    // With rotation off, the visible region stays aligned with north, so the nearLeft and farRight
    // corners used for the Viewport below are its south-west and north-east corners.
    googleMap.uiSettings.isRotateGesturesEnabled = false

    // distinctUntilChanged skips re-rendering an identical InfoDialog; only the Zoom variant
    // carries text, and all other variants blank the info text.
    bind(infoDialog.distinctUntilChanged()) { infoType ->
        view.findViewById<TextView>(R.id.discover_map_info_text).text = when (infoType) {
            is InfoDialog.Zoom -> view.string(R.string.discover_map_info_zoom)
            is InfoDialog.Invisible -> ""
            is InfoDialog.NoAdverts -> ""
            is InfoDialog.NoAdvertsLocation -> ""
            is InfoDialog.Slider -> ""
        }
        // Only Slider changes the pager content; the other variants leave the adapter as it was
        // and only affect the visibility calls below.
        when (infoType) {
            is InfoDialog.NoAdverts,
            is InfoDialog.NoAdvertsLocation,
            is InfoDialog.Zoom,
            is InfoDialog.Invisible -> {
            }
            is InfoDialog.Slider -> {
                // Items are numbered from 1, and a load-more item is appended when canLoadMore is
                // true; for example, three adverts with more available give four items: 1, 2, 3
                // and load-more.
                adapter.showOnlyChanged(
                    infoType.adverts.advertisements.mapIndexed { index, advert ->
                        advert.showAdvertItemInSlider(index + 1)
                    } + if (infoType.adverts.canLoadMore) {
                        // The load-more item carries the key, the map id and the current adverts,
                        // which it needs to request the next page for the same pin.
                        listOf(loadMoreSlider(infoType.adverts.key, infoType.adverts.mapID, infoType.adverts))
                    } else {
                        emptyList()
                    }
                )
            }
        }
        // Each panel fades by variant: the locality card for NoAdvertsLocation, the empty card for
        // NoAdverts, the slider for Slider, and the general info card for Zoom and
        // NoAdvertsLocation only.
        view.findViewById<CardView>(R.id.discover_map_empty_no_adverts_locality)
            .fadeInOrOut(infoType is InfoDialog.NoAdvertsLocation)
        view.findViewById<CardView>(R.id.discover_map_empty_no_adverts)
            .fadeInOrOut(infoType is InfoDialog.NoAdverts)
        view.findViewById<CardView>(R.id.discover_map_info).fadeInOrOut(
            infoType !is InfoDialog.Invisible &&
                    infoType !is InfoDialog.NoAdverts &&
                    infoType !is InfoDialog.Slider
        )
        view.findViewById<FrameLayout>(R.id.discovery_slider_view_pager_parent)
            .fadeInOrOut(infoType is InfoDialog.Slider)
    }

    // scan remembers the previous selection, so each emission can unhighlight the old pin and
    // highlight the new one. The returned value becomes the old pin for the next step, so
    // selecting A and then B deselects A and selects B. The subscriber is empty because all the
    // work happens inside scan.
    bind(
        selectedAdvert
            .scan(null as PinType?) { old, new ->
                val oldMarker = old?.let { pins[it] }
                // new is null when the selection is cleared; NoLocality never gets a marker, so
                // its lookup also gives null.
                val newMarker = new?.let { pins[it] }
                // Choosing the no-locality card deselects the old pin and marks the card as
                // selected instead of any marker.
                if (new is PinType.NoLocality) {
                    view.changeSelectedPin(old, oldMarker, false)
                    view.changeSelectedPin(new, newMarker, false)
                    view.changeSelectedNoLocality(true)
                } else {
                    view.changeSelectedNoLocality(false)
                    // Each call is wrapped separately, so a failure while deselecting the old pin
                    // still lets the new pin be highlighted. An exception is printed instead of
                    // reaching onError, which would end the scan stream.
                    try {
                        view.changeSelectedPin(old, oldMarker, false)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    try {
                        view.changeSelectedPin(new, newMarker, true)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                new
            }
    ) {
    }

    // Outside List mode, each filter value is mapped to the first value of its location list id,
    // or to null when there is none; repeats are dropped before LastLocationUpdater receives them.
    bind(
        actualDiscoverView.switchMap { type ->
            view.state.filter
                .switchMap { view.getLocationListID(it)?.take(1) ?: Observable.just(null) }
                .filter { type != DiscoveryType.List }
        }.distinctUntilChanged(),
        LastLocationUpdater
    )

    // Selection pipeline: repeats are dropped, a load event is sent for the chosen pin, and the
    // slider state for that pin's map id is observed.
    bind(
        selectedAdvert
            .distinctUntilChanged()
            .doOnNext {
                // Clearing the selection hides every info panel, including the slider.
                if (it == null) {
                    infoDialog.onNext(
                        InfoDialog.Invisible
                    )
                }
            }
            .doOnNext { type ->
                view.findViewById<ProgressBar>(R.id.progress).beGone()
                // Takes a single key from keyForMapAdvertisements, so the slider request uses the
                // same filter, zoom and viewport as the visible markers; NoLocality asks with
                // NO_LOCALITY_MAP_HASH instead of a marker's map id.
                keyForMapAdvertisements.take(1).subscribe { key ->
                    when (type) {
                        is PinType.PinCluster -> view.send(
                            AppEvent.LoadAdvertsFromMapForSlider(
                                key,
                                type.cluster.mapID,
                                view.activity.imageDimensions
                            )
                        )
                        is PinType.PinAdvert -> view.send(
                            AppEvent.LoadAdvertsFromMapForSlider(
                                key,
                                type.advert.mapID,
                                view.activity.imageDimensions
                            )
                        )
                        is PinType.NoLocality -> view.send(
                            AppEvent.LoadAdvertsFromMapForSlider(
                                key,
                                NO_LOCALITY_MAP_HASH,
                                view.activity.imageDimensions
                            )
                        )
                    }
                }
            }
            .switchMap { type ->
                when (type) {
                    is PinType.PinCluster -> view.state.advertsForSlider(type.cluster.mapID)
                    is PinType.PinAdvert -> view.state.advertsForSlider(type.advert.mapID)
                    is PinType.NoLocality -> view.state.advertsForSlider(NO_LOCALITY_MAP_HASH)
                    else -> Observable.empty()
                }
            }
    ) { state ->
        when (state) {
            is State.Value -> {
                // A loaded result replaces whatever InfoDialog was shown with the slider.
                infoDialog.onNext(InfoDialog.Slider(state.value))
            }
            is State.Error -> {
                // On failure, the resolved error text is shown in a snackbar and the panels are
                // hidden.
                view.findViewById<CoordinatorLayout>(R.id.discover_coordinator)
                    .showInfoSnackBar(view.context.handleAndResolveError(state.value))
                infoDialog.update { InfoDialog.Invisible }
            }
            else -> {}
        }
        view.findViewById<ProgressBar>(R.id.progress).beVisibleIf(state is State.Loading)
    }

    // Keys are debounced by 200 ms so a run of camera frames gives one request. Below zoom 12
    // every marker is removed and the zoom prompt is shown; for example, 11.5 clears the map,
    // while 12.0 sends LoadAdvertsFromMap.
    bind(
        keyForMapAdvertisements
            .debounce(200, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
    ) { key ->
        if (key.zoom < 12f) {
            view.findViewById<CardView>(R.id.discovery_map_without_locality).fadeInOrOut(false)
            view.findViewById<TextView>(R.id.discover_map_info_count).fadeInOrOut(false)
            // Both lookups are cleared with googleMap.clear(). Otherwise pins would still point at
            // removed markers, and the pins[it] == null check below would never redraw them.
            markers.clear()
            pins.clear()
            googleMap.clear()
            infoDialog.onNext(InfoDialog.Zoom)
        } else {
            view.send(AppEvent.LoadAdvertsFromMap(key))
        }
    }

    // Uses the same debounce, distinct and zoom threshold as the request above, so it watches
    // exactly the keys that were requested. Pairing each state with its key lets the handler check
    // that key's zoom, and switchMap drops the results of an older key.
    bind(
        keyForMapAdvertisements
            .debounce(200, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .filter { it.zoom >= 12f }
            .switchMap { key ->
                view.state.advertsFromMap(key).map { it to key }
            }
    ) { (state, key) ->
        view.findViewById<ProgressBar>(R.id.progress).beVisibleIf(state is State.Loading)
        when (state) {
            is State.Value -> {
                // Located adverts are the sum of cluster counts plus the single adverts; allCount
                // also adds adverts without an exact location. For example, clusters of 5 and 3,
                // two adverts and 4 without location give advertCount 10 and allCount 14.
                val advertCount = state.value.clusters.sumBy { it.count } + state.value.advertisements.size
                val allCount = state.value.countOfAdsWithoutExactLocation + advertCount
                // Where the default locale groups with commas, 1234567 becomes "1 234 567".
                val formattedCount = DecimalFormat("#,###,###").format(advertCount).replace(',', ' ')

                view.findViewById<TextView>(R.id.discover_map_info_count).fadeInOrOut(advertCount != 0)
                // The plural form is chosen by advertCount and filled with an empty argument; the
                // number itself comes from the formatted prefix.
                view.findViewById<TextView>(R.id.discover_map_info_count).text = formattedCount + " " +
                        view.context.resources.getQuantityString(R.plurals.previews_count_label, advertCount, "")

                val withoutLocation = state.value.countOfAdsWithoutExactLocation
                // Counts above 100 show as "100+", so exactly 100 still shows "100".
                view.findViewById<TextView>(R.id.discover_map_count).text =
                    if (withoutLocation > 100) "100+" else withoutLocation.toString()
                view.findViewById<CardView>(R.id.discovery_map_without_locality)
                    .fadeInOrOut(state.value.countOfAdsWithoutExactLocation != 0)
                // The click listener is set again on every result and replaces the previous one.
                view.findViewById<CardView>(R.id.discovery_map_without_locality).onClick {
                    selectedAdvert.onNext(PinType.NoLocality)
                }

                // The no-location prompt appears only above zoom 12, so at exactly 12 no dialog is
                // shown for this case. Its button empties the slider before selecting NoLocality,
                // so items from the previous pin are not shown while the new ones load.
                if (advertCount == 0 && state.value.countOfAdsWithoutExactLocation != 0) {
                    if (key.zoom > 12f) {
                        infoDialog.onNext(InfoDialog.NoAdvertsLocation)
                    }
                    view.findViewById<TextView>(R.id.discover_map_empty_no_adverts_locality_show).onClick {
                        adapter.showOnlyChanged(emptyList())
                        selectedAdvert.onNext(PinType.NoLocality)
                    }
                } else if (allCount == 0 && key.zoom > 12f) {
                    infoDialog.onNext(InfoDialog.NoAdverts)
                }

                // Clusters that share coordinates are reduced to the first one, and the pins[it]
                // lookup relies on PinType equality, so a pin equal to one already drawn keeps its
                // existing marker.
                val clusterPins = state.value.clusters
                    .distinctBy { it.lat to it.lon }
                    .map { PinType.PinCluster(it) }

                // Only pins without a marker yet are added; they fade in
                clusterPins
                    .filter { pins[it] == null }
                    .map { pin ->
                        val options = MarkerOptions()
                            .position(LatLng(pin.cluster.lat, pin.cluster.lon))
                            .alpha(0f)
                        // IconGenerator renders the inflated layout into the bitmap used as the
                        // marker icon; setBackground(null) removes the generator's own background,
                        // so only the layout is drawn.
                        val icon = IconGenerator(view.context).apply {
                            setContentView(
                                when (pin.cluster.type) {
                                    // Location and street clusters show their count in different
                                    // layouts, geohash clusters look like a single red advert pin,
                                    // and unknown clusters use the cluster layout without setting
                                    // a count.
                                    ClusterType.location ->
                                        View.inflate(view.context, R.layout.cluster_pin, null).apply {
                                            findViewById<TextView>(R.id.cluster_text).text =
                                                pin.cluster.count.toString()
                                        }
                                    ClusterType.geohash ->
                                        View.inflate(view.context, R.layout.advert_red_pin, null)
                                    ClusterType.street ->
                                        View.inflate(view.context, R.layout.cluster_advert_pin, null).apply {
                                            findViewById<TextView>(R.id.cluster_advert_text).text =
                                                pin.cluster.count.toString()
                                        }
                                    ClusterType.unknown ->
                                        View.inflate(view.context, R.layout.cluster_pin, null)
                                }
                            )
                            setBackground(null)
                        }
                        // addMarker can return null, so the fade and the map entries only apply
                        // when a marker was created.
                        val marker = googleMap.addMarker(
                            options.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon()))
                        )
                        // Fades the new marker from invisible to opaque over 500 ms, matching the
                        // alpha of 0 it was created with.
                        ValueAnimator.ofFloat(0f, 1f).setDuration(500).apply {
                            addUpdateListener { animation ->
                                marker?.alpha = animation.animatedValue as? Float ?: 1f
                            }
                        }.start()
                        // Both lookups get the new marker together, which keeps them mirror images
                        // of each other.
                        marker?.let {
                            markers[it] = pin
                            pins.put(pin, it)
                        }
                    }

                // Advert pins are deduplicated by position in the same way as clusters; they start
                // opaque, but the animator's first update sets their alpha to 0, so they fade in
                // as well.
                val advertPins = state.value.advertisements
                    .distinctBy { it.lat to it.lon }
                    .map { PinType.PinAdvert(it) }

                advertPins
                    .filter { pins[it] == null }
                    .map { pin ->
                        val options = MarkerOptions()
                            .alpha(1f)
                            .position(LatLng(pin.advert.lat, pin.advert.lon))
                        val icon = IconGenerator(view.context).apply {
                            setContentView(
                                when (pin.advert.type) {
                                    // Advertisement and unknown types share the red pin, and price
                                    // labels use the white pin showing the advert's label.
                                    AdvertType.advertisement ->
                                        View.inflate(view.context, R.layout.advert_red_pin, null)
                                    AdvertType.unknown ->
                                        View.inflate(view.context, R.layout.advert_red_pin, null)
                                    AdvertType.priceLabel ->
                                        View.inflate(view.context, R.layout.advert_white_pin, null).apply {
                                            findViewById<TextView>(R.id.advert_white_text).text = pin.advert.label
                                        }
                                }
                            )
                            setBackground(null)
                        }
                        val marker = googleMap.addMarker(
                            options.icon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon()))
                        )
                        ValueAnimator.ofFloat(0f, 1f).setDuration(500).apply {
                            addUpdateListener { animation ->
                                marker?.alpha = animation.animatedValue as? Float ?: 1f
                            }
                        }.start()
                        marker?.let {
                            markers[it] = pin
                            pins.put(pin, it)
                        }
                    }

                // Markers whose pins are no longer in the result are removed
                pins.filter { it.key !in advertPins && it.key !in clusterPins }
                    .forEach { (pin, marker) ->
                        pins.remove(pin)
                        // pins.filter returns a new map, so removing entries from pins inside
                        // forEach does not disturb the iteration; markers and the map itself are
                        // updated in the same step.
                        markers.remove(marker)
                        marker.remove()
                    }
            }
            is State.Error -> {
                // On failure, the panels are hidden and the resolved error text is shown in a
                // snackbar.
                infoDialog.onNext(InfoDialog.Invisible)
                view.findViewById<CoordinatorLayout>(R.id.discover_coordinator)
                    .showInfoSnackBar(view.context.handleAndResolveError(state.value))
            }
            else -> {}
        }
    }

    googleMap.setOnMarkerClickListener { marker ->
        view.findViewById<ViewPager2>(R.id.discovery_slider_view_pager).setCurrentItem(0, false)
        // A pin hidden by the slider is moved up by a quarter of the visible height
        val offset = (googleMap.projection.visibleRegion.nearLeft.latitude -
                googleMap.projection.visibleRegion.farLeft.latitude) / 4
        // Screen y grows downward, so a marker whose y is below the top of the slider container is
        // covered by the slider.
        val underSlider = googleMap.projection.toScreenLocation(marker.position).y >
                view.findViewById<FrameLayout>(R.id.discovery_slider_view_pager_parent).y
        // The marker is looked up in the reverse map to decide between zooming, recentring and
        // selecting.
        when (val pin = markers[marker]) {
            is PinType.PinCluster -> {
                when (pin.cluster.type) {
                    // Location and unknown clusters are never selected. They only zoom to their
                    // viewport, when one exists.
                    ClusterType.location, ClusterType.unknown -> {
                        // A location or unknown cluster without a viewport does nothing on tap;
                        // with one, the camera fits its bounds with 16 dp padding.
                        if (pin.cluster.viewport != null) {
                            googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(
                                    LatLngBounds(
                                        LatLng(
                                            pin.cluster.viewport.southWestLat,
                                            pin.cluster.viewport.southWestLon
                                        ),
                                        LatLng(
                                            pin.cluster.viewport.northEastLat,
                                            pin.cluster.viewport.northEastLon
                                        )
                                    ),
                                    view.px(16)
                                )
                            )
                        }
                    }
                    // Street and geohash clusters open the slider like single adverts.
                    ClusterType.street, ClusterType.geohash -> {
                        if (underSlider) {
                            // nearLeft minus farLeft latitude is negative, so the target lands
                            // south of the pin and the pin sits a quarter of the screen above
                            // centre. For example, a visible span of 0.08° gives an offset of
                            // −0.02, and a pin at 48.15 puts the target at 48.13; longitude and
                            // zoom stay unchanged.
                            googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        pin.cluster.lat + offset,
                                        googleMap.cameraPosition.target.longitude
                                    ),
                                    googleMap.cameraPosition.zoom
                                )
                            )
                        }
                        // Selecting the pin starts the slider load through the selectedAdvert
                        // pipeline.
                        selectedAdvert.onNext(pin)
                    }
                }
            }
            is PinType.PinAdvert -> {
                if (underSlider) {
                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                pin.advert.lat + offset,
                                googleMap.cameraPosition.target.longitude
                            ),
                            googleMap.cameraPosition.zoom
                        )
                    )
                }
                // As for street clusters, the camera is only moved when the slider would cover the
                // pin, and the pin is selected either way.
                selectedAdvert.onNext(pin)
            }
            is PinType.NoLocality -> {
            }
            // Taps on markers missing from the lookup are ignored but still consumed.
            null -> {
            }
        }
        // Returning true consumes the tap, so the map does not run its default marker behaviour of
        // opening an info window and centring on the marker.
        true
    }

    // Emits once the visible region is first valid, which stops the one-second ticker below
    // through takeUntil.
    val visiblePosition = PublishSubject.create<Unit>()

    // The filter and the camera position are each debounced by 500 ms; the ticker fires every
    // second until visiblePosition emits, so a key can still be built once the map has been laid
    // out.
    bind(
        latestToTriple(
            view.state.filter.debounce(500, TimeUnit.MILLISECONDS).distinctUntilChanged(),
            cameraMove.debounce(500, TimeUnit.MILLISECONDS).distinctUntilChanged(),
            Observable.interval(1000, TimeUnit.MILLISECONDS).takeUntil(visiblePosition)
        )
    ) { (filter, position, _) ->
        // The projection is empty until the map has been laid out
        if (googleMap.projection.visibleRegion.farLeft.latitude != 0.0) {
            // After the first valid region the ticker stops, and later keys only come from filter
            // or camera changes.
            visiblePosition.onNext(Unit)
            // Built from the bottom-left and top-right corners of the visible region, which are
            // its south-west and north-east corners while rotation is disabled.
            val viewport = Viewport(
                googleMap.projection.visibleRegion.nearLeft.latitude,
                googleMap.projection.visibleRegion.nearLeft.longitude,
                googleMap.projection.visibleRegion.farRight.latitude,
                googleMap.projection.visibleRegion.farRight.longitude
            )
            // The zoom comes from the debounced camera position, not from googleMap directly, so
            // it matches the position that produced this emission.
            keyForMapAdvertisements.onNext(AdvertFromMapKey(filter, position.zoom, viewport))
        }
    }

    // A tap on empty map closes the slider and deselects the pin.
    googleMap.setOnMapClickListener {
        selectedAdvert.onNext(null)
    }

    // Fires for every camera frame; consumers debounce these positions before acting on them.
    googleMap.setOnCameraMoveListener {
        cameraMove.onNext(
            GPSLocation(
                googleMap.cameraPosition.target.latitude,
                googleMap.cameraPosition.target.longitude,
                googleMap.cameraPosition.zoom
            )
        )
    }

    googleMap.setOnCameraMoveStartedListener {
        when (it) {
            // Only user gestures clear the selection, so the programmatic recentring after a
            // marker tap keeps the slider open.
            GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> {
                selectedAdvert.onNext(null)
            }
        }
    }

    // 500 ms after the camera stops, one InfoDialog value is read, and the empty-result prompts
    // are hidden. The zoom prompt is hidden only once zoom is at least 12; for example, moving
    // from 11 to 13 hides it. LoadMapMovement is then sent with the final position.
    bind(cameraMove.debounce(500, TimeUnit.MILLISECONDS)) {
        infoDialog.take(1).subscribe { info ->
            when {
                info is InfoDialog.NoAdverts ||
                        info is InfoDialog.NoAdvertsLocation
                        || (info is InfoDialog.Zoom && it.zoom >= 12f) -> {
                    infoDialog.onNext(InfoDialog.Invisible)
                }
            }
        }
        view.send(
            AppEvent.LoadMapMovement(
                it
            )
        )
    }

    // Only pairs whose first value differs from the previous one and whose second value is true
    // pass. The first value is looked up as a parameter value, and its first row's valID is loaded
    // as a location; when the lookup gives null, null is emitted and the camera falls back to
    // slovakiaZoom.
    bind(
        lastLocation
            .distinctUntilChanged { old, new ->
                old.first == new.first
            }
            .filter { it.second }
            .switchMap { pair ->
                ParameterValues.selectValueWithID(view.io.db, pair.first)
                    ?.take(1)
                    ?.map { it?.firstOrNull() }
                    ?.filter { it?.valID != null }
                    ?.distinctUntilChanged()
                    ?.doOnNext {
                        // valID is non-null here because the filter above drops rows without one.
                        view.send(AppEvent.LoadLocationFromIds(listOf(it?.valID!!)))
                    }
                    ?.switchMap {
                        view.state.locationFromIds(listOf(it?.valID!!))
                    }
                    ?: Observable.just(null)
            }
    ) { state ->
        when (state) {
            is State.Value -> {
                // Only the first returned location is used, and its type string decides the zoom
                // level.
                state.value.location.firstOrNull()?.let {
                    googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                it.gps.latitude,
                                it.gps.longitude
                            ),
                            it.type.getTypeOfZoomFromString()
                        )
                    )
                    // The new position is pushed into cameraMove, so the key and LoadMapMovement
                    // follow the jump made by moveCamera.
                    cameraMove.onNext(
                        GPSLocation(
                            it.gps.latitude,
                            it.gps.longitude,
                            it.type.getTypeOfZoomFromString()
                        )
                    )
                }
            }
            null -> {
                // With no stored location to move to, the camera shows the default slovakiaZoom
                // view.
                googleMap.moveCamera(slovakiaZoom.cameraUpdate)
            }
            else -> {}
        }
    }
}
