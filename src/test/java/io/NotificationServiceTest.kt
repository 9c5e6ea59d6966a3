/*
 * Drives NotificationService through Robolectric, against a StandInServer started before each
 * test, and checks the notifications it posts and the token it sends. push starts the service with
 * a data-message Intent and idles the main looper. It then finds the notification by its title,
 * checks its channel, and returns the last Intent saved on its content PendingIntent. The tests
 * compare that Intent's target activity and extras for each message type.
 */
package io

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.AppEvent
import application.App
import application.ui.HomeActivity
import application.ui.detail.AdvertisementDetailActivity
import application.ui.reporters.ReportersAllActivity
import application.ui.reporters.reporterIndex
import application.Robo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    private lateinit var server: StandInServer

    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val notifications get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun start() { server = Robo.startServer() }
    @After fun stop() = server.stop()

    /** Delivers a data message the way the messaging service gets one, and gives the screen its tap opens. */
    private fun push(type: String?, id: String, badge: String? = null): Intent {
        // The message fields travel as extras. type and badge are only added when given, so a null
        // leaves the extra absent.
        val message = Intent(app, NotificationService::class.java)
            .putExtra("id", id).putExtra("title", "Title $id").putExtra("body", "Body $id")
        type?.let { message.putExtra("type", it) }
        badge?.let { message.putExtra("badge", it) }
        Robolectric.buildService(NotificationService::class.java, message).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // single fails unless exactly one notification has this title. Each push uses its own id,
        // so earlier notifications never match.
        val notification = notifications.allNotifications.single { it.extras.getCharSequence("android.title")?.toString() == "Title $id" }
        // posted on a channel that exists: without one, Android 8 and later show nothing
        assertEquals(NOTIFICATION_CHANNEL, notification.channelId)
        assertTrue(notifications.notificationChannels.any { (it as NotificationChannel).id == NOTIFICATION_CHANNEL })
        // savedIntents holds the Intents the PendingIntent was built from; the last one is the
        // activity a tap starts.
        return shadowOf(notification.contentIntent).savedIntents.last()
    }

    @Test
    fun eachTypeOfPushOpensItsScreen() {
        // Type 1 opens the advertisement detail, with the id as a string under the
        // package-prefixed detail_id key.
        push("1", "12").let {
            assertEquals(AdvertisementDetailActivity::class.java.name, it.component?.className)
            assertEquals("12", it.getStringExtra("${app.packageName}.detail_id"))
        }
        // Type 2 opens the reporter list, with the id "3" stored as the int 3 under reporterIndex.
        // The -1 default would show it was missing.
        push("2", "3", badge = "1").let {
            assertEquals(ReportersAllActivity::class.java.name, it.component?.className)
            assertEquals(3, it.getIntExtra(reporterIndex, -1))
        }
        // A message with no type opens the home screen.
        push(null, "5").let { assertEquals(HomeActivity::class.java.name, it.component?.className) }
    }

    @Test
    fun aNewTokenIsSentToTheServer() {
        // the token goes out under a session: a signed-in one here (an anonymous one needs a saved search)
        app.send(AppEvent.Login("user@example.com", "secret123"))
        // onNewToken is called on a created service that was never started with an Intent.
        Robolectric.buildService(NotificationService::class.java).create().get().onNewToken("push-token-1")
        // The token goes out asynchronously, so the test waits until the stored token holds the
        // new value and is marked sent.
        Robo.waitUntil("the token sent") { Robo.now(app.firebaseToken).let { it?.token == "push-token-1" && it.sent } }
    }
}
