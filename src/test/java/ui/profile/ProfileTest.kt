/*
 * Drives the profile screens under Robolectric against a StandInServer that is started before each
 * test and stopped after it. Each test starts an activity through Robo, clicks views and then
 * polls with waitUntil, because the answers come back asynchronously. Robolectric does not launch
 * activities that another activity starts, so a test takes the recorded intent and starts that
 * activity itself with Robo.start. The Facebook test relies on the com.facebook stubs, whose
 * default login succeeds and whose /me answer has the name "Facebook User".
 */
package ui.profile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.AppEvent
import application.App
import application.ui.HomeActivity
import application.ui.update.UpdateActivity
import model.UpdateState
import application.Robo
import application.Robo.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.azet.nehnutelnosti.R
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private lateinit var server: StandInServer

    /**
     * The test application, which receives app events and records activities started from the
     * application context.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun start() { server = Robo.startServer() }
    @After fun stop() { Robo.endActivities(); server.stop() }

    /**
     * Clicks the parent of the fourth bottom-navigation item and waits until the login form's
     * button exists.
     */
    private fun homeOnProfileTab(): HomeActivity =
        Robo.start(HomeActivity::class.java).also { home ->
            home.findViewById<View>(R.id.bottom_navigation_4_parent).performClick()
            waitUntil("the login form") { home.findViewById<View>(R.id.login_with_azet) != null }
        }

    private fun HomeActivity.logIn(email: String, password: String) {
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<View>(R.id.login_with_azet).performClick()
    }

    /**
     * Returns null when the profile name view does not exist, which the wrong-password test uses
     * to show that no profile was opened.
     */
    private fun HomeActivity.profileName() = findViewById<TextView>(R.id.profile_name)?.text?.toString()

    /**
     * Clicks go to the row's inner profile_item_layout rather than to the row's root view.
     */
    private fun View.row(id: Int) = findViewById<View>(id).findViewById<View>(R.id.profile_item_layout)

    /**
     * Collects the text of every TextView in the tree, depth first. EditText is a TextView, so
     * typed input is included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun passwordLoginShowsTheSignedInProfileAndLogoutTheLoginForm() {
        val home = homeOnProfileTab()
        home.logIn("user@example.com", "secret123")
        // The signed-in profile is expected to show the e-mail address as its name.
        waitUntil("the signed-in profile") { home.profileName() == "user@example.com" }

        home.window.decorView.row(R.id.profile_settings_row).performClick()
        // Settings is started from the intent that the home activity recorded.
        val settings = Robo.start(ProfileSettings::class.java, shadowOf(home).nextStartedActivity)
        settings.window.decorView.row(R.id.profile_logout).performClick()
        // Logging out is expected to finish the settings screen and then bring back the login
        // form.
        waitUntil("the settings to close") { settings.isFinishing }
        waitUntil("the login form again") { home.findViewById<View>(R.id.login_with_azet) != null }
    }

    @Test
    fun wrongPasswordShowsTheErrorAndKeepsTheForm() {
        val home = homeOnProfileTab()
        home.logIn("user@example.com", "not-the-password")
        // The expected error is read from resources, so the check follows the app's own string.
        val wrong = home.getString(R.string.login_wrong_name_or_pass)
        waitUntil("the error") { wrong in texts(home.window.decorView) }
        assertEquals(null, home.profileName())
    }

    @Test
    fun facebookLoginSignsIn() {
        val home = homeOnProfileTab()
        home.findViewById<View>(R.id.login_with_facebook).performClick()
        // The stub LoginManager posts a successful result to onActivityResult, and the stub /me
        // request answers with this name.
        waitUntil("the Facebook profile") { home.profileName() == "Facebook User" }
    }

    @Test
    fun aboutOpensTheServersContactPageAndTheFeedbackEmail() {
        val about = Robo.start(AboutActivity::class.java)
        about.window.decorView.row(R.id.about_contact).performClick()
        val page = Robo.start(StaticPageActivity::class.java, shadowOf(about).nextStartedActivity)
        val web = shadowOf(page.findViewById<WebView>(R.id.staic_page_webview))
        // The web view's content arrives asynchronously, so the test waits until loadData has been
        // called.
        waitUntil("the page") { web.lastLoadData != null }
        assertEquals("Contact", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(web.lastLoadData.data.contains("support@listings.example"))

        about.window.decorView.row(R.id.about_feedback).performClick()
        // The feedback mail is started through the application context, not through the about
        // activity, so the test polls the app's record.
        waitUntil("the feedback e-mail") { shadowOf(app).peekNextStartedActivity() != null }
        // The started intent carries the e-mail intent under EXTRA_INTENT, and the subject is read
        // from that inner intent.
        val email = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Feedback on the app", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun mustUpdateOpensTheUpdateScreenWhoseBackLeavesTheApp() {
        // Sending the event straight to the app stands for a fetched update state that says an
        // update is required.
        app.send(AppEvent.UpdateStateFetched(UpdateState.MustUpdate("3.3.0", "4.0.0")))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)

        val update = Robo.start(UpdateActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()
        // For a required update, the option to ignore it is hidden.
        assertEquals(View.GONE, update.findViewById<View>(R.id.update_button_ignore).visibility)
        update.findViewById<View>(R.id.update_button_open_store).performClick()
        assertEquals("http://play.google.com/store/apps/details?id=${app.packageName}",
            shadowOf(update).nextStartedActivity.dataString)
        // Back is expected to finish the update screen instead of returning to the app.
        update.onBackPressed()
        assertTrue(update.isFinishing)
    }
}
