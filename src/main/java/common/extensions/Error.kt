/*
 * Turns a PropError into a user-facing message string and, for some cases, records a non-fatal
 * Crashlytics report or repairs local storage before returning. HTTP errors are mapped by their
 * nested HttpError kind. Transport errors, Unauthorized, Login and UserCanceled return a message
 * without logging, while the other server-side kinds log their code and body. Database errors
 * rebuild the tables and request a data reload, and shared-preferences errors delete the failing
 * key, so calling this function has side effects beyond producing text.
 */
package common.extensions

import android.content.Context

import api.PropError

import app.AppEvent

import application.database.DbHelper
import application.io
import application.send

import com.google.firebase.crashlytics.FirebaseCrashlytics

import database.createTables
import database.dropTables

import http.HttpError

import sk.azet.nehnutelnosti.R

/**
 * log error to Crashlytics
 */
fun logErrorToCrashlytics(error: String) {
    // The message is wrapped in a new Throwable, so the report's stack trace points here rather
    // than at where the error arose.
    FirebaseCrashlytics.getInstance().recordException(Throwable(error))
}


/**
 * handles error
 */
fun Context.handleAndResolveError(error: PropError): String = when (error) {
    is PropError.Http -> {
        // Most server-side kinds collapse to the same generic server message. Only network,
        // connection, timeout, limit, missing-parameter and cancelled-account errors get their own
        // text.
        when (error.e) {
            is HttpError.NetworkUnreachable -> string(R.string.error_message_network_unreachable)
            is HttpError.ConnectionProblem -> string(R.string.error_message_connecting_problem)
            is HttpError.Timeout -> string(R.string.error_message_timeout)
            is HttpError.BadResponse -> {
                // Code and body are recorded so that different bad responses can be told apart in
                // reports, even though the user sees only the generic text.
                logErrorToCrashlytics("BadResponse(${error.e.code}): ${error.e.body}")
                string(R.string.error_message_server)
            }
            is HttpError.Unauthorized -> string(R.string.error_message_server)
            is HttpError.ServerError -> {
                logErrorToCrashlytics("ServerError(${error.e.code}): ${error.e.body}")
                string(R.string.error_message_server)
            }
            is HttpError.UserInteraction -> {
                logErrorToCrashlytics("UserInteraction(${error.e.code}): ${error.e.body}")
                string(R.string.error_message_server)
            }
            is HttpError.Uncategorized -> {
                logErrorToCrashlytics("Uncategorized(${error.e.code}): ${error.e.body}")
                string(R.string.error_message_server)
            }
            is HttpError.Login -> string(R.string.error_message_server)

            is HttpError.LimitExceeded -> {
                // Only the kind's name is logged here, with no code or body.
                logErrorToCrashlytics("LimitExceeded")
                string(R.string.reporters_limit_text)
            }
            is HttpError.MissingParameter -> {
                logErrorToCrashlytics("MissingParameter")
                string(R.string.reporters_add_dialog_error_message)
            }
            is HttpError.UserCanceled -> string(R.string.error_message_canceled_account)
        }
    }
    is PropError.Parsing -> {
        // Parsing failures log both the message and the source of the error.
        logErrorToCrashlytics("Parsing: ${error.message} Source: ${error.source}")
        string(R.string.error_message_server)
    }
    is PropError.DBError -> {
        logErrorToCrashlytics("DBError")

        // The tables are dropped and that connection is closed before a second helper opens a new
        // one and recreates them, so the recreate runs against a dropped schema.
        val writableDatabase = DbHelper(this).writableDatabase
        writableDatabase.dropTables()
        writableDatabase.close()

        val freshDatabase = DbHelper(this).writableDatabase
        freshDatabase.createTables()
        freshDatabase.close()

        // The stored version is cleared too, so the reload does not take the empty tables as current.
        io.userStorage.saveDBVersion("")
        // Asks the app to load the current database version, which repopulates the tables that
        // were just recreated empty.
        send(AppEvent.LoadActualVersionOfDB)

        string(R.string.error_message_database)
    }
    is PropError.SharedPreferencesError -> {
        logErrorToCrashlytics("SharedPreferencesError")

        // Only the key named in the error is removed. apply() writes asynchronously, so the
        // removal may not yet be on disk when the message is returned.
        getSharedPreferences(io.userPreferences, Context.MODE_PRIVATE).edit().remove(error.key).apply()

        string(R.string.error_message_parsing)
    }
}
