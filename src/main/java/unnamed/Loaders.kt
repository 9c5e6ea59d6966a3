package unnamed

import api.PropError
import app.AppEvent
import functional.Either
import functional.IO
import functional.State
import http.Http
import http.HttpError
import json.Json
import okhttp3.Response

/**
 * The forms of Effects.kt the callers use with the receiver as first argument:
 * runHttp(request, http, ::parse), load(state, io { … }), load(state, reloadIf, io { … }).
 */
fun <V> runHttp(request: Http, http: (Http) -> Either<HttpError, Response>, parse: (Json) -> Either<PropError, V>):
        Either<PropError, V> = request.runHttp(http, parse)

fun <A, B> load(state: State<A, B>?, action: IO<AppEvent>): Pair<State.Loading, IO<AppEvent>> =
        state.load(action)

fun <A, B> load(state: State<A, B>?, reloadIf: (B) -> Boolean, action: IO<AppEvent>): Pair<State<A, B>, IO<AppEvent>> =
        state.load(reloadIf, action)
