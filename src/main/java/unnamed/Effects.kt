/*
 * Helpers that turn HTTP calls into PropError results and decide whether a State should start
 * loading. runHttp passes the Response through propResponse and then parses it. Each load returns
 * the next state paired with the IO to run, which is noIo when nothing should start.
 */
package unnamed

import api.PropError
import api.propResponse
import app.AppEvent
import functional.Either
import functional.IO
import functional.State
import functional.noIo
import http.Http
import http.HttpError
import json.Json
import okhttp3.Response

// === HTTP Helpers ======================================

fun <V> Http.runHttp(action: Http.() -> Either<HttpError, Response>, parseJson: (Json) -> Either<PropError, V>):
        Either<PropError, V> =
        propResponse(action()).flatMap { parseJson(it) }

/**
 * Only success or the PropError is kept; the parsed JSON is discarded.
 */
infix fun Http.runHttp(action: Http.() -> Either<HttpError, Response>): Either<PropError, Unit> =
        propResponse(action()).flatMap { Either.Value(Unit) }

// === IO Helpers ======================================

fun <A, B> State<A, B>?.load(loader: IO<AppEvent>): Pair<State.Loading, IO<AppEvent>> =
        when (this) {
            // A load already in flight is never restarted; null, Error and Value all restart with
            // loader.
            null -> State.Loading to loader
            is State.Error -> State.Loading to loader
            is State.Loading -> this to noIo
            is State.Value -> State.Loading to loader
        }

/**
 * A Value is reloaded only when reloadIf returns true. The default always reloads, so it behaves
 * like the first overload but returns the wider State<A, B>.
 */
fun <A, B> State<A, B>?.load(reloadIf: (B) -> Boolean = { true }, loader: IO<AppEvent>): Pair<State<A, B>, IO<AppEvent>> =
        when (this) {
            null -> State.Loading to loader
            is State.Error -> State.Loading to loader
            is State.Loading -> this to noIo
            is State.Value -> if (reloadIf(value)) State.Loading to loader
            else this to noIo
        }
