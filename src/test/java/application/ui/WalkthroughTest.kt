/*
 * Walks WalkthroughActivity the way a user would, clicking rows, a popup list item and cards,
 * against a server started before each test. The first test goes welcome, category, back, category
 * again, then location. It then checks the intent sent to HomeActivity, the resulting filter and
 * that the saved walkthrough state is Skip. The second test stops the server first, so the welcome
 * step shows its retry card; it then starts a new server and retries. The third saves Skip through
 * an app event beforehand and expects the walkthrough to finish straight into HomeActivity.
 */
package application.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.ListView
import androidx.core.view.NoSwipePager
import app.AppEvent
import application.App
import application.Robo
import application.Robo.now
import application.Robo.waitUntil
import application.io
import application.state
import application.ui.filter.LocalityPicker
import model.FilterItem
import model.WlkState
import org.junit.After
import org.junit.Assert.assertEquals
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
class WalkthroughTest {
    private lateinit var server: StandInServer

    @Before fun start() { server = Robo.startServer() }
    @After fun stop() { Robo.endActivities(); server.stop() }

    /**
     * Finds the text inside the given list view and clicks the view that holds that text, not the
     * text view itself. The wait first requires the list to be shown and to contain the text, so
     * rows that are bound late are still found.
     */
    private fun Activity.clickRow(list: Int, name: String) {
        val view = findViewById<View>(list)
        waitUntil("row $name") { view.isShown && Robo.text(view, name) != null }
        (Robo.text(view, name)!!.parent as View).performClick()
    }

    @Test
    fun freshStartWalksThroughTheStepsAndLandsOnHomeWithTheChosenFilter() {
        val activity = Robo.start(WalkthroughActivity::class.java)
        val pager = activity.findViewById<NoSwipePager>(R.id.wlk_viewpager)
        // welcome: the lookup tables come from the server, then "next" shows
        val next = activity.findViewById<View>(R.id.wlk_first_next)
        waitUntil("next on the welcome step") { next.isShown }
        next.performClick()
        waitUntil("the category step") { pager.currentItem == 1 }

        // offer type from the popup word: rent (the word is underlined once its menu holds the types)
        waitUntil("the offer type word") { Robo.text(pager, "sale ")?.let { it.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0 } == true }
        Robo.text(pager, "sale ")!!.performClick()
        // The popup's content view is either the ListView itself or a group whose first child is
        // the list, and both shapes are accepted here.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as? ListView
                ?: (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as android.view.ViewGroup).getChildAt(0) as ListView
        // The item at position 2 is clicked with its adapter id. The following wait is what
        // confirms that the word now reads "rent ".
        list.performItemClick(null, 2, list.adapter.getItemId(2))
        waitUntil("rent chosen") { Robo.text(pager, "rent ") != null }

        activity.clickRow(R.id.wlk_second_category, "Apartments")
        activity.clickRow(R.id.wlk_second_subcategory, "2-room apartment")
        waitUntil("the location step") { pager.currentItem == 2 }
        // back steps back to the subcategories
        activity.onBackPressed()
        // Back on the location step returns the pager to page 1 without leaving the activity. The
        // subcategory is then chosen again to reach page 2 a second time.
        waitUntil("back on the subcategory step") { pager.currentItem == 1 }
        activity.clickRow(R.id.wlk_second_subcategory, "2-room apartment")
        waitUntil("the location step again") { pager.currentItem == 2 }

        // location from the map picker
        activity.findViewById<View>(R.id.wlk_location_cardview).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocalityPicker::class.java.name, picker.intent.component!!.className)
        // Only an id extra is returned from the map picker, with no name extra, unlike the result
        // the home screen test feeds to its locality picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra("sk.azet.nehnutelnosti.location.id", 10299141))
        // The walkthrough finishing ends this wait. Only after that is the next started activity
        // checked to be HomeActivity.
        waitUntil("home") { activity.isFinishing }

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The filter is read once, without waiting, and must hold a Select for param3, the
        // category as a list of id pairs and a location list holding exactly the id returned
        // above.
        val filter = now(activity.state.filter)!!
        assertEquals(FilterItem.Select("param3", 3), filter["param3"])
        assertEquals(FilterItem.Category("category", listOf(1 to 12)), filter["category"])
        assertEquals(FilterItem.Location("location", listOf(10299141)), filter["location"])
        // The stored state after a completed walk is Skip. That is the state the third test saves
        // beforehand to make a later start go straight home.
        assertTrue(activity.io.loadWalkthrough() is WlkState.Skip)
    }

    @Test
    fun aFirstStartWithTheServerDownOffersRetryWhichLeadsToStartOnceItAnswers() {
        // Stopping the server before the activity starts makes the welcome step's first load fail,
        // which shows the retry card. A new server is started before the retry click so the second
        // load can succeed.
        server.stop()
        val activity = Robo.start(WalkthroughActivity::class.java)
        val retry = activity.findViewById<View>(R.id.wlk_first_error)
        waitUntil("the retry card") { retry.isShown }
        server = Robo.startServer()
        retry.performClick()
        waitUntil("start on the welcome step") { activity.findViewById<View>(R.id.wlk_first_next).isShown }
    }

    @Test
    fun aSecondStartSkipsToHome() {
        // what the last step leaves behind, as saved for the next start
        val app = RuntimeEnvironment.getApplication() as App
        app.send(AppEvent.UpdateWlkState(WlkState.Skip))
        // This wait makes sure the saved Skip state can be read back before the activity starts.
        // Otherwise the activity could read an earlier state and show the welcome step.
        waitUntil("the saved step") { app.io.loadWalkthrough() is WlkState.Skip }

        val activity = Robo.start(WalkthroughActivity::class.java)
        waitUntil("the walkthrough to leave") { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
