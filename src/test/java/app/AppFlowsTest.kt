/*
 * Runs whole-app flows under Robolectric against a StandInServer started before each test and
 * stopped after it, reading results through the App's observables with Robo.now and
 * Robo.waitUntil. The flows are a token refresh after the server expires tokens, a location lookup
 * by id, and the app's reaction to body codes 421 and 422 served by a second local HttpServer.
 */
package app

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import application.App
import application.Robo
import application.Robo.now
import application.Robo.waitUntil
import application.io
import application.ui.HomeActivity
import com.sun.net.httpserver.HttpServer
import functional.State
import functional.getValueOrNull
import java.net.InetSocketAddress
import login.LoginType
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.azet.nehnutelnosti.R
import standin.StandInServer

/** Jobs of the App that no screen test walks, through the real App and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {

    private lateinit var server: StandInServer

    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun start() { server = Robo.startServer() }
    /**
     * Activities end before the server stops, so no screen binding keeps sending events to the
     * shared App in the next test.
     */
    @After fun stop() { Robo.endActivities(); server.stop() }

    private fun session() = now(app.session)?.getValueOrNull()

    private fun logIn(): LoginType.Azet = Robo.logIn(app).let { session() as LoginType.Azet }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestSentAgain() {
        // The session from before lets the wait compare tokens, so the test passes only if a new
        // token was issued and not merely because the info loaded.
        val before = logIn()
        server.expireAccessTokens()
        app.send(AppEvent.LoadUserInfo)
        waitUntil("the info with a new token") {
            now(app.userInfo) is State.Value && (session() as LoginType.Azet).session.token != before.session.token
        }
    }

    @Test
    fun aLocationIsFoundById() {
        app.send(AppEvent.LoadLocationFromIds(listOf(102112)))
        waitUntil("the location") { now(app.locationFromIds(listOf(102112)))?.getValueOrNull()?.location?.map { it.id } == listOf(102112) }
    }

    @Test
    fun code421OpensItsAddressAnd422OnALoggedSessionLogsOutWithTheDialog() {
        val home = Robo.start(HomeActivity::class.java)
        logIn()
        // the body code is the path: {"code":421|422,…}
        val codes = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val code = exchange.requestURI.path.drop(1)
                val body = """{"code":$code,"error":{"redirectUrl":"https://listings.example/moved"}}""".toByteArray()
                exchange.sendResponseHeaders(400, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        fun answer(code: Int) =
            app.io.httpClient.newCall(Request.Builder().url("http://127.0.0.1:${codes.address.port}/$code").build()).execute().close()
        try {
            answer(421)
            waitUntil("the browser") { shadowOf(app).peekNextStartedActivity()?.dataString == "https://listings.example/moved" }
            answer(422)
            val title = home.getString(R.string.session_expired_dialog_title)
            waitUntil("the session-expired dialog") {
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(R.id.alertTitle)?.text == title
            }
            waitUntil("the anonymous session") { session() is LoginType.Unauthorized }
        } finally {
            codes.stop(0)
        }
    }
}
