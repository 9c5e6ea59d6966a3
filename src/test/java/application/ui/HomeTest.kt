/*
 * Drives HomeActivity under Robolectric against a server started through Robo.startServer before
 * each test and stopped after the activities end. One test starts the activity with a notification
 * extra and expects the pager to open on page 1. It then clicks the bottom bar and expects the
 * floating button to show only on page 2. The other test answers the locality picker's request by
 * hand and expects the returned name and id to appear as the location entry of the app state's
 * filter.
 */
package application.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.view.NoSwipePager
import application.Robo
import application.Robo.now
import application.Robo.waitUntil
import application.state
import application.ui.filter.LocalityWithoutMapActivity
import application.ui.filter.startLocalityWithoutMapDiscovery
import model.FilterItem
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
import sk.azet.nehnutelnosti.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: StandInServer

    @Before fun start() { server = Robo.startServer() }
    @After fun stop() { Robo.endActivities(); server.stop() }

    @Test
    fun aNotificationOpensItsTabAndTheBottomBarSwitchesTabs() {
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
                .putExtra(NOTIFICATION_PAGE_SCROLL, 1)
        val activity = Robo.start(HomeActivity::class.java, intent)
        val pager = activity.findViewById<NoSwipePager>(R.id.dashboard_viewpager)
        val fab = activity.findViewById<View>(R.id.reporters_floating)
        waitUntil("the favourites tab") { pager.currentItem == 1 }
        assertFalse(fab.isShown)

        activity.findViewById<View>(R.id.bottom_navigation_3_parent).performClick()
        waitUntil("the saved-searches tab") { pager.currentItem == 2 }
        assertTrue(fab.isShown)
        activity.findViewById<View>(R.id.bottom_navigation_1_parent).performClick()
        // Back on page 0 the floating button has to be hidden again. This is checked inside the
        // wait together with the page, not asserted afterwards.
        waitUntil("the discover tab") { pager.currentItem == 0 && !fab.isShown }
    }

    @Test
    fun theChosenLocalityBecomesTheFilterLocation() {
        val activity = Robo.start(HomeActivity::class.java)
        val pager = activity.findViewById<View>(R.id.dashboard_viewpager)
        pager.startLocalityWithoutMapDiscovery("location")
        // startLocalityWithoutMapDiscovery starts the picker for a result rather than showing
        // anything in place. The test therefore takes that request from the shadow and answers it
        // itself with RESULT_OK, a name extra and an id extra.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocalityWithoutMapActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra("sk.azet.nehnutelnosti.location.name", "location")
                .putExtra("sk.azet.nehnutelnosti.location.id", 1029914))
        // The wait holds once the filter's location entry equals a Location carrying the returned
        // name and a one-element list with the returned id.
        waitUntil("the filter location") {
            now(activity.state.filter)?.get("location") == FilterItem.Location("location", listOf(1029914))
        }
    }
}
