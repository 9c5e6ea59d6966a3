/*
 * Checks that handleAndResolveError, called on an activity, turns each PropError into the text of
 * a string resource, and that storage errors also repair the store they came from. The first test
 * walks a table of HttpError cases wrapped in PropError.Http, then checks a parsing error on its
 * own. The second test writes an unreadable value into the user preferences, reads it back through
 * the user storage, and resolves the error that read returns. The activity is started when each
 * test instance is built, and endActivities tears it down after each test.
 */
package common.extensions

import android.app.Activity
import api.PropError
import application.Robo
import application.io
import functional.Either
import http.HttpError
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.azet.nehnutelnosti.R

@RunWith(RobolectricTestRunner::class)
class ErrorTest {

    // an activity, as on screen: resolving a database error sends an event through it
    private val context = Robo.start(Activity::class.java)

    @After fun end() = Robo.endActivities()

    @Test
    fun errorsMapToTheirMessages() {
        // ServerError and UserCanceled both take headers, so one empty set serves both cases.
        val headers = headersOf()
        listOf(
            HttpError.NetworkUnreachable("down") to R.string.error_message_network_unreachable,
            HttpError.ConnectionProblem("refused", null) to R.string.error_message_connecting_problem,
            HttpError.Timeout("slow") to R.string.error_message_timeout,
            HttpError.ServerError(500, headers, null) to R.string.error_message_server,
            HttpError.LimitExceeded to R.string.reporters_limit_text,
            HttpError.MissingParameter to R.string.reporters_add_dialog_error_message,
            HttpError.UserCanceled(403, headers, null) to R.string.error_message_canceled_account
        ).forEach { (error, text) ->
            assertEquals(context.getString(text), context.handleAndResolveError(PropError.Http(error)))
        }
        // A parsing failure resolves to the server message, not the parsing one. The storage parse
        // failure in the next test gets R.string.error_message_parsing instead.
        assertEquals(context.getString(R.string.error_message_server), context.handleAndResolveError(PropError.Parsing("bad", "{")))
    }

    @Test
    fun storageErrorsRepairTheStoreTheyCameFrom() {
        val store = context.io.userStorage
        // an unreadable stored version is reported under its key, and resolving the error removes it
        context.getSharedPreferences(context.io.userPreferences, 0).edit().putString(store.dbVersion, "{").commit()
        // The cast is unchecked because Either's type arguments are erased; a Value result would
        // fail here with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        val unreadable = store.getDBVersion() as Either.Error<PropError>
        assertEquals(PropError.SharedPreferencesError(store.dbVersion), unreadable.value)
        assertEquals(context.getString(R.string.error_message_parsing), context.handleAndResolveError(unreadable.value))
        // Resolving the error removed the key, so the same read now yields Value(null) instead of
        // an error.
        assertEquals(Either.Value(null), store.getDBVersion())

        // a broken database is rebuilt and its stored version cleared, so the tables load again
        store.saveDBVersion("7")
        // The version "7" is saved first so the clearing can be seen. After a DBError is resolved,
        // the version reads back as an empty string, not as null like the removed key above.
        assertEquals(context.getString(R.string.error_message_database), context.handleAndResolveError(PropError.DBError("corrupt")))
        assertEquals(Either.Value(""), store.getDBVersion())
    }
}
