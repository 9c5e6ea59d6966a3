/*
 * Drives the discover page of HomeActivity, started fresh before each test against a server from
 * Robo.startServer, as a user would. The tests scroll and pull the advert list, tap a favourite
 * while logged out, move and tap the map, and save the current filter as a search. Helpers count
 * advert cards through the adapter's view types, read titles off attached children and replay a
 * drag as raw touch events. The save test first puts a category into the filter through an app
 * event. It then checks the name rule in the dialog and that the search appears in app.reporters.
 */
package application.ui.discover

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import application.ui.HomeActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import common.support.RecyclerListView
import app.AppEvent
import application.App
import application.Robo
import application.Robo.waitUntil
import functional.getValueOrNull
import model.FilterItem
import model.ImageDimensions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.azet.nehnutelnosti.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

    private lateinit var server: StandInServer
    private lateinit var activity: HomeActivity

    @Before
    fun start() {
        server = Robo.startServer()
        activity = Robo.start(HomeActivity::class.java)
    }

    @After
    fun stop() { Robo.endActivities(); server.stop() }

    /**
     * A getter, so every use looks the list up again in the activity held by the field.
     */
    private val list get() = activity.findViewById<RecyclerListView>(R.id.discover_items)

    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }

    /**
     * Counts adapter positions whose view type equals the advert layout id; any other view type is
     * left out of the count. This relies on the adapter using layout ids as view types.
     */
    private fun advertCards() = (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == R.layout.advert_item }

    /**
     * Only attached children are read, so the result is the titles currently laid out, not every
     * item in the adapter.
     */
    private fun shownTitles() = list.children.mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Replays a gesture as one ACTION_DOWN at the start point, ten moves at evenly spaced tenths
     * of the way, and an ACTION_UP at the end, all sharing one down time. From y 10 to y 800 the
     * moves land at 89, 168, 247 and so on up to 800.
     */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * it / 10, fromY + (toY - fromY) * it / 10) }
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theListShowsTheStandInsAdvertsLoadsTheNextPageAndARefreshStartsOver() {
        // The first page brings 15 cards against a total of 53. Scrolling to the last position
        // then has to add a second page of 15.
        waitUntil("the first page") { advertCards() == 15 }
        assertTrue(shownTitles().first().isNotBlank())
        assertEquals("53 adverts", text(R.id.results_textview_count))

        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil("the second page") { advertCards() == 30 }

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        list.scrollToPosition(0)
        // The list is scrolled to the top and the looper idled before the pull, which runs down
        // the middle from 10 px to 800 px.
        shadowOf(Looper.getMainLooper()).idle()
        drag(refresh, refresh.width / 2f, 10f, refresh.width / 2f, 800f)
        // the pull ends in the spinner's settle animation, which Robolectric does not run: end it as a drawn frame would
        val spinner = refresh.children.first { it !is RecyclerListView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        // The refresh has to replace the loaded pages rather than append to them. The wait
        // therefore requires the count back at 15 and the layout no longer refreshing.
        waitUntil("the refreshed first page") { advertCards() == 15 && !refresh.isRefreshing }
    }

    @Test
    fun anAnonymousFavouriteClickOpensTheLoginDialog() {
        waitUntil("the first page") { advertCards() > 0 }
        // The favourite button of the first attached row that has one is clicked, and the looper
        // is then idled so the dialog gets shown.
        list.children.first { it.findViewById<View>(R.id.favorite) != null }.findViewById<View>(R.id.favorite).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.favourite_login_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.favourite_login_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ui.LoginActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theMapShowsPinsForTheViewportAndTheSliderListsAPinsAdverts() {
        activity.findViewById<View>(R.id.discover_map_list_layout).performClick()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.discovery_map_fragment) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("the map") { map != null }
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.145, 17.11), 15f))
        // from zoom 14 the pins are adverts and street clusters, which open the slider
        waitUntil("the pins of Bratislava") { map!!.markers.isNotEmpty() }

        val pin = map!!.markers.first()
        map!!.tap(pin, pin.position)
        val slider = activity.findViewById<ViewPager2>(R.id.discovery_slider_view_pager)
        waitUntil("the pin's adverts in the slider") { (slider.adapter?.itemCount ?: 0) > 0 && slider.isShown }

        // below zoom 14 a town is one cluster: tapped above the slider, it zooms to the town
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.161, 17.156), 12f))
        // Keeps markers whose latitude and longitude differences from the point add up to under
        // 0.01 degrees. A marker at 48.165, 17.16 gives 0.004 + 0.004 = 0.008 and is kept.
        fun ruzinov() = map!!.markers.filter { Math.abs(it.position.latitude - 48.161) + Math.abs(it.position.longitude - 17.156) < 0.01 }
        waitUntil("the cluster of Ružinov") { ruzinov().size == 1 }
        val ruzinov = ruzinov().single()
        val at = map!!.projection.toScreenLocation(ruzinov.position)
        // Recentres the camera at the screen point lying half a view height minus 10 px below the
        // cluster. This leaves the cluster 10 px from the top edge, above the slider.
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(map!!.projection.fromScreen(at.x.toFloat(), at.y + map!!.view!!.height / 2f - 10), 12f))
        val above = map!!.cameraPosition
        map!!.tap(ruzinov, ruzinov.position)
        // The whole camera position is compared, so either a pan or a zoom caused by the tap
        // passes.
        assertNotEquals(above, map!!.cameraPosition)
    }

    @Test
    fun savingTheSearchReachesTheServerAndABlankNameIsRefused() {
        val app = activity.application as App
        // The filter is given a category, together with image dimensions of 360 by 200. The wait
        // lets app.filter hold it before the save dialog opens.
        app.send(AppEvent.UpdateFilter(mapOf("category" to FilterItem.Category("category", listOf(1 to 12))), ImageDimensions(360, 200)))
        waitUntil("the filter") { Robo.now(app.filter)?.isNotEmpty() == true }
        activity.findViewById<View>(R.id.discover_agent).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = latestDialog()
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Email notifications are switched off before the name is edited, so the dialog's save
        // button is checked against the name only.
        dialog.findViewById<Switch>(R.id.reporter_switch_email)!!.isChecked = false
        dialog.findViewById<EditText>(R.id.reporter_edittext_name)!!.setText("  ")
        // A name made only of spaces has to disable save. A real name has to enable it again
        // before the click.
        waitUntil("a blank name refused") { !save.isEnabled }
        dialog.findViewById<EditText>(R.id.reporter_edittext_name)!!.setText("2-room flats")
        waitUntil("a name accepted") { save.isEnabled }
        save.performClick()
        waitUntil("the saved search on the server") {
            Robo.now(app.reporters)?.getValueOrNull()?.data?.any { it.name == "2-room flats" } == true
        }
    }
}
