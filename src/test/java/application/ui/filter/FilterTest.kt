/*
 * Exercises FilterActivity and the pickers it starts, on a tall 411 by 2400 dp screen, against a
 * server from Robo.startServer. Each test gets the filter's intent from startFilterActivity called
 * on a plain launcher activity. It starts the filter and each picker from the intents they send
 * and, where a result is expected, feeds that result back through the shadow. The tests check the
 * live count on the confirm card, the entries in filterCache.value, and app state read through
 * now: the advert count and the saved searches in app.reporters.
 */
package application.ui.filter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import application.App
import com.google.android.material.textfield.TextInputLayout
import functional.getValueOrNull
import model.FilterContent
import model.FilterContentWrapper
import model.FilterItem
import application.Robo
import application.Robo.now
import application.Robo.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sk.azet.nehnutelnosti.R
import standin.StandInServer

/** The filter screen as a user drives it, through the real App and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FilterTest {

    private lateinit var server: StandInServer
    private lateinit var app: App

    @Before
    fun setUp() {
        server = Robo.startServer()
        app = RuntimeEnvironment.getApplication() as App
    }

    @After
    fun tearDown() { Robo.endActivities(); server.stop() }

    private fun <V : View> Activity.view(id: Int): V = findViewById(id)

    private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    /** Opens the filter the way the app does (startFilterActivity) and waits for its form. */
    private fun openFilter(content: FilterContent): Activity {
        val launcher = Robo.start(Activity::class.java)
        launcher.startFilterActivity(FilterContentWrapper(content))
        val filter = Robo.start(FilterActivity::class.java, shadowOf(launcher).nextStartedActivity)
        // The form counts as open once the category container exists in the activity's views.
        waitUntil("the filter form") { filter.findViewById<View>(R.id.filter_category_container) != null }
        return filter
    }

    /** The live count on the confirm card, e.g. "Show results (1 234)" gives 1234. */
    private fun Activity.count(): Int? = Regex("\\(([0-9 ]+)\\)").find(view<TextView>(R.id.filter_confirm_text).text)
            ?.groupValues?.get(1)?.replace(" ", "")?.toInt()

    @Test
    fun aCategoryAndAPriceRangeUpdateTheCountAndSubmittingChangesTheList() {
        val filter = openFilter(FilterContent.NoAnimation)
        waitUntil("the count of all adverts") { filter.count() != null }
        // The count before any choice is kept so that later waits can require a strictly smaller
        // one.
        val all = filter.count()!!

        filter.view<View>(R.id.filter_category_container).performClick()
        val picker = Robo.start(FilterCategoryPicker::class.java, shadowOf(filter).nextStartedActivity)
        val groups = picker.view<ViewGroup>(R.id.category_container)
        waitUntil("the category groups") { groups.childCount > 0 }
        val apartments = groups.getChildAt(0)
        apartments.performClick()
        apartments.findViewById<ViewGroup>(R.id.category_header_container).children()
                .first { it.findViewById<TextView>(R.id.category_picker_item_text).text == "2-room apartment" }.performClick()
        picker.view<View>(R.id.category_picker_confirm).performClick()
        assertTrue(picker.isFinishing)
        // The picker was started without a request for a result and no result is fed back. The
        // filter form has to pick up the category by itself, which shows as a count below the
        // starting one.
        waitUntil("the count of 2-room apartments") { filter.count()?.let { it < all } == true }
        val flats = filter.count()!!

        val to = filter.view<EditText>(R.id.filter_number_to_number)
        to.requestFocus()
        to.setText("150000")
        // The price is submitted with the done action. The cache entry for param1 then has no
        // lower bound and 150000 as its upper bound.
        to.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("the count with the price range") { filter.count()?.let { it < flats } == true }
        assertEquals(FilterItem.RangeFromTo("param1", null, 150000), filterCache.value["param1"])
        val cheapFlats = filter.count()!!

        filter.view<View>(R.id.filter_confirm).performClick()
        assertTrue(filter.isFinishing)
        // After confirm, the advert list in app state must report exactly the count last shown on
        // the card.
        waitUntil("the discover list of the new filter") {
            now(app.advertisements)?.getValueOrNull()?.advertisements?.count == cheapFlats
        }
    }

    @Test
    fun aLocationFoundByKeywordIsAddedAsAChipAndRemoved() {
        val filter = openFilter(FilterContent.NoAnimation)

        filter.view<View>(R.id.filter_location_container).performClick()
        val request = shadowOf(filter).nextStartedActivityForResult
        // The locality search is started for a result with FILTER_LOCATION_ID. Its own result
        // intent is later passed back to the filter unchanged.
        assertEquals(FILTER_LOCATION_ID, request.requestCode)
        val search = Robo.start(LocalityWithoutMapActivity::class.java, request.intent)
        "Petr".indices.forEach { search.view<EditText>(R.id.filter_locality_without_map_toolbar).setText("Petr".take(it + 1)) }
        val list = search.view<ViewGroup>(R.id.filter_locality_without_map_recycler)
        fun found() = list.children().firstOrNull { it.findViewById<TextView>(R.id.filter_locality_item_town_name)?.text?.startsWith("Bratislava-Petržalka") == true }
        waitUntil("the place found by keyword") { found() != null }
        found()!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)

        shadowOf(filter).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        // The filter cache is checked right after receiveResult, with no wait, whereas the chip is
        // only waited for afterwards.
        assertEquals(FilterItem.Location("location", listOf(10299142)), filterCache.value["location"])
        // the form row is bound anew for the changed filter: look its chips up each time
        fun chips() = filter.view<ViewGroup>(R.id.filter_location_flexbox)
        waitUntil("the location chip") { chips().childCount == 1 }
        assertEquals("Bratislava-Petržalka", chips().getChildAt(0).findViewById<TextView>(R.id.filter_category_text).text.toString())

        chips().getChildAt(0).performClick()
        waitUntil("the chip removed") { chips().childCount == 0 }
        // Clicking the chip has to remove the location key from the cache altogether, not leave an
        // empty entry.
        assertFalse(filterCache.value.containsKey("location"))
    }

    @Test
    fun myLocationWithNoPlaceNearItEndsTheProgress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Location permissions are granted and GPS is enabled with one fixed fix at latitude and
        // longitude 0 before the filter opens.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = 0.0; time = 1 })
        val filter = openFilter(FilterContent.NoAnimation)
        filter.view<View>(R.id.filter_location_container).performClick()
        val search = Robo.start(LocalityWithoutMapActivity::class.java, shadowOf(filter).nextStartedActivityForResult.intent)
        val list = search.view<ViewGroup>(R.id.filter_locality_without_map_recycler)
        fun myLocation() = list.children().firstOrNull { Robo.text(it, search.getString(R.string.locality_my_location)) != null }
        waitUntil("the my-location row") { myLocation() != null }

        myLocation()!!.performClick()
        assertEquals(View.VISIBLE, search.view<View>(R.id.progress).visibility)
        // The progress must be visible right after the click and must go GONE once the answer
        // arrives. Progress left showing makes this wait fail.
        waitUntil("the progress ended by the answer: no place near") { search.view<View>(R.id.progress).visibility == View.GONE }
    }

    @Test
    fun aSavedSearchWithAnInvalidEmailIsRefusedAndAValidOneReachesTheServer() {
        val filter = openFilter(FilterContent.AddReporter)
        waitUntil("the saved-search header") { filter.findViewById<View>(R.id.filter_reporter_name_edittext) != null }
        filter.view<EditText>(R.id.filter_input_text).setText("balcony")
        // The keyword has to reach filterCache before the saved-search name and email are filled
        // in.
        waitUntil("the keyword in the filter") { filterCache.value["keyword"] != null }
        filter.view<EditText>(R.id.filter_reporter_name_edittext).setText("Balcony flats")
        filter.view<Switch>(R.id.filter_reporter_switch_email).performClick()
        filter.view<EditText>(R.id.filter_reporter_email_edittext).setText("not-an-email")

        filter.view<View>(R.id.filter_confirm).performClick()
        // After idling, an invalid address must keep the activity open and show the email error on
        // its input layout.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(filter.isFinishing)
        assertEquals(filter.getString(R.string.filter_error_email), filter.view<TextInputLayout>(R.id.filter_reporter_email_layout).error)

        filter.view<EditText>(R.id.filter_reporter_email_edittext).setText("me@example.com")
        filter.view<View>(R.id.filter_confirm).performClick()
        // With a valid address, confirm finishes the activity at once. The saved search then has
        // to appear in app.reporters under the typed name.
        assertTrue(filter.isFinishing)
        waitUntil("the saved search on the server") {
            now(app.reporters)?.getValueOrNull()?.data?.any { it.name == "Balcony flats" } == true
        }
    }
}
