/*
 * Renews the notification token on the server and parses the JSON reply. renewNotificationToken
 * hands the current state and an IO to load, returning a loading state paired with that IO. The IO
 * sends the renewal request through runHttp with the supplied http function, parsing the body with
 * parseRenewNotification. The parsed result, or the error, is wrapped in an
 * ObservRenewNotificationToken event together with the initial event and the token.
 */
@file:JvmName("NotificationsKt")

package notification

import api.PropError
import api.renewNotificationToken

import app.AppEvent
import app.AppEvent.ObservRenewNotificationToken

import common.extensions.log

import functional.Either
import functional.IO
import functional.State
import functional.error
import functional.io
import functional.rem
import functional.value

import http.Http
import http.HttpError

import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.get
import json.int
import json.nullString
import json.string

import model.FirebaseToken
import model.ReporterAuth

import okhttp3.Response

import unnamed.load
import unnamed.runHttp

/* API Renew Notification Token */

fun renewNotificationToken(
        state: State<PropError, RenewNotification?>?,
        firebaseToken: FirebaseToken,
        reporterAuth: ReporterAuth,
        http: (Http) -> Either<HttpError, Response>,
        initial: AppEvent): Pair<State.Loading, IO<AppEvent>> {

        return state.load(io {
                val either = renewNotificationToken (
                        firebaseToken = firebaseToken,
                        reporterAuth = reporterAuth )
                        .runHttp(http, ::parseRenewNotification)
                // Partially apply the event constructor with the initial event and the token
                (::ObservRenewNotificationToken % initial % firebaseToken)(either)
        })
}

/**
 * Reads code and status as required fields and data as a nullable string; any exception becomes a
 * PropError.Parsing carrying the cause and the raw JSON text.
 */
private fun parseRenewNotification(json: Json): Either<PropError, RenewNotification> {
        val parsed: Either<JsonNotParsed, RenewNotification> =
                try {
                        RenewNotification(
                                code = json["code"].int,
                                status = json["status"].string,
                                data = json["data"].nullString
                        ).value()
                } catch (e: ElementNotParsed){
                        JsonNotParsed(json.toString(), e.message.orEmpty())
                                .error()
                } catch (e: Exception) {
                        // Other exceptions get a cause naming the exception class and message, so
                        // both failure paths end in the same JsonNotParsed shape.
                        JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}")
                                .error()
                }
        // The cause goes through log with a "Parse Error:" tag and is then used as the
        // PropError.Parsing cause; a parsed value is returned unchanged.
        return when (parsed) {
                is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
                is Either.Value -> parsed
        }
}
