/*
 * Drives the favourites and saved-search screens of the real App under Robolectric as the
 * StandInServer's known user, who is logged in before each test. Tests either click through
 * HomeActivity tabs or start a screen from a bare host activity and then build the started intent
 * with Robo.start; they wait on the App's observables and on RecyclerView rows until the server's
 * answers arrive. The tall screen qualifier lets long lists lay out many rows at once, so title
 * checks see them without scrolling. Teardown ends every built activity before stopping the
 * server.
 */
package application.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.AppEvent
import application.App
import application.ui.detail.AdvertisementDetailActivity
import application.ui.detail.startDetailAdvertisements
import application.ui.reporters.ReportersAllActivity
import application.ui.reporters.startReporterAllActivityWithId
import application.ui.sellerads.SellerAdsAllActivity
import application.ui.sellerads.startSellerAllActivityWithHash
import functional.Update
import functional.getValueOrNull
import java.util.concurrent.CopyOnWriteArrayList
import model.FilterItem
import model.Frequency
import model.advertisements.AdvertisementId
import model.advertisements.Reporter
import application.Robo
import application.Robo.now
import application.Robo.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sk.azet.nehnutelnosti.R
import standin.StandInServer

/**
 * The favourites and saved-search tabs, the saved-search results, the seller's and the developer
 * project's adverts, driven as a logged user against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class FavouritesAndSearchesTest {

    private lateinit var server: StandInServer
    private lateinit var app: App

    @Before
    fun setUp() {
        server = Robo.startServer()
        app = RuntimeEnvironment.getApplication() as App
        // Each test begins signed in, so every request goes out as a logged user.
        Robo.logIn(app)
    }

    @After
    fun tearDown() { Robo.endActivities(); server.stop() }

    private fun <V : View> Activity.view(id: Int): V = findViewById(id)

    /**
     * Only rows the RecyclerView has laid out are its children, so these helpers see the laid-out
     * rows, not the whole adapter.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

    private fun RecyclerView.titles(): List<String> = rows().mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() }

    /**
     * single fails the test when no row, or more than one row, has this title.
     */
    private fun RecyclerView.row(title: String): View = rows().single { it.findViewById<TextView>(R.id.title)?.text?.toString() == title }

    /**
     * Starts HomeActivity and clicks the given bottom-navigation parent to switch to that tab.
     */
    private fun home(tab: Int): HomeActivity =
            Robo.start(HomeActivity::class.java).also { it.view<View>(tab).performClick() }

    /**
     * nextStartedActivity takes the intent the screen started off Robolectric's queue, so each
     * started screen is built exactly once.
     */
    private fun <A : Activity> started(from: Activity, type: Class<A>): A =
            Robo.start(type, shadowOf(from).nextStartedActivity)

    /** An activity to start the screens from, as the app's own screens do. */
    private fun host(): Activity = Robo.start(Activity::class.java)

    private fun positive(dialog: AlertDialog) = dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * All adds are sent at once; the wait compares counts, so it ends only when the observers list
     * holds exactly as many adverts as ids were sent.
     */
    private fun addFavourites(vararg ids: String) {
        ids.forEach { app.send(AppEvent.AddToFav(AdvertisementId(it))) }
        waitUntil("the favourites on the server") { now(app.observers)?.getValueOrNull()?.advertisements?.size == ids.size }
    }

    @Test
    fun theFavouritesTabListsWhatTheServerHoldsAndARemovalDisappears() {
        addFavourites("1001", "1004")
        val list = home(R.id.bottom_navigation_2_parent).view<RecyclerView>(R.id.favourites_items)
        waitUntil("both favourites") { list.titles().toSet() == setOf("2-room apartment for rent, 81 m²", "Cottage with garden, 63 m²") }

        // The row's favourite icon removes it, and the list follows the server's new answer.
        list.row("Cottage with garden, 63 m²").findViewById<View>(R.id.favorite).performClick()

        waitUntil("the removal") { list.titles() == listOf("2-room apartment for rent, 81 m²") }
    }

    @Test
    fun aNoteEditedInTheDialogReachesTheServer() {
        addFavourites("1001")
        val list = home(R.id.bottom_navigation_2_parent).view<RecyclerView>(R.id.favourites_items)
        waitUntil("the favourite") { list.titles().isNotEmpty() }

        // The note layout opens an AlertDialog whose positive button sends the edited note.
        list.rows().single().findViewById<View>(R.id.note_layout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.favourite_note)!!.setText("Call after six")
        positive(dialog)
        waitUntil("the saved note") { now(app.updateNoteInFav)?.get(AdvertisementId("1001"))?.getValueOrNull() != null }

        // the list read again from the server shows the note
        app.send(AppEvent.RefreshObservers)
        waitUntil("the note in the list") {
            list.rows().singleOrNull()?.findViewById<TextView>(R.id.note_text)?.text?.toString() == "Call after six"
        }
    }

    @Test
    fun aSavedSearchOpensItsResultsWhichPage() {
        app.send(AppEvent.AddReporter("Everything", "user@example.com", false, true, Frequency.ASAP))
        val home = home(R.id.bottom_navigation_3_parent)
        val list = home.view<RecyclerView>(R.id.reporters_items)
        waitUntil("the saved search") { list.rows().any { it.findViewById<TextView>(R.id.reporters_title)?.text?.toString() == "Everything" } }

        // Clicking the title area starts ReportersAllActivity, which started() then builds from
        // the queued intent.
        list.rows().first().findViewById<View>(R.id.reporters_title_wrapper).performClick()
        val results = started(home, ReportersAllActivity::class.java)
        val adverts = results.view<RecyclerView>(R.id.reporter_all_recycler)
        waitUntil("the first page") { adverts.titles().isNotEmpty() }
        // The adapter's item count, not the laid-out rows, so the next page shows up as a larger
        // count.
        val firstPage = adverts.adapter!!.itemCount

        // the last row asks for the next page as soon as it is shown
        adverts.scrollToPosition(firstPage - 1)
        waitUntil("the next page") { adverts.adapter!!.itemCount > firstPage }
    }

    private fun openResults(): ReportersAllActivity {
        app.send(AppEvent.AddReporter("Everything", "user@example.com", false, true, Frequency.ASAP))
        // Waiting for exactly one saved search lets the next line take it with single().
        waitUntil("the saved search") { now(app.reporters)?.getValueOrNull()?.data?.size == 1 }
        val host = host()
        host.startReporterAllActivityWithId(now(app.reporters)!!.getValueOrNull()!!.data.single().id)
        val results = started(host, ReportersAllActivity::class.java)
        waitUntil("the results") { results.view<RecyclerView>(R.id.reporter_all_recycler).titles().isNotEmpty() }
        return results
    }

    @Test
    fun theChosenSavedSearchAloneFillsTheResults() {
        // Each search filters on one category, 1 for Flats and 2 for Houses, so their result lists
        // differ.
        listOf("Flats" to 1, "Houses" to 2).forEach { (name, category) ->
            app.send(AppEvent.AddReporterWithFilter(name, null, mapOf("category" to FilterItem.Category("category", listOf(0 to category))), true, false, Frequency.ASAP))
            waitUntil("the saved search $name") { now(app.reporters)?.getValueOrNull()?.data?.any { it.name == name } == true }
        }
        val (flats, houses) = listOf("Flats", "Houses").map { name -> now(app.reporters)!!.getValueOrNull()!!.data.single { it.name == name } }
        val host = host()
        host.startReporterAllActivityWithId(flats.id)
        val results = started(host, ReportersAllActivity::class.java)
        val adverts = results.view<RecyclerView>(R.id.reporter_all_recycler)
        waitUntil("the flats") { adverts.titles().isNotEmpty() }
        val spinner = results.view<Spinner>(R.id.reporter_all_spinner)
        // Picks the spinner position whose Reporter is the Houses search; selecting it reloads the
        // results for that search.
        spinner.setSelection((0 until spinner.count).single { (spinner.getItemAtPosition(it) as Reporter).id == houses.id })
        val flatTitles = adverts.titles()
        // The titles must differ from the flat ones, so a list still showing flats does not pass.
        waitUntil("the houses") { adverts.titles().isNotEmpty() && adverts.titles() != flatTitles }
        val houseTitles = adverts.titles()

        // the search chosen before changes again: the results keep to the houses
        val flatStates = CopyOnWriteArrayList<Update<*>?>()
        // Records each refresh state of the Flats detail so the wait can see it go Running and
        // then back to NotRunning.
        val watch = app.reporterDetail(flats.id).subscribe { flatStates += it.getValueOrNull()?.refresh }
        app.send(AppEvent.RefreshReportersDetail(flats.id))
        waitUntil("the flats refreshed") { Update.Running in flatStates && flatStates.last() == Update.NotRunning }
        watch.unsubscribe()
        // Idling the main looper lets any update from the Flats refresh reach the screen before
        // the titles are compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(houseTitles, adverts.titles())
    }

    @Test
    fun notificationSettingsEditedOnTheResultsReachTheServer() {
        val results = openResults()

        // The menu item opens the notification dialog; idle runs the looper so the dialog exists
        // before getLatestDialog reads it.
        results.view<Toolbar>(R.id.reporter_all__toolbar).menu.performIdentifierAction(R.id.reporter_item_notifications, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.reporter_edittext_email)!!.setText("alerts@example.com")
        positive(dialog)

        // The email is read from the App's reporters, not from the dialog, so the wait ends only
        // once the reloaded list holds the new address.
        waitUntil("the new e-mail on the server") { now(app.reporters)?.getValueOrNull()?.data?.single()?.email == "alerts@example.com" }
    }

    @Test
    fun deletingOnTheResultsReachesTheServerAndClosesThem() {
        val results = openResults()

        // Delete asks for confirmation first, and the positive button confirms it.
        results.view<Toolbar>(R.id.reporter_all__toolbar).menu.performIdentifierAction(R.id.reporter_item_delete, 0)
        positive(ShadowDialog.getLatestDialog() as AlertDialog)

        // Both must hold: the results screen is finishing and the reporters list is empty.
        waitUntil("the removal") { results.isFinishing && now(app.reporters)?.getValueOrNull()?.data?.isEmpty() == true }
    }

    @Test
    fun theSellersScreenListsTheSellersAdverts() {
        val host = host()
        // The third argument is the name the toolbar is expected to show.
        host.startSellerAllActivityWithHash("1004", "s7f3a9c1", "Capital Reality s.r.o.")
        val seller = started(host, SellerAdsAllActivity::class.java)
        val list = seller.view<RecyclerView>(R.id.seller_all_recycler)

        waitUntil("the seller's adverts") { list.titles().isNotEmpty() }
        assertEquals("Capital Reality s.r.o.", seller.view<Toolbar>(R.id.toolbar).title)
        val held = now(app.sellerAdvertisements)!!.getValueOrNull()!!.advertisements.advertisements.map { it.title }
        // The server holds 13 adverts for this seller; the list may lay out fewer rows, so its
        // titles are checked only as a subset.
        assertEquals(13, held.size)
        assertTrue(list.titles().toString(), held.containsAll(list.titles()))
    }

    @Test
    fun theProjectScreenOfADetailListsTheProjectsAdverts() {
        val host = host()
        host.startDetailAdvertisements(AdvertisementId("1049"))
        val detail = started(host, AdvertisementDetailActivity::class.java)
        // The detail of advert 1049 shows the project section once it has loaded, and its button
        // starts the project screen.
        waitUntil("the project section") { detail.view<View>(R.id.developers_project_layout).visibility == View.VISIBLE }

        detail.view<View>(R.id.show_more_project_adds).performClick()
        val project = started(detail, DevelopersProjectAddsActivity::class.java)
        val list = project.view<RecyclerView>(R.id.developers_project_adds)

        // Waits for exactly four rows; any other count keeps waiting until the timeout.
        waitUntil("the project's adverts") { list.titles().size == 4 }
        assertEquals("Ružinov Gardens", project.view<Toolbar>(R.id.toolbar).title)
        assertTrue(list.titles().toString(), "2-room apartment in a new building, 74 m²" in list.titles())
    }
}
