/*
 * Loads a static page from the API, caching it for one day, and turns the JSON reply into a
 * StaticPage or a parsing error. loadStaticPage passes load the cached state, a check that treats
 * it as stale once it is older than a day, and an IO that runs the request, parses the reply and
 * wraps the result in an AppEvent.
 */
package properties

import api.PropError
import api.staticPage
import app.AppEvent
import common.extensions.log
import functional.Either
import functional.State
import functional.error
import functional.io
import functional.IO
import functional.value
import http.Http
import http.HttpError
import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.get
import json.int
import json.string
import login.ApiData
import login.InstanceId
import login.LoginType
import okhttp3.Response
import units.Timestamp
import units.days
import units.isOlderThan
import unnamed.load
import unnamed.runHttp

/**
 * Stamps the page with the time from currentTime so later loads can judge its age.
 */
fun staticPage(currentTime: () -> Timestamp, staticPage: StaticPage) = StaticPageState(currentTime(), staticPage)

fun loadStaticPage(typeOfStaticPage: StaticPageTypes, auth: Triple<ApiData, InstanceId, LoginType>, staticPage: State<PropError, StaticPageState>?, http: Http.() -> Either<HttpError, Response>, now: () -> Timestamp, init: AppEvent): Pair<State<*, *>, IO<AppEvent>> = load(
    staticPage,
    { it.fetchedAt.isOlderThan(1.days, now()) },
    io {
        // staticPage here resolves to the imported request builder taking a type and auth, not the
        // parameter of the same name.
        val either = staticPage(typeOfStaticPage, auth).runHttp(http, ::parseStaticPage)
        AppEvent.GetStaticPage(typeOfStaticPage, either, init)
    }
)

/**
 * A missing or mistyped field throws; the catches turn this into a JsonNotParsed, and the final
 * when logs its cause and rewraps it as PropError.Parsing.
 */
fun parseStaticPage(json: Json): Either<PropError, StaticPage> = json.run {
    try {
        StaticPage(
            get("code").int,
            get("status").string,
            get("data").get("name").string,
            get("data").get("text").string
        ).value()
    } catch (p: ElementNotParsed) {
        // toString() is the Json receiver's text, kept so the error shows the raw input.
        JsonNotParsed(toString(), p.message.orEmpty()).error()
    } catch (e: Exception) {
        JsonNotParsed(toString(), "Parsing failed with ${e.javaClass}. ${e.message}").error()
    }
}.let { either ->
    when (either) {
        is Either.Error -> PropError.Parsing(either.value.cause.log("Parse Error:"), either.value.json).error()
        is Either.Value -> either
    }
}
