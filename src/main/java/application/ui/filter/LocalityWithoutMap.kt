/*
 * Runs a locality picker screen that returns the chosen locality's value id to its caller. The two
 * launchers open the picker with a search text and an optional value id. Once the view is
 * attached, localityWithoutMap debounces typed text and sends it as a keyword event. It resolves
 * the resulting location ids to named rows and redraws the list whenever a keyword result or a
 * refresh arrives. Tapping the my-location row asks for location permission, takes one GPS fix and
 * resolves the returned location. Every selection ends in finishWithLocation. The module-level
 * myLocation and refresh subjects let rows built in showAs blocks reach the bound screen.
 */
package application.ui.filter

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat

import app.AppEvent

import application.io
import application.send
import application.state
import application.common.extensions.locationProviderUpdates
import application.ui.discover.DISCOVER_LOCATION_ID
import application.ui.discover.DiscoveryType
import application.ui.discover.actualDiscoverView
import application.ui.discover.discoverScrollToTop

import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.activity
import common.extensions.content
import common.extensions.handleAndResolveError
import common.extensions.logAnalytics
import common.extensions.rxPermissions
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.latestToPair
import common.rx.BindFunction
import common.rx.textChangedEvent
import common.rx.whenAttached
import common.support.RecyclerListView
import common.support.showAs

import database.ParameterValues
import database.ParameterValues.ModelWithParentName

import functional.State

import model.GPSLocation

import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

import java.util.concurrent.TimeUnit

/**
 * Opens the picker from a view's activity under DISCOVER_LOCATION_ID; the value id extra is only
 * added when non-null, so the reader falls back to -1.
 */
fun View.startLocalityWithoutMapDiscovery(input: String, valId: Int? = null) = ActivityCompat.startActivityForResult(
    activity,
    Intent(activity, LocalityWithoutMapActivity::class.java).apply {
        putExtra("sk.azet.nehnutelnosti.location.name", input)
        valId?.let { putExtra("sk.azet.nehnutelnosti.location.valID", it) }
    },
    DISCOVER_LOCATION_ID,
    null
)

/**
 * Same launch from an Activity, but under FILTER_LOCATION_ID so the caller can tell which result
 * it gets back.
 */
fun Activity.startLocalityWithoutMapFilter(input: String, valId: Int? = null) = startActivityForResult(
    Intent(this, LocalityWithoutMapActivity::class.java).apply {
        putExtra("sk.azet.nehnutelnosti.location.name", input)
        valId?.let { putExtra("sk.azet.nehnutelnosti.location.valID", it) }
    },
    FILTER_LOCATION_ID
)

/**
 * A PublishSubject only delivers to current subscribers, so taps made before localityWithoutMap
 * binds are lost.
 */
internal val myLocation = PublishSubject.create<Unit>()
/**
 * Seeded with Unit so the refresh side of latestToPair has a value from the start; later onNext
 * calls redraw the list with the latest keyword result.
 */
internal val refresh = BehaviorSubject.create(Unit)

fun View.localityWithoutMap() = whenAttached { bind: BindFunction ->

    // Localities offered when the search text is empty and there are no recent locations
    val capitalLocations = listOf(
        ModelWithParentName(102, 102112, 57, 1029914, 2, "Bratislava", "Bratislavský kraj", "Bratislava"),
        ModelWithParentName(102, 102113, 118, 1029919, 2, "Košice", "Košický kraj", "Košice"),
        ModelWithParentName(102, 1029971, 9500, 10222157, 3, "Žilina", "Žilina", "Žilina"),
        ModelWithParentName(102, 1029938, 6341, 1022298, 3, "Prešov", "Prešov", "Prešov"),
        ModelWithParentName(102, 1029961, 57, 10222140, 3, "Trnava", "Trnava", "Trnava"),
        ModelWithParentName(102, 1029927, 5297, 1022281, 3, "Nitra", "Nitra", "Nitra"),
        ModelWithParentName(102, 1029954, 8145, 10222139, 3, "Trenčín", "Trenčín", "Trenčín"),
        ModelWithParentName(
            102,
            102991,
            303,
            102221,
            3,
            "Banská Bystrica",
            "Banská Bystrica",
            "Banská Bystrica"
        )
    )

    // -1 marks that no preselected value was passed.
    val valId = activity.intent.getIntExtra("sk.azet.nehnutelnosti.location.valID", -1)
    if (valId != -1) {
        // Fills the search field with the first matching row's newName, or empty, and then puts
        // the cursor at the end of the text.
        ParameterValues.selectValueWithID(io.db, listOf(valId))
            .take(1)
            .subscribe { first ->
                findViewById<EditText>(R.id.filter_locality_without_map_toolbar).content = first.firstOrNull()?.newName ?: ""
                findViewById<EditText>(R.id.filter_locality_without_map_toolbar).setSelection(findViewById<EditText>(R.id.filter_locality_without_map_toolbar).content.length)
            }
    }

    // The first emitted text is dropped and replaced by "", so the list always starts from an
    // empty keyword; the 250 ms debounce waits for a pause in typing before a lookup is sent.
    val keyword = findViewById<EditText>(R.id.filter_locality_without_map_toolbar).textChangedEvent()
        .skip(1)
        .startWith("")
        .debounce(250, TimeUnit.MILLISECONDS)
        .doOnNext { send(AppEvent.LoadLocationFromKeyword(it)) }
        .switchMap { keyword ->
            state
                .locationFromKeyword(keyword)
                .map { it to keyword }
        }
        .switchMap { result ->
            val state = result.first
            // switchMap drops the lookup for an older keyword when a newer one arrives, so stale
            // results cannot overwrite fresh ones.
            val keyword = result.second
            // Sorting by position in ids keeps the state's order: with ids [7, 3] and database
            // rows 3 then 7, the list shows 7 then 3.
            if (state is State.Value && state.value.location.isNotEmpty()) {
                val ids = state.value.location.map { it.id }
                ParameterValues.selectLocationNamesFromValId(io.db, ids)
                    .take(1)
                    .map { it.sortedBy { x -> ids.indexOf(x.valID) } }
                    .map { it to keyword }
            } else {
                // Loading, error or empty states still emit an empty list with the keyword, so the
                // screen redraws instead of keeping old rows.
                Observable.just<Pair<List<ModelWithParentName>, String>>(emptyList<ModelWithParentName>() to keyword)
            }
        }

    latestToPair(refresh, keyword)
        .let { bind(it) { pair ->
            val result = pair.second
            val values = result.first
            val keyword = result.second

            val lastLocations = lastLocationFilteredItems(this@localityWithoutMap, keyword)

            // With no keyword, capital towns are shown only when there are no recent locations.
            if (keyword.isEmpty()) {
                findViewById<RecyclerListView>(R.id.filter_locality_without_map_recycler).show(
                    localityMyLocation() +
                        lastLocations +
                        if(lastLocations.isEmpty())
                            listOf(localityHeader(string(R.string.locality_without_map_country_town))) +
                            (capitalLocations.map { showTown(it, true) })
                        else emptyList()
                )
            } else {
                val list = lastLocationFilteredItems(this@localityWithoutMap, keyword)
                // distinctBy keeps the first row for each newName, so the order above decides
                // which row survives; for 3 matches, rows 0 and 1 get a divider and the last does
                // not.
                val uniqueValues = values.distinctBy(ModelWithParentName::newName)
                val items = uniqueValues.mapIndexed { n, item -> showTown(item, n != uniqueValues.size - 1) }
                // The header is added only when there is at least one match.
                val itemsWithHeader = if (items.isNotEmpty()) listOf(localityHeader(string(R.string.filter_locality_locality))) + items else items
                findViewById<RecyclerListView>(R.id.filter_locality_without_map_recycler).show(localityMyLocation() + list + itemsWithHeader)
            }
        } }

    // A new tap cancels any permission or GPS request still in progress; the progress bar shows
    // before the permission dialog appears.
    myLocation
        .switchMap {
            findViewById<ProgressBar>(R.id.progress).beVisible()
            activity.rxPermissions
                .request(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                .switchMap {
                    if(it) {
                        // One location fix is enough; take(1) stops the updates after it.
                        activity.locationProviderUpdates().take(1)
                    } else {
                        // When permission is denied, the progress bar is hidden and the stream
                        // completes without a location, so nothing else happens.
                        findViewById<ProgressBar>(R.id.progress).beGone()
                        Observable.empty<Location>()
                    }
                }
                .switchMap {
                    // The fix is sent as an event, and the result is then read from
                    // state.locationFromGPS.
                    send(AppEvent.LoadLocationFromGPS(GPSLocation(it.latitude, it.longitude, 0f)))
                    state.locationFromGPS
                }
        }.let {
            bind(it) { result ->
                when (result) {
                    is State.Value -> {
                        findViewById<ProgressBar>(R.id.progress).beGone()
                        // A null location or an empty name lookup leaves the screen open with the
                        // progress bar already hidden.
                        result.value.location?.let { model ->
                        ParameterValues.selectLocationNamesFromValId(
                            io.db,
                            listOf(model.id)
                        ).take(1)
                            .subscribe { models ->
                                if (models.isNotEmpty())
                                    finishWithLocation(this@localityWithoutMap, models.first())
                            }
                        }
                    }
                    is State.Error -> {
                        findViewById<ProgressBar>(R.id.progress).beGone()
                        // Other states fall through to else and are ignored, so the progress bar
                        // stays visible until a value or an error arrives.
                        findViewById<CoordinatorLayout>(R.id.filter_locality_without_map_parent).showInfoSnackBar(context.handleAndResolveError(result.value))
                    }
                    else -> {}
                }
            }
        }

    // Clearing the text feeds the text-change stream, which leads back to the empty-keyword list.
    findViewById<ImageView>(R.id.filter_locality_without_map_clear).setOnClickListener {
        findViewById<EditText>(R.id.filter_locality_without_map_toolbar).content = ""
    }
}

fun localityMyLocation() = listOf(
    showAs(R.layout.locality_item_my_location) {
        // Emits into the shared myLocation subject, which the bound screen turns into a GPS
        // lookup.
        setOnClickListener { myLocation.onNext(Unit) }
    }
)

fun localityHeader(text: String) =
    showAs(R.layout.locality_item_header) {
        findViewById<TextView>(R.id.locality_item_header).setText(text)
    }

fun showTown(location: ModelWithParentName, showDivider: Boolean, isLastLocations: Boolean = false) =
    showAs(R.layout.locality_item) {
        val townName = location.name
        val parentName = location.parentName
        // Level-3 rows add the district unless the name already contains it: "Žilina" with parent
        // "Žilina" stays "Žilina". Other levels use newName.
        val nameWithParent = if(location.level == 3) {
            townName + (if(!townName.contains(parentName)) " (${string(R.string.location_district)} $parentName)" else "")
        } else {
            location.newName
        }
        findViewById<TextView>(R.id.filter_locality_item_town_name).setText(nameWithParent)
        findViewById<View>(R.id.filter_locality_item_divider).beVisibleIf(showDivider)
        findViewById<ImageView>(R.id.filter_locality_item_remove).apply {
            // The remove button shows only on recent-location rows; removing a location and
            // emitting refresh redraws the list without it.
            beVisibleIf(isLastLocations)
            setOnClickListener {
                io.removeFromLastLocations(location)
                refresh.onNext(Unit)
            }
        }
        setOnClickListener {
            // Logs whether the list or the map view is active and whether the row was a recent or
            // an offered one, then finishes with this location.
            actualDiscoverView.take(1).subscribe { activity.logAnalytics(if(it == DiscoveryType.List) "vypis" else "mapa", if(isLastLocations) "lok_posl" else "lok_nase", nameWithParent) }
            finishWithLocation(this, location)
        }
    }

internal fun lastLocationFilteredItems(view: View, text: String) = with(view) {
    io.loadLastLocations().let {
        // The filter is a case-sensitive substring match on newName; blank text keeps every recent
        // location.
        if (text.isNotBlank()) it.filter { location -> location.newName.contains(text) }
        else it
    }.let { locations ->
        locations.mapIndexed { i, location -> showTown(location, i != locations.size - 1, true) }
    }.let { if (it.isNotEmpty()) listOf(localityHeader(string(R.string.filter_locality_last_locations))) + it else it }
}

internal fun finishWithLocation(view: View, location: ModelWithParentName) = with(view) {
    // The choice is saved as a recent location before the result is set. The valID goes into the
    // activity's own intent, which is returned with RESULT_OK.
    io.saveLastLocation(location)
    val intent = activity.intent
    intent.putExtra("sk.azet.nehnutelnosti.location.id", location.valID)
    discoverScrollToTop.onNext(Unit)
    activity.setResult(Activity.RESULT_OK, intent)
    activity.finishAfterTransition()
}
