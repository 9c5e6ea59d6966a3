/*
 * Opens AdvertisementDetailActivity through the same call the app uses, then checks what it shows
 * and what it launches for adverts served by the server from Robo.startServer. Each test starts a
 * host activity and lets it call startDetailAdvertisements. It starts the detail from the intent
 * that call produced and waits until the data view is visible, or the error view for an unknown
 * id. From there the tests read title, price, parameter and contact texts, click the telephone
 * contact and run the share and like menu actions. They also open the gallery preview at a chosen
 * photo and check the error state.
 */
package application.ui.detail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import application.App
import functional.State
import functional.getValueOrNull
import model.advertisements.AdvertisementId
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
import sk.azet.nehnutelnosti.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DetailTest {

    private lateinit var server: StandInServer
    private lateinit var app: App

    @Before
    fun setUp() {
        server = Robo.startServer()
        app = RuntimeEnvironment.getApplication() as App
    }

    @After
    fun tearDown() { Robo.endActivities(); server.stop() }

    /** Opens the detail as the app does (startDetailAdvertisements) and waits until it is shown. */
    private fun openDetail(id: String, shown: (Activity) -> Boolean = { it.view<View>(R.id.detail_data).visibility == View.VISIBLE }): Activity {
        val host = Robo.start(Activity::class.java)
        host.startDetailAdvertisements(AdvertisementId(id))
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robo.start(AdvertisementDetailActivity::class.java, intent)
        waitUntil("the detail of $id") { shown(activity) }
        return activity
    }

    private fun <V : View> Activity.view(id: Int): V = findViewById(id)

    /**
     * Collects the text of every TextView under the group, depth first in child order, and adds
     * nothing for other view kinds. A contact row holding a value then a label therefore gives
     * those two strings in that order.
     */
    private fun ViewGroup.texts(): List<String> = (0 until childCount).map { getChildAt(it) }.flatMap {
        when (it) {
            is ViewGroup -> it.texts()
            is TextView -> listOf(it.text.toString())
            else -> emptyList()
        }
    }

    /**
     * performIdentifierAction runs the toolbar menu item's action as if it were chosen, with 0 as
     * the flags argument.
     */
    private fun Activity.menuAction(id: Int) = view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun showsTitlePriceParametersAndContacts() {
        val activity = openDetail("1004")

        assertEquals("Cottage with garden, 63 m²", activity.view<TextView>(R.id.advert_detail_title).text.toString())
        assertEquals("59 000 €", activity.view<TextView>(R.id.advert_detail_price).text.toString())
        val params = activity.view<ViewGroup>(R.id.advert_detail_params).texts()
        // The list itself is the assertion message, so a failure prints every text found in the
        // parameters.
        assertTrue(params.toString(), params.containsAll(listOf("Usable area", "63 m²", activity.getString(R.string.advert_detail_advertisement_number), "1004")))
        val contacts = activity.view<ViewGroup>(R.id.advert_detail_contacts_layout).texts()
        // The contacts are compared as one whole list, so both their order and their count matter.
        // Each contact contributes its value followed by its label string.
        assertEquals(listOf(
                "Martin Kováč", activity.getString(R.string.advert_detail_name),
                "Capital Reality s.r.o.", activity.getString(R.string.advert_detail_reality_office),
                "+421 900 111 223", activity.getString(R.string.advert_detail_telephone),
                "martin.kovac@capital-reality.example", activity.getString(R.string.advert_detail_email)
        ), contacts)
    }

    @Test
    fun theTelephoneContactDialsTheNumber() {
        val activity = openDetail("1004")
        val contacts = activity.view<ViewGroup>(R.id.advert_detail_contacts_layout)

        // Child 2 of the contacts layout is the third contact, which in the order checked above is
        // the telephone.
        contacts.getChildAt(2).performClick()

        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data!!.scheme)
        assertEquals("+421 900 111 223", dial.data!!.schemeSpecificPart)
    }

    @Test
    fun shareSendsTheAdvertAsText() {
        val activity = openDetail("1004")

        activity.menuAction(R.id.advert_detail_share)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share goes out as a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT,
        // so the send intent is taken from that extra.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Cottage with garden, 63 m²", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("59 000 €") && text.endsWith("https://www.listings.example/detail/1004"))
        // a seller with no web contact: that line is left out
        val private = openDetail("1001")
        private.menuAction(R.id.advert_detail_share)
        val shared = shadowOf(private).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertFalse(shared, shared.contains(activity.getString(R.string.advert_detail_share_web)))
    }

    @Test
    fun likeAsALoggedUserAddsTheFavouriteOnTheServer() {
        // The user is logged in before the detail opens. A like is then expected to show a
        // snackbar and to reach the server, which is seen in the favourites held by app.observers.
        Robo.logIn(app)
        val activity = openDetail("1004")

        activity.menuAction(R.id.advert_like)

        // the snackbar tells of the add (it shows for a while only); then the favourites come again from the server
        waitUntil("the snackbar") {
            activity.view<ViewGroup>(R.id.advert_detail).texts().contains(activity.getString(R.string.advert_add_to_fav))
        }
        waitUntil("the favourites with 1004") {
            // The wait ends only once the favourites list an advert with id 1004. A null at any
            // step, before or after getValueOrNull, keeps it waiting.
            now(app.observers).getValueOrNull()
                    ?.advertisements?.any { it.id == AdvertisementId("1004") } == true
        }
    }

    @Test
    fun theGalleryOpensThePreviewAtTheTappedPhoto() {
        val activity = openDetail("1004")
        val gallery = activity.view<ViewPager>(R.id.advert_detail_gallery)
        assertEquals("1 / 3", activity.view<TextView>(R.id.advert_detail_gallery_counter).text.toString())
        // The pager jumps to item 2 without smooth scrolling, and the looper is then idled so the
        // pages around it are laid out before the tap.
        gallery.setCurrentItem(2, false)
        shadowOf(Looper.getMainLooper()).idle()

        (0 until gallery.childCount).map { gallery.getChildAt(it) }.single { it.left == 2 * gallery.width }.performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        // The preview is started for a result with REQUEST_PREVIEW_POSITION_CODE, and the test
        // then starts it itself from that intent.
        assertEquals(REQUEST_PREVIEW_POSITION_CODE, started.requestCode)
        val preview = Robo.start(PreviewImagePager::class.java, started.intent)
        shadowOf(Looper.getMainLooper()).idle()
        // The preview must open at index 2, the tapped photo, and hold all 3 photos, matching the
        // "1 / 3" counter read earlier.
        assertEquals(2, preview.view<ViewPager>(R.id.preview_image_pager).currentItem)
        assertEquals(3, preview.view<ViewPager>(R.id.preview_image_pager).adapter!!.count)
    }

    @Test
    fun anUnknownIdShowsTheErrorState() {
        val activity = openDetail("424242") { it.view<View>(R.id.detail_error).visibility == View.VISIBLE }

        assertEquals(View.GONE, activity.view<View>(R.id.detail_data).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.error_action).visibility)
        // Besides the views, the app state for this id must also be in State.Error.
        assertTrue(now(app.advertDetail(AdvertisementId("424242"))) is State.Error)
    }
}
