package io

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import api.ApiService
import api.ServiceConstants
import application.App
import application.ui.HomeActivity
import application.ui.detail.AdvertisementDetailActivity
import application.ui.reporters.ReportersAllActivity
import application.ui.reporters.reporterIndex
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun startServer() { server = StandInServer.start(0) }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val notifications get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun pointAtStandIn() {
        ServiceConstants.apiService = object : ApiService {
            override val apiBaseUrl = server.apiBaseUrl
            override val apiLoginServerUrl = server.loginBaseUrl
            override val steathoInterceptor = false
            override val trustAllCertificate = false
        }
    }

    /** Delivers a data message the way the messaging service gets one, and gives the screen its tap opens. */
    private fun push(type: String?, id: String, badge: String? = null): Intent {
        val message = Intent(app, NotificationService::class.java)
            .putExtra("id", id).putExtra("title", "Title $id").putExtra("body", "Body $id")
        type?.let { message.putExtra("type", it) }
        badge?.let { message.putExtra("badge", it) }
        Robolectric.buildService(NotificationService::class.java, message).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val notification = notifications.allNotifications.single { it.extras.getCharSequence("android.title")?.toString() == "Title $id" }
        // posted on a channel that exists: without one, Android 8 and later show nothing
        assertEquals(NOTIFICATION_CHANNEL, notification.channelId)
        assertTrue(notifications.notificationChannels.any { (it as NotificationChannel).id == NOTIFICATION_CHANNEL })
        return shadowOf(notification.contentIntent).savedIntents.last()
    }

    @Test
    fun eachTypeOfPushOpensItsScreen() {
        push("1", "12").let {
            assertEquals(AdvertisementDetailActivity::class.java.name, it.component?.className)
            assertEquals("12", it.getStringExtra("${app.packageName}.detail_id"))
        }
        push("2", "3", badge = "1").let {
            assertEquals(ReportersAllActivity::class.java.name, it.component?.className)
            assertEquals(3, it.getIntExtra(reporterIndex, -1))
        }
        push(null, "5").let { assertEquals(HomeActivity::class.java.name, it.component?.className) }
    }

    @Test
    fun aNewTokenIsSentToTheServer() {
        Robolectric.buildService(NotificationService::class.java).create().get().onNewToken("push-token-1")
        var sent = false
        app.firebaseToken.subscribe { sent = it?.token == "push-token-1" && it.sent }
        val end = System.currentTimeMillis() + 15_000
        while (!sent) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
