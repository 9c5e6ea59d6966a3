/*
 * Builds the deferred requests that fetch observed adverts and turns the JSON reply into a
 * Favorites value. Each loader returns a pair: the state to show while waiting, and an IO that
 * runs the request through runHttp with parseFavoriteAdverts. That IO passes the result into an
 * AppEvent made together with the triggering event. First load and refresh ask for page 1, while
 * loading more asks for the page saved in Favorites from the last parsed reply.
 */
package model.advertisements

import api.PropError

import app.AppEvent

import common.extensions.log

import functional.Either
import functional.IO
import functional.State
import functional.Update
import functional.error
import functional.io
import functional.noIo
import functional.rem
import functional.value

import http.Http
import http.HttpError

import java.net.URI
import java.util.Date

import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.array
import json.bool
import json.exists
import json.get
import json.int
import json.long
import json.nullBoolean
import json.nullInt
import json.nullString
import json.string

import login.ApiData
import login.InstanceId
import login.LoginType

import okhttp3.Response

import units.Timestamp
import units.date

import unnamed.load
import unnamed.runHttp

fun loadObservers(
    observers: State<PropError, Favorites>?,
    http: (Http) -> Either<HttpError, Response>,
    auth: Triple<ApiData, InstanceId, LoginType>,
    initial: AppEvent.LoadObservers
): Pair<State.Loading, IO<AppEvent>> =
    load(
        observers,
        io {
            // Page 1 is requested, and the parse result, either a Favorites or a PropError, is
            // passed to the event made from ObserversLoaded and initial.
            runHttp(api.observers(1, auth), http, ::parseFavoriteAdverts)
                .let(AppEvent::ObserversLoaded % initial)
        }
    )

fun loadMoreObservers(
    advertisements: Favorites,
    http: (Http) -> Either<HttpError, Response>,
    auth: Triple<ApiData, InstanceId, LoginType>,
    initial: AppEvent.LoadMoreObservers
): Pair<Favorites, IO<AppEvent.MoreObserversLoaded>> =
    when (advertisements.canLoadMore) {
        // When canLoadMore is false, the list comes back unchanged and no request runs.
        false -> advertisements to noIo
        true -> {
            // loadingMore is set to Running before the request starts, and the page sent is the
            // one stored by the previous parse.
            advertisements.copy(loadingMore = Update.Running) to io {
                runHttp(api.observers(advertisements.page, auth), http, ::parseFavoriteAdverts)
                    .let(AppEvent::MoreObserversLoaded % initial)
            }
        }
    }

/**
 * Refresh keeps the current list in place, marks refresh as Running and fetches page 1 again.
 */
fun refreshObservers(
    observers: Favorites,
    http: (Http) -> Either<HttpError, Response>,
    auth: Triple<ApiData, InstanceId, LoginType>,
    initial: AppEvent.RefreshObservers
): Pair<Favorites, IO<AppEvent.RefreshObserversLoaded>> =
    observers.copy(refresh = Update.Running) to
        io {
            runHttp(api.observers(1, auth), http, ::parseFavoriteAdverts)
                .let(AppEvent::RefreshObserversLoaded % initial)
        }

fun parseFavoriteAdverts(json: Json): Either<PropError, Favorites> {
    val parsed: Either<JsonNotParsed, Favorites> = try {
        // Taken once before parsing and stored as the first Favorites value.
        val now = Timestamp(Date().time)
        val page = json["data"]["page"].int
        // The fields id, title, content, price, priceText, timestamp, discountPercent and isActive
        // have no fallback, so a failure on any one of them fails the whole reply. Optional fields
        // fall back to an empty string, zero, false or null. top and premium are true only when
        // displayStyle.type is exactly that string.
        val adverts = json["data"]["advertisements"].array.map { advert ->
            FavoriteAdvert(
                id = AdvertisementId(advert["id"].string),
                title = advert["title"].string,
                content = advert["content"].string,
                price = advert["price"].string,
                priceText = advert["priceText"].array.map { it.string },
                date = advert["timestamp"].long.let(::date),
                location = advert["location"].nullString ?: "",
                street = if (advert["street"].exists()) advert["street"].string else "",
                photosCount = advert["photosCount"].nullInt ?: 0,
                videosCount = advert["videosCount"].nullInt ?: 0,
                discountPercent = advert["discountPercent"].int,
                isActive = advert["isActive"].bool,
                note = advert["note"].nullString,
                photo = advert["photo"].nullString?.let(URI::create),
                videos =
                if (advert["videos"].exists()) {
                    // A videos key holding an empty array gives an empty list, which differs from
                    // the null used when the key is absent.
                    advert["videos"].array.map { video ->
                        Video(
                            type = video["type"].int,
                            url = video["url"].string
                        )
                    }
                } else {
                    null
                },
                highlight = if (advert["highlight"].exists()) advert["highlight"].bool else false,
                top = advert["displayStyle"]["type"].nullString == "top",
                premium = advert["displayStyle"]["type"].nullString == "premium",
                isPrivatePromo = advert["displayStyle"]["isPrivatePromo"].nullBoolean ?: false
            )
        }
        value(Favorites(now, adverts, page))
    } catch (parseError: ElementNotParsed) {
        // Parser errors keep their message, or an empty one, together with the full JSON text.
        error(JsonNotParsed(json.toString(), parseError.message ?: ""))
    } catch (e: Exception) {
        // Any other exception also becomes JsonNotParsed, with the exception class and message in
        // the text.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Parse failures are logged and reported as a parsing PropError
    return when (parsed) {
        is Either.Value -> parsed
        is Either.Error ->
            Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    }
}
