/*
 * Adds and removes adverts from favourites. Each operation builds a request from the advert id,
 * the auth triple and an optional Firebase token, and wraps running it in a deferred IO that is
 * passed to load together with the observer state. When the IO runs, runHttp sends the request
 * through the given http function and parses the reply with the matching parser. The outcome
 * becomes an AppEvent tied to the starting event and the advert id.
 */
package model.advertisements

import api.PropError
import api.addToFavourite
import api.removeFromFavourite

import app.AppEvent

import common.extensions.log

import functional.Either
import functional.State
import functional.IO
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
import json.string

import login.ApiData
import login.InstanceId
import login.LoginType

import model.FirebaseToken

import okhttp3.Response

import unnamed.load
import unnamed.runHttp

/**
 * Returns what load produces: a loading state together with the IO. The request is only sent when
 * the caller runs that IO.
 */
fun addToFavourite(observers: State<PropError, AddToFavourites>?,
                   http: (Http) -> Either<HttpError, Response>,
                   advertId: AdvertisementId,
                   auth: Triple<ApiData, InstanceId, LoginType>,
                   firebaseToken: FirebaseToken?,
                   initial: AppEvent.AddToFav): Pair<State.Loading, IO<AppEvent>> {
    return load(observers, io {
        // The constructor reference is combined with % first with initial and then with advertId,
        // and the result is called with the parse result. The event therefore carries both the
        // parse outcome and which advert it concerns.
        val parseResult = runHttp(addToFavourite(advertId, auth, firebaseToken), http, ::parseAddToFavourite)
        (AppEvent::ObservAddToFav % initial % advertId)(parseResult)
    })
}

/**
 * Needs an integer "code" and a string "status" in the reply. If either cannot be read, the result
 * is PropError.Parsing rather than a thrown exception.
 */
fun parseAddToFavourite(json: Json): Either<PropError, AddToFavourites> {
    val result: Either<JsonNotParsed, AddToFavourites> = try {
        value(AddToFavourites(
                code = json.get("code").int,
                status = json.get("status").string
        ))
    } catch (e: ElementNotParsed) {
        // A missing or mistyped element keeps its own message as the cause, or an empty cause when
        // it has no message.
        error(JsonNotParsed(json.toString(), e.message ?: ""))
    } catch (e: Exception) {
        // Any other failure is also caught, and its exception class is recorded in the cause.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Parse failures are logged and reported as a parsing error
    return when (result) {
        is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
        is Either.Value -> result
    }
}

/**
 * Works like addToFavourite, but sends the remove request and reports the outcome through
 * ObservRemoveFromFav.
 */
fun removeFromFavourite(observers: State<PropError, RemoveFromFavourites>?,
                        http: (Http) -> Either<HttpError, Response>,
                        id: AdvertisementId,
                        auth: Triple<ApiData, InstanceId, LoginType>,
                        firebaseToken: FirebaseToken?,
                        initial: AppEvent.RemoveFromFav): Pair<State.Loading, IO<AppEvent>> {
    return load(observers, io {
        val parseResult = runHttp(removeFromFavourite(id, auth, firebaseToken), http, ::parseRemoveFromFavourite)
        (AppEvent::ObservRemoveFromFav % initial % id)(parseResult)
    })
}

/**
 * Reads the same "code" and "status" fields and handles failures in the same way as
 * parseAddToFavourite.
 */
fun parseRemoveFromFavourite(json: Json): Either<PropError, RemoveFromFavourites> {
    val result: Either<JsonNotParsed, RemoveFromFavourites> = try {
        value(RemoveFromFavourites(
                code = json.get("code").int,
                status = json.get("status").string
        ))
    } catch (e: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), e.message ?: ""))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Parse failures are logged and reported as a parsing error
    return when (result) {
        is Either.Error -> Either.Error(PropError.Parsing(result.value.cause.log("Parse Error:"), result.value.json))
        is Either.Value -> result
    }
}
