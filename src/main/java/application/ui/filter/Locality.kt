/*
 * Drives a location picker screen built from a map, a search field with a suggestion list, and a
 * confirm card. Camera moves feed the module-level cameraMove subject, which is debounced into
 * LoadLocationFromGPS events; the resulting location's name is written into the search field.
 * Typing while the field has focus sends keyword searches, and the matches fill the suggestion
 * list. Choosing a suggestion, or tapping the confirm card, stores the location id in the
 * activity's intent, returns RESULT_OK and finishes. Every subscription runs through the binding
 * from whenAttached and reads shared streams on the app-wide state.
 */
package application.ui.filter

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context.LOCATION_SERVICE
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.AppEvent

import application.io
import application.send
import application.state
import application.ui.WALKTHROUGH_LOCATION_ID
import application.ui.discover.discoverScrollToTop
import application.common.extensions.locationProviderUpdates

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.content
import common.extensions.hideKeyboard
import common.extensions.locationDialogWasOpened
import common.extensions.rxPermissions
import common.extensions.shouldOpenLocation
import common.extensions.string
import common.rx.textChangedEvent
import common.rx.whenAttached
import common.support.ListItem
import common.support.RecyclerListView
import common.support.showAs

import database.ParameterValues
import database.ParameterValues.ModelWithParentName

import functional.State

import model.GPSLocation

import rx.Observable
import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

import java.util.concurrent.TimeUnit

/**
 * Intent extra keys: the chosen id is written under the first key, and a preselected id is read
 * from the third.
 */
internal const val LOCATION_PICKER_LOCATION_ID: String = "sk.azet.nehnutelnosti.location.id"
internal const val LOCATION_PICKER_LOCATION_NAME: String = "sk.azet.nehnutelnosti.location.name"
internal const val LOCATION_PICKER_LOCATION_VALID: String = "sk.azet.nehnutelnosti.location.valID"
/**
 * Initial camera target, shown at zoom 7 before any concrete location is known.
 */
internal const val DEFAULT_LATITUDE = 48.8605025
internal const val DEFAULT_LONGITUDE = 19.5656003

/**
 * A single subject at file level, so every view that calls filterLocality pushes into it and reads
 * from it; it emits on every camera-move callback.
 */
internal val cameraMove: PublishSubject<GPSLocation> = PublishSubject.create()

/**
 * The chosen location comes back to the caller's onActivityResult under the
 * WALKTHROUGH_LOCATION_ID request code.
 */
internal fun Activity.startWlkLocalityPicker() = startActivityForResult(Intent(this, LocalityPicker::class.java), WALKTHROUGH_LOCATION_ID)

internal fun View.filterLocality() {
    whenAttached { binding ->
        send(AppEvent.ResetLocationFromGPS)
        // A value of -1 means no preselected location, which selects the device-position branch
        // further down.
        val locationID = activity.intent.getIntExtra(LOCATION_PICKER_LOCATION_VALID, -1)
        val mapFragment: SupportMapFragment = activity.supportFragmentManager.findFragmentById(R.id.filter_locality_map) as SupportMapFragment

        // Everything that needs the map waits for this callback, which runs after the surrounding
        // setup.
        mapFragment.getMapAsync { map ->
            findViewById<ImageView>(R.id.filter_category_selector).beVisible()
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE), 7f))
            // With a preselected id, it loads that location and animates to the first result at
            // zoom 10; states that are not a Value are ignored.
            if (locationID != -1) {
                send(AppEvent.LoadLocationFromIds(listOf(locationID)))
                binding.invoke(state.locationFromIds(listOf(locationID))) { state ->
                    if (state is State.Value) state.value.location.firstOrNull()?.let { location ->
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.gps.latitude, location.gps.longitude), 10f))
                    }
                }
            } else {
                binding.invoke(
                    // Prefer the network provider; otherwise ask to enable location only once
                    activity.rxPermissions.request(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).flatMap {
                        // Permission granted with the network provider on gives one fix.
                        // Permission granted with it off tries once after marking the dialog as
                        // opened. Any other case emits nothing, and the map stays at the default
                        // view.
                        if (it && ((activity.getSystemService(LOCATION_SERVICE) as LocationManager)
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        ) activity.locationProviderUpdates().take(1)
                        else if (it && shouldOpenLocation()) {
                            locationDialogWasOpened()
                            activity.locationProviderUpdates().take(1)
                        } else Observable.empty()
                    }
                ) { location ->
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10f))
                }
            }
            // Moving the map ends typing. Clearing focus also shows the confirm card through the
            // focus listener of filter_location_edittext below.
            map.setOnCameraMoveListener {
                // This fires on every frame of a drag. Each call sends the target and zoom, and
                // only the last one survives the 500 ms debounce.
                cameraMove.onNext(GPSLocation(map.cameraPosition.target.latitude, map.cameraPosition.target.longitude, map.cameraPosition.zoom))
                findViewById<EditText>(R.id.filter_location_edittext).clearFocus()
                activity.hideKeyboard()
            }
            // Unlike the initial branch, this ignores provider state and takes a single fix
            // whenever permission is granted.
            findViewById<ImageView>(R.id.locality_position).setOnClickListener {
                binding.invoke(
                    activity.rxPermissions.request(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).switchMap {
                        if (it) activity.locationProviderUpdates().take(1)
                        else Observable.empty()
                    }
                ) { location ->
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10f))
                }
            }
        }

        // Example: moves at 0, 100 and 200 ms produce a single LoadLocationFromGPS for the 200 ms
        // target, sent at about 700 ms.
        binding.invoke(cameraMove.debounce(500, TimeUnit.MILLISECONDS)) { gps ->
            send(AppEvent.LoadLocationFromGPS(gps, false))
        }
        // Each GPS result is resolved once to its parameter row, and its newName becomes the field
        // text; an empty query result leaves the text unchanged.
        binding.invoke(state.locationFromGPS) { state ->
            if (state is State.Value) state.value.location?.also { location ->
                ParameterValues.selectValueWithID(io.db, listOf(location.id)).take(1).subscribe {
                    if (it.isNotEmpty()) findViewById<EditText>(R.id.filter_location_edittext).content = it.first().newName
                }
            }
        }

        // Only typing while the field has focus starts a search, so text set by code above (while
        // the map has focus) does not trigger one. switchMap drops results for older keywords, and
        // non-Value states emit nothing.
        binding.invoke(
            findViewById<EditText>(R.id.filter_location_edittext)
                .textChangedEvent()
                .filter { findViewById<EditText>(R.id.filter_location_edittext).isFocused }
                .debounce(250, TimeUnit.MILLISECONDS)
                .filter { !it.isBlank() }
                .doOnNext { send(AppEvent.LoadLocationFromKeyword(it)) }
                .switchMap { state.locationFromKeyword(it) }
                .flatMap { state ->
                    if (state is State.Value) {
                        // A Value with no matches emits an empty list, which hides the suggestions
                        // below.
                        if (state.value.location.isNotEmpty())
                            // The names query may return rows in any order, so they are sorted
                            // back into the order of ids in the search result. Example: ids [7, 3]
                            // with rows for 3 then 7 gives indexes 1 and 0, so 7 comes first.
                            ParameterValues.selectLocationNamesFromValId(io.db, state.value.location.map { it.id }).take(1).map { list ->
                                list.sortedWith(Comparator { p1: ModelWithParentName, p2: ModelWithParentName ->
                                    val idP1 = state.value.location.map { it.id }.indexOf(p1.valID)
                                    val idP2 = state.value.location.map { it.id }.indexOf(p2.valID)

                                    idP1 compareTo idP2
                                })
                            }
                        else Observable.just(emptyList<ModelWithParentName>())
                    } else Observable.empty()
                }
        ) {
            // The list is shown only when there are matches.
            val recycler = findViewById<RecyclerListView>(R.id.filter_locality_text_recycler)

            recycler.beVisibleIf(it.isNotEmpty())
            // Rows sharing a newName are collapsed, keeping the first one in sorted order.
            recycler.show(it.distinctBy(ModelWithParentName::newName).map(::filterLocalityTextPickerItem))
        }
        // Blank text skips the focus filter and the debounce of the search chain, which drops
        // blanks anyway, so the list hides at once.
        binding.invoke(findViewById<EditText>(R.id.filter_location_edittext).textChangedEvent().filter(CharSequence::isBlank)) {
            findViewById<RecyclerListView>(R.id.filter_locality_text_recycler).beGone()
        }
        // The confirm card is visible only while the field lacks focus. Map moves clear that
        // focus, which brings the card back.
        findViewById<EditText>(R.id.filter_location_edittext).setOnFocusChangeListener { _, hasFocus ->
            findViewById<CardView>(R.id.filter_locality_confirm).beVisibleIf(!hasFocus)
        }
        findViewById<CardView>(R.id.filter_locality_confirm).setOnClickListener {
            // This reads the latest GPS lookup once. It finishes only for a Value with a non-null
            // location; otherwise the tap does nothing.
            state.locationFromGPS.take(1).subscribe { state ->
                if (state is State.Value) {
                    state.value.location?.also { location ->
                        finishWithLocation(this, location.id)
                        send(AppEvent.ResetLocationFromGPS)

                    }
                }
            }
        }
        // An empty string fires a blank text event, which hides the suggestion list through the
        // subscription above.
        findViewById<ImageView>(R.id.locality_reset).setOnClickListener {
            findViewById<EditText>(R.id.filter_location_edittext).content = ""
        }
    }
}

/**
 * Puts the id into the activity's own launching intent, returns that intent as the result, and
 * signals discover to scroll to the top before the transition finishes.
 */
private fun finishWithLocation(view: View, locationID: Int) {
    val intent = view.activity.intent.apply {
        putExtra(LOCATION_PICKER_LOCATION_ID, locationID)
    }
    discoverScrollToTop.onNext(Unit)
    view.activity.setResult(Activity.RESULT_OK, intent)
    view.activity.finishAfterTransition()
}

/**
 * Level 3 entries get the district label and parent name appended, unless the name already
 * contains the parent name; other levels show newName. Tapping an item finishes with its valID.
 */
fun filterLocalityTextPickerItem(location: ModelWithParentName): ListItem {
    return showAs(R.layout.filter_locality_text_picker_item) {
        findViewById<TextView>(R.id.filter_locality_text_item_text).text =
            if (location.level == 3) {
                "${location.name}${if (location.name.contains(location.parentName)) "" else " (${string(R.string.location_district)} ${location.parentName})"}"
            } else location.newName

        setOnClickListener { finishWithLocation(this, location.valID) }
    }
}
