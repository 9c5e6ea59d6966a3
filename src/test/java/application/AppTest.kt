/*
 * Checks that a freshly created App restores the filter, walkthrough state and session saved
 * through the first App's io, by attaching a new App to the same base context and running its
 * onCreate.
 */
package application

import android.content.Context
import android.content.ContextWrapper
import functional.State
import functional.Update
import login.AccessToken
import login.LoginType
import login.PasswordCode
import login.SessionData
import model.FilterItem
import model.WlkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun aNewStartRestoresWhatThePreferencesHold() {
        val app = RuntimeEnvironment.getApplication() as App
        val filter = mapOf("price" to FilterItem.RangeFromTo("price", 1000, 90000))
        app.io.saveFilter(filter)
        app.io.saveWalkthrough(WlkState.Skip)
        // The session is saved with its refresh marked Running, so the restart can be checked to
        // reset it to NotRunning.
        app.io.handleSessionData(LoginType.Azet(SessionData("user@example.com", AccessToken("t"), PasswordCode("c")), Update.Running))

        val restarted = App()
        // attachBaseContext is protected on ContextWrapper, so reflection gives the new App the
        // same base context, and with it the same stored preferences.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(restarted, app.baseContext)
        restarted.onCreate()

        assertEquals(filter, restarted.filter.toBlocking().first())
        assertTrue(restarted.wlkState.toBlocking().first() is WlkState.Skip)
        val session = (restarted.session.toBlocking().first() as State.Value).value as LoginType.Azet
        assertEquals("user@example.com", session.session.email)
        // a refresh that ran when the app stopped is not running after the start
        assertEquals(Update.NotRunning, session.refreshToken)
    }
}
