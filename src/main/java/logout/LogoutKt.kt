/*
 * Builds logout actions as deferred IO that sends HTTP requests, parses each JSON reply into
 * Logout and wraps the outcome in an AppEvent. Both public functions pass that IO to load with the
 * prior state and return a loading state together with the IO. logout runs notification
 * unregistration first and contacts the session's provider only if that step succeeds.
 * unauthorizedLogout sends just the unauthorized-session request. parseLogout is the reply parser
 * used for every request.
 */
@file:JvmName("LogoutKt")

package logout

import api.PropError
import api.logoutNotifications
import app.AppEvent
import app.AppEvent.ObservLogout
import app.AppEvent.ObservLogoutUnauthorized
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
import login.ApiData
import login.InstanceId
import login.LoginType
import login.logoutUnauthorized
import login.logout as azetLogout
import model.FirebaseToken
import model.ReportersHash
import okhttp3.Response
import unnamed.load
import unnamed.runHttp

/**
 * Sends only the unauthorized logout request, with the session token, and wraps its result
 * together with initial in ObservLogoutUnauthorized.
 */
fun unauthorizedLogout(
    state : State<PropError, Logout>?,
    apiData: ApiData,
    instanceId: InstanceId,
    session: LoginType.Unauthorized,
    http : (Http) -> Either<HttpError, Response>,
    initial : AppEvent.LogoutUnauthorized
) : Pair<State.Loading, IO<AppEvent>> = load(state, io {
    (::ObservLogoutUnauthorized % initial)(
        runHttp(logoutUnauthorized(
            apiData,
            instanceId,
            session.token
        ), http, Json::parseLogout)
    )
})

// Unregisters notifications first, then logs out of the session's login provider.
fun logout(
    state: State<PropError, Logout>?,
    firebaseToken: FirebaseToken?,
    apiAuth: Triple<ApiData, InstanceId, LoginType>,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent,
    reportersHash: ReportersHash? = null
) : Pair<State.Loading, IO<AppEvent>> = load(state, io {
    val (apiData, instanceId, session) = apiAuth
    val notifications = runHttp(logoutNotifications(
        firebaseToken,
        apiAuth,
        reportersHash
    ), http, Json::parseLogout)
    // A failed notification step becomes the result at once, and no provider request is sent.
    val result = when (notifications) {
        is Either.Error -> notifications
        is Either.Value -> when (session) {
            is LoginType.Azet -> {
                runHttp(azetLogout(
                    apiData,
                    instanceId,
                    session
                ), http, Json::parseLogout)
            }
            is LoginType.Unauthorized -> {
                runHttp(logoutUnauthorized(
                    apiData,
                    instanceId,
                    session.token
                ), http, Json::parseLogout)
            }
            is LoginType.Facebook -> {
                // Facebook sessions need no further request, so the notification reply is used as
                // the logout result.
                value(notifications.value)
            }
        }
    }
    if (session !is LoginType.Unauthorized) {
        ObservLogout(initial, result)
    } else {
        // This cast assumes callers pair an Unauthorized session with a LogoutUnauthorized initial
        // event; any other event throws ClassCastException here.
        ObservLogoutUnauthorized(initial as AppEvent.LogoutUnauthorized, result)
    }
})

private fun Json.parseLogout() : Either<PropError,Logout> {
    // Reads code as an int, status as a string and data as a nullable string, so a missing or
    // mistyped field makes parsing fail.
    val parsed : Either<JsonNotParsed, Logout> = try {
        value(Logout (
            this["code"].int,
            this["status"].string,
            this["data"].nullString
        ))
    } catch (t : ElementNotParsed) {
        // Keeps the element error's own message, or an empty string if it has none.
        error(JsonNotParsed(toString(), t.message.orEmpty()))
    } catch (e:Exception) {
        // Any other exception is reported by its class and message instead of escaping the IO.
        error(JsonNotParsed(toString(), "Parsing failed with ${e::class.java}. ${e.message}"))
    }
    // Turns a parse failure into PropError.Parsing, which carries the cause and the raw JSON text.
    return when (parsed) {
        is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
        is Either.Value -> parsed
    }
}
