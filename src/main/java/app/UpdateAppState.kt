/*
 * Turns one event and the current AppState into the next state plus an IO of follow-up events, and
 * calls itself when an event only needs to be rewritten into another. Request events first pass a
 * gate that supplies a login: session, credentials or reporterAuth. Each then calls a loader that
 * returns the slice to store and the effect to run. Result events go through result and stored,
 * which either store the outcome or clear the slot and start a token refresh. Session events
 * coordinate the instance key, pendingLogin, loginEventsQueue and the refresh flag held inside the
 * LoginType. The private helpers at the end map State values, merge further pages into paged
 * slices, and mark favourites across every held slice.
 */
package app

import api.PropError
import auth.handleInstanceKey
import auth.withCredentials
import auth.withReporterAuth
import auth.withSession
import common.UserStore
import dials.DialCategory
import dials.DialCategoryParameter
import dials.DialParameter
import dials.DialParameterValue
import dials.DialSearchForm
import filter.loadCount
import filter.loadHistogram
import functional.Either
import functional.IO
import functional.State
import functional.Update
import functional.getValueOrNull
import functional.io
import functional.noIo
import http.Http
import http.HttpError
import http.isExpiredFBToken
import http.isExpiredInstanceKey
import http.isExpiredPwdCode
import http.isExpiredToken
import login.AccessToken
import login.LoginType
import login.facebookLogin
import login.loadInstanceKey
import login.login
import login.refreshFbToken
import login.refreshToken
import login.refreshUnloggedToken
import login.unauthorizedLogin
import logout.logout
import logout.unauthorizedLogout
import model.FilterItem
import model.ReporterAuth
import model.ReportersHash
import model.advertisements.ADVERTS_LIMIT
import model.advertisements.Advert
import model.advertisements.AdvertisementId
import model.advertisements.Advertisements
import model.advertisements.AdvertisementsWrapper
import model.advertisements.AdvertsForSlider
import model.advertisements.Favorites
import model.advertisements.ReporterDetail
import model.advertisements.Reporters
import model.advertisements.addToFavourite
import model.advertisements.advertisementPushNotifications
import model.advertisements.getReporterAdvertisements
import model.advertisements.getReporters
import model.advertisements.loadAdvertisementDetail
import model.advertisements.loadAdvertisements
import model.advertisements.loadAdvertisementsFromMap
import model.advertisements.loadAdvertisementsFromMapForSlider
import model.advertisements.loadDevelopersProjectAdds
import model.advertisements.loadLastAdvertisements
import model.advertisements.loadMoreAdvertisements
import model.advertisements.loadMoreAdvertisementsFromMapForSlider
import model.advertisements.loadMoreDevelopersProjectAdds
import model.advertisements.loadMoreObservers
import model.advertisements.loadMoreReporterAdvertisements
import model.advertisements.loadMoreSellerAdvertisements
import model.advertisements.loadObservers
import model.advertisements.loadSellerAdvertisements
import model.advertisements.loadSellerAdvertisementsForAd
import model.advertisements.loadUserInfo
import model.advertisements.refreshAdvertisement
import model.advertisements.refreshObservers
import model.advertisements.refreshReporter
import model.advertisements.refreshReporterAdvertisements
import model.advertisements.refreshSellerAdvertisements
import model.advertisements.removeFromFavourite
import model.advertisements.removeReporter
import model.advertisements.updateAddReporter
import model.advertisements.updateNoteInFavourite
import model.advertisements.updateReporter
import model.decrement
import notification.renewNotificationToken
import okhttp3.Response
import properties.StaticPageState
import properties.loadStaticPage
import units.Timestamp
import unnamed.DialParameterCorrelation
import unnamed.VersionDB
import unnamed.loadLocationFromGPS
import unnamed.loadLocationFromId
import unnamed.loadLocationFromKeyword
import unnamed.loadMapMovement
import unnamed.loadVersion

/**
 * The app's reducer: the state after an event, and the effect the event starts. A request marks
 * its slice Loading (a paged slice its Update flag Running) and hands back the helper's IO, which
 * posts a result event; a result stores Value or Error. A result refused for an expired token
 * stores nothing and refreshes the session, and the request is sent again with the new token.
 */
fun updateAppState(
    now: () -> Timestamp,
    http: (Http) -> Either<HttpError, Response>,
    state: AppState,
    event: AppEvent,
    userStore: UserStore,
    insertToDb: (
        List<DialParameter>,
        List<DialCategory>,
        List<DialCategoryParameter>,
        List<DialParameterValue>,
        List<DialParameterCorrelation>,
        List<DialSearchForm>
    ) -> Either<PropError, Boolean>,
    refreshTokenFailedEvents: (AppEvent) -> Unit,
    forceLogout: () -> Unit
): Pair<AppState, IO<AppEvent>> {

    // Runs the reducer again on a rewritten state with a substitute event, and returns that run's
    // pair. The current event adds no effect of its own. For example, ResetAndLoadAdverts sets
    // advertisements to null and then returns exactly what LoadAdverts yields for that cleared
    // state.
    fun next(newState: AppState, nextEvent: AppEvent) =
        updateAppState(now, http, newState, nextEvent, userStore, insertToDb, refreshTokenFailedEvents, forceLogout)

    // Bundles apiData, instanceId and the login handed in by a gate into the triple the loaders
    // take. It reads the state as it was when this event arrived, not any copy built later in the
    // same branch.
    fun auth(login: LoginType) = Triple(state.apiData, state.instanceId, login)

    // Hands the request to withSession on the incoming state, together with the event itself and
    // refreshTokenFailedEvents. The lambda receives the LoginType and must build the whole
    // returned pair.
    fun session(onValue: (LoginType) -> Pair<AppState, IO<AppEvent>>) =
        state.withSession(event, refreshTokenFailedEvents, onValue)

    // Same shape as session, but through withCredentials. The favourites, user-info and Logout
    // branches use this gate instead of session.
    fun credentials(onValue: (LoginType) -> Pair<AppState, IO<AppEvent>>) =
        state.withCredentials(event, refreshTokenFailedEvents, onValue)

    // Chains two gates: withSession supplies the login, and withReporterAuth turns it into the
    // ReporterAuth that the saved-search requests and notification-token renewal need.
    fun reporterAuth(onValue: (ReporterAuth) -> Pair<AppState, IO<AppEvent>>) =
        state.withSession(event, refreshTokenFailedEvents) { login -> state.withReporterAuth(login, onValue) }

    // Stores a result; on a Value, then gives the follow-up events
    fun <T> result(
        replay: AppEvent,
        result: Either<PropError, T>,
        then: (T) -> IO<AppEvent> = { noIo },
        store: AppState.(State<PropError, T>?) -> AppState
    ): Pair<AppState, IO<AppEvent>> =
        state.stored(replay, result, http, refreshTokenFailedEvents, store)
            .let { (newState, effect) -> newState to if (result is Either.Value) effect + then(result.value) else effect }

    // No session can be had: the events waiting for one run with requests that fail with its
    // error, so each ends in its error state, and the next of them starts a login again
    fun withoutSession(error: PropError, newState: AppState): Pair<AppState, IO<AppEvent>> {
        // Replaces http for the queued events so that every request they make returns this error
        // instead of reaching the network. A PropError.Http keeps its own HttpError; any other
        // error is turned into a ConnectionProblem carrying its text.
        val failed: (Http) -> Either<HttpError, Response> =
            { Either.Error((error as? PropError.Http)?.e ?: HttpError.ConnectionProblem(error.toString(), null)) }
        // For the fold, the session is an Unauthorized Value and the queue is empty. This means
        // the queued events are not handled as login-waiting again and cannot re-add themselves to
        // the queue being drained.
        val waiting = newState.copy(sessionData = State.Value(LoginType.Unauthorized(AccessToken(""))), loginEventsQueue = emptySet())
        // The queue is read from the state before this event, because waiting already emptied it.
        // Each queued event is reduced against the state the previous one left, and the effects
        // are appended in order. Finally the session from newState replaces the temporary one, so
        // that temporary session is never kept. For example, a queue holding LoadAdverts and
        // LoadObservers yields both of their effects, one after the other.
        return state.loginEventsQueue.fold(Pair<AppState, IO<AppEvent>>(waiting, noIo)) { (s, effect), queued ->
            updateAppState(now, failed, s, queued, userStore, insertToDb, refreshTokenFailedEvents, forceLogout)
                .let { (next, more) -> next to effect + more }
        }.let { (s, effect) -> s.copy(sessionData = newState.sessionData) to effect }
    }

    // Wraps a first page with the current time and both Update flags NotRunning. now() is called
    // for each wrap, so every stored page carries the time its result was handled.
    fun wrapper(advertisements: Advertisements) =
        AdvertisementsWrapper(now(), Update.NotRunning, Update.NotRunning, advertisements)

    // A local val lets the RenewNotificationToken branch treat the token as non-null after its
    // null case. The other branches pass it as read from the incoming state.
    val firebaseToken = state.firebaseToken

    // The when is used as the value, so it has to cover every AppEvent. Each branch yields the
    // full state and effect pair; no state change is made outside it.
    return when (event) {

        // Adverts

        is AppEvent.LoadAdverts -> session { login ->
            loadAdvertisements(state.advertisements, http, state.filter, state.sort, auth(login), event.dimensions)
                .let { (loading, effect) -> state.copy(advertisements = loading) to effect }
        }
        is AppEvent.AdvertsLoaded -> result(event.init, event.result) { copy(advertisements = it?.map(::wrapper)) }
        is AppEvent.ResetAndLoadAdverts -> next(state.copy(advertisements = null), AppEvent.LoadAdverts(event.dimensions))
        is AppEvent.LoadMoreAdverts -> session { login ->
            when (val adverts = state.advertisements) {
                is State.Value -> loadMoreAdvertisements(adverts.value, http, state.filter, state.sort, auth(login), event.dimensions, event)
                    .let { (running, effect) -> state.copy(advertisements = State.Value(running)) to effect }
                else -> state to noIo
            }
        }
        is AppEvent.MoreAdvertsLoaded -> result(event.init, event.result) {
            // Appends the new page to the held adverts. If the slice was reset to null in the
            // meantime, it stays null. When stored starts a token refresh, more receives null and
            // only clears loadingMore, and the replayed LoadMoreAdverts asks for the page again.
            copy(advertisements = advertisements?.mapValue { adverts -> adverts.more(it) })
        }
        is AppEvent.RefreshAdverts -> when (val adverts = state.advertisements) {
            is State.Value -> session { login ->
                refreshAdvertisement(adverts.value, http, state.filter, state.sort, auth(login), event.dimensions, event)
                    .let { (running, effect) -> state.copy(advertisements = State.Value(running)) to effect }
            }
            else -> next(state, AppEvent.LoadAdverts(event.dimensions))
        }
        is AppEvent.RefreshAdvertsLoaded -> result(event.init, event.result) {
            // On success, the whole wrapper is rebuilt with a new timestamp and only the refreshed
            // page. On an error, the old pages stay and refresh records the error. On null, the
            // refresh flag returns to NotRunning.
            copy(advertisements = advertisements?.mapValue { adverts -> adverts.refreshed(it, now) })
        }
        is AppEvent.LoadLastAdverts -> session { login ->
            loadLastAdvertisements(
                state.lastAdvertisements, http, FilterItem.MultiSelect("ids", event.ids), state.sort, auth(login),
                event.dimensions, event.ids
            ).let { (loading, effect) -> state.copy(lastAdvertisements = loading) to effect }
        }
        is AppEvent.LastAdvertsLoaded -> result(event.init, event.result) { copy(lastAdvertisements = it?.map(::wrapper)) }

        // Seller adverts

        is AppEvent.LoadSellerAdverts -> session { login ->
            loadSellerAdvertisements(state.sellerAdvertisements, http, event.sellerHash, state.sort, auth(login), event.dimensions)
                .let { (loading, effect) -> state.copy(sellerAdvertisements = loading) to effect }
        }
        is AppEvent.SellerAdvertsLoaded -> result(event.init, event.result) { copy(sellerAdvertisements = it?.map(::wrapper)) }
        is AppEvent.LoadMoreSellerAdverts -> session { login ->
            when (val adverts = state.sellerAdvertisements) {
                // The further pages are asked with no filter, as the first one
                is State.Value -> loadMoreSellerAdvertisements(
                    adverts.value, event.sellerHash, http, emptyMap(), state.sort, auth(login), event.dimensions, event
                ).let { (running, effect) -> state.copy(sellerAdvertisements = State.Value(running)) to effect }
                else -> state to noIo
            }
        }
        is AppEvent.MoreSellerAdvertsLoaded -> result(event.init, event.result) {
            // Same merge as MoreAdvertsLoaded, applied to the seller's list. A slice that was
            // cleared to null meanwhile stays null.
            copy(sellerAdvertisements = sellerAdvertisements?.mapValue { adverts -> adverts.more(it) })
        }
        is AppEvent.RefreshSellerAdverts -> when (val adverts = state.sellerAdvertisements) {
            is State.Value -> session { login ->
                refreshSellerAdvertisements(adverts.value, http, event.sellerHash, state.sort, auth(login), event.dimensions, event)
                    .let { (running, effect) -> state.copy(sellerAdvertisements = State.Value(running)) to effect }
            }
            else -> next(state, AppEvent.LoadSellerAdverts(event.sellerHash, event.dimensions))
        }
        is AppEvent.RefreshSellerAdvertsLoaded -> result(event.init, event.result) {
            // Same as RefreshAdvertsLoaded for the seller list: success replaces the pages and
            // stamps now(), and an error is kept in refresh.
            copy(sellerAdvertisements = sellerAdvertisements?.mapValue { adverts -> adverts.refreshed(it, now) })
        }
        is AppEvent.LoadSellerAdvertsForAd -> session { login ->
            loadSellerAdvertisementsForAd(
                event.id, state.sellerAdvertisementsForAd[event.id], http, event.sellerHash, state.sort, auth(login), event.dimensions
            ).let { (loading, effect) -> state.copy(sellerAdvertisementsForAd = state.sellerAdvertisementsForAd + (event.id to loading)) to effect }
        }
        is AppEvent.SellerAdvertsForAdLoaded -> result(
            AppEvent.LoadSellerAdvertsForAd(event.id, event.init.sellerHash, event.init.dimensions), event.result
        ) { copy(sellerAdvertisementsForAd = sellerAdvertisementsForAd.with(event.id, it?.map(::wrapper))) }

        // Developers' projects

        is AppEvent.LoadDevelopersProjectAdds -> session { login ->
            loadDevelopersProjectAdds(event.projectId, state.developersProjectAdds[event.projectId], http, auth(login), event.dimensions)
                .let { (loading, effect) -> state.copy(developersProjectAdds = state.developersProjectAdds + (event.projectId to loading)) to effect }
        }
        is AppEvent.LoadedDevelopersProjectAdds -> result(event.init, event.result) {
            // with removes the project's entry when the stored state is null. A first-page result
            // that triggered a token refresh therefore leaves no entry, and the replayed load
            // starts from an empty slot.
            copy(developersProjectAdds = developersProjectAdds.with(event.projectId, it?.map(::wrapper)))
        }
        is AppEvent.LoadMoreDevelopersProjectAdds -> session { login ->
            when (val adverts = state.developersProjectAdds[event.projectId]) {
                is State.Value -> loadMoreDevelopersProjectAdds(adverts.value, event.projectId, http, auth(login), event.dimensions, event)
                    .let { (running, effect) ->
                        state.copy(developersProjectAdds = state.developersProjectAdds + (event.projectId to State.Value(running))) to effect
                    }
                else -> state to noIo
            }
        }
        is AppEvent.MoreDevelopersProjectAddsLoaded -> result(event.init, event.result) {
            // Uses the project id from the request. If the entry is absent, mapValue on null gives
            // null and with only removes a key that is not there, so nothing changes.
            copy(developersProjectAdds = developersProjectAdds.with(
                event.init.projectId, developersProjectAdds[event.init.projectId]?.mapValue { adverts -> adverts.more(it) }
            ))
        }

        // Map

        is AppEvent.LoadAdvertsFromMap -> session { login ->
            loadAdvertisementsFromMap(state.advertisementsFromMap[event.key], http, auth(login), event.key)
                .let { (loading, effect) -> state.copy(advertisementsFromMap = state.advertisementsFromMap + (event.key to loading)) to effect }
        }
        is AppEvent.AdvertsFromMapLoaded -> result(event.init, event.result) {
            // Entries are keyed by the map key of the request. A null outcome from a token refresh
            // drops that key, and the replay loads it from scratch.
            copy(advertisementsFromMap = advertisementsFromMap.with(event.key, it))
        }
        is AppEvent.LoadAdvertsFromMapForSlider -> session { login ->
            loadAdvertisementsFromMapForSlider(
                state.advertisementsFromMapForSlider[event.mapID], http, auth(login), event.key, event.mapID, event.imageDimensions
            ).let { (loading, effect) ->
                state.copy(advertisementsFromMapForSlider = state.advertisementsFromMapForSlider + (event.mapID to loading)) to effect
            }
        }
        is AppEvent.AdvertsFromMapLoadedForSlider -> result(event.init, event.result) {
            // Stored under mapID rather than key, so two sliders over the same map area keep
            // separate lists.
            copy(advertisementsFromMapForSlider = advertisementsFromMapForSlider.with(event.mapID, it))
        }
        is AppEvent.LoadAdvertsFromMapForSliderLoadMore -> session { login ->
            when (val adverts = state.advertisementsFromMapForSlider[event.mapID]) {
                is State.Value -> loadMoreAdvertisementsFromMapForSlider(
                    adverts.value, http, auth(login), event.key, event.mapID, event.imageDimensions
                ).let { (running, effect) ->
                    state.copy(advertisementsFromMapForSlider = state.advertisementsFromMapForSlider + (event.mapID to State.Value(running))) to effect
                }
                else -> state to noIo
            }
        }
        is AppEvent.AdvertsFromMapLoadedForSliderLoadMore -> result(event.init, event.result) {
            // Adds the new slider page to the one held under mapID. The next page number and
            // canLoadMore come from the new page, as AdvertsForSlider.more shows.
            copy(advertisementsFromMapForSlider = advertisementsFromMapForSlider.with(
                event.mapID, advertisementsFromMapForSlider[event.mapID]?.mapValue { adverts -> adverts.more(it) }
            ))
        }

        // Favourites

        is AppEvent.LoadObservers -> credentials { login ->
            loadObservers(state.observers, http, auth(login), event)
                .let { (loading, effect) -> state.copy(observers = loading) to effect }
        }
        is AppEvent.ObserversLoaded -> result(event.init, event.result) { copy(observers = it?.map { favourites -> favourites.paged() }) }
        is AppEvent.LoadMoreObservers -> credentials { login ->
            when (val observers = state.observers) {
                is State.Value -> loadMoreObservers(observers.value, http, auth(login), event)
                    .let { (running, effect) -> state.copy(observers = State.Value(running)) to effect }
                else -> state to noIo
            }
        }
        is AppEvent.MoreObserversLoaded -> result(event.init, event.result) {
            // Appends the next page of favourites. Favorites.more advances the page counter and
            // sets canLoadMore from the size of the new page.
            copy(observers = observers?.mapValue { favourites -> favourites.more(it) })
        }
        is AppEvent.RefreshObservers -> when (val observers = state.observers) {
            is State.Value -> credentials { login ->
                refreshObservers(observers.value, http, auth(login), event)
                    .let { (running, effect) -> state.copy(observers = State.Value(running)) to effect }
            }
            else -> next(state, AppEvent.LoadObservers)
        }
        is AppEvent.RefreshObserversLoaded -> result(event.init, event.result) {
            // A successful refresh replaces the favourites with the fetched list, passed through
            // paged(). The page counter and canLoadMore therefore follow the fetched page, not the
            // old one.
            copy(observers = observers?.mapValue { favourites -> favourites.refreshed(it) })
        }
        is AppEvent.AddToFav -> credentials { login ->
            addToFavourite(state.addToFavourite[event.advertId], http, event.advertId, auth(login), firebaseToken, event)
                .let { (loading, effect) -> state.copy(addToFavourite = state.addToFavourite + (event.advertId to loading)) to effect }
        }
        is AppEvent.ObservAddToFav -> result(
            event.init, event.result,
            { io<AppEvent> { AppEvent.ModifyAddToFav(listOf(event.id)) } + io(RefreshObserversProvider) }
        ) { copy(addToFavourite = addToFavourite.with(event.id, it)) }
        is AppEvent.RemoveFromFav -> credentials { login ->
            removeFromFavourite(state.removeFromFavourite[event.advertId], http, event.advertId, auth(login), firebaseToken, event)
                .let { (loading, effect) -> state.copy(removeFromFavourite = state.removeFromFavourite + (event.advertId to loading)) to effect }
        }
        is AppEvent.ObservRemoveFromFav -> result(
            event.init, event.result,
            { io<AppEvent> { AppEvent.ModifyRemoveFromFav(listOf(event.id)) } + io(RefreshObserversProvider) }
        ) { copy(removeFromFavourite = removeFromFavourite.with(event.id, it)) }
        is AppEvent.ModifyAddToFav -> state.withObserver(event.ids, true) to noIo
        is AppEvent.ModifyRemoveFromFav -> state.withObserver(event.ids, false) to noIo
        is AppEvent.CleanAddToFav -> state.copy(addToFavourite = state.addToFavourite - event.ids) to noIo
        is AppEvent.CleanRemoveFromFav -> state.copy(removeFromFavourite = state.removeFromFavourite - event.ids) to noIo
        is AppEvent.AddToFavouriteAfterLogin -> state.copy(addToFavouriteAfterLogin = event.event) to noIo
        is AppEvent.CleanAddToFavouriteAfterLogin -> state.copy(addToFavouriteAfterLogin = null) to noIo
        is AppEvent.UpdateNoteInFav -> credentials { login ->
            updateNoteInFavourite(state.updateNoteInFavourite[event.advertId], event.advertId, event.note, auth(login), http, event)
                .let { (loading, effect) -> state.copy(updateNoteInFavourite = state.updateNoteInFavourite + (event.advertId to loading)) to effect }
        }
        is AppEvent.ObservUpdateNoteInFav -> result(event.init, event.result) {
            // Besides the request slot, a successful note update patches the new note into the
            // matching advert of the held favourites, so the list shows it without reloading. An
            // error or null result leaves observers as it was.
            copy(
                updateNoteInFavourite = updateNoteInFavourite.with(event.advertId, it),
                observers = if (it is State.Value) observers?.mapValue { favourites ->
                    favourites.copy(advertisements = favourites.advertisements.map { advert ->
                        if (advert.id == event.advertId) advert.copy(note = it.value.note) else advert
                    })
                } else observers
            )
        }
        is AppEvent.CleanUpdateNoteInFav -> state.copy(updateNoteInFavourite = state.updateNoteInFavourite - event.advertIds) to noIo
        is AppEvent.AdvertPushNotif -> credentials { login ->
            advertisementPushNotifications(
                state.advertNotification[event.advertId], event.advertId, event.isOnNotifications, firebaseToken, auth(login), http, event
            ).let { (loading, effect) -> state.copy(advertNotification = state.advertNotification + (event.advertId to loading)) to effect }
        }
        is AppEvent.ObservAdvertPushNotif -> result(
            event.init, event.result, { io { AppEvent.ModifyAdvertPushNotif(event.advertId) } }
        ) { copy(advertNotification = advertNotification.with(event.advertId, it)) }
        is AppEvent.ModifyAdvertPushNotif -> state.copy(
            detail = state.detail.with(event.advertId, state.detail[event.advertId]?.mapValue {
                // Inverts the flag rather than setting it, so applying this event twice restores
                // the first value. For example, true becomes false and then true again. An advert
                // whose detail is not held is left without an entry.
                it.copy(detail = it.detail.copy(isObserverSubscribed = !it.detail.isObserverSubscribed))
            })
        ) to noIo
        is AppEvent.CleanAdvertPushNotif -> state.copy(advertNotification = state.advertNotification - event.advertId) to noIo

        // Detail

        is AppEvent.LoadDetail -> session { login ->
            loadAdvertisementDetail(event.id, state.detail[event.id], http, auth(login), event)
                .let { (loading, effect) -> state.copy(detail = state.detail + (event.id to loading)) to effect }
        }
        is AppEvent.DetailLoaded -> result(event.init, event.result) {
            // Each stored detail is built with the time the result was handled, taken from now()
            // at that moment.
            copy(detail = detail.with(event.id, it?.map { advertisement -> AdvertisementDetailFactory(now(), advertisement) }))
        }
        is AppEvent.ResetDetails -> state.copy(detail = emptyMap()) to noIo
        is AppEvent.RemoveDetailFromCache -> state.copy(detail = state.detail - event.advertId) to noIo

        // Lookup tables, locations, static pages

        is AppEvent.LoadActualVersionOfDB -> session { login ->
            loadVersion(state.versionDB, now, http, userStore, auth(login), insertToDb, event)
                .let { (loading, effect) -> state.copy(versionDB = loading.typed()) to effect }
        }
        is AppEvent.ActualVersionOfDBLoaded -> result(event.init, event.result) { copy(versionDB = it) }
        is AppEvent.ResetVersionOfDB -> state.copy(versionDB = null) to noIo
        is AppEvent.LoadLocationFromGPS -> session { login ->
            loadLocationFromGPS(state.locationFromGPS, event.gpsCoordination, event.resetAfterLoad, auth(login), http, event)
                .let { (loading, effect) -> state.copy(locationFromGPS = loading) to effect }
        }
        is AppEvent.LocationFromGPSLoaded -> result(event.init, event.result) { copy(locationFromGPS = it) }
            .let { (newState, effect) ->
                newState to if (event.resetAfterLoad && newState.locationFromGPS != null) effect + io(ResetLocationFromGpsProvider) else effect
            }
        is AppEvent.ResetLocationFromGPS -> state.copy(locationFromGPS = null) to noIo
        is AppEvent.LoadMapMovement -> session { login ->
            loadMapMovement(state.mapMovement, event.gpsCoordination, event.resetAfterLoad, auth(login), http, event)
                .let { (loading, effect) -> state.copy(mapMovement = loading) to effect }
        }
        is AppEvent.MapMovementLoaded -> result(event.init, event.result) { copy(mapMovement = it) }
            .let { (newState, effect) ->
                newState to if (event.resetAfterLoad && newState.mapMovement != null) effect + io(ResetMapMovementProvider) else effect
            }
        is AppEvent.ResetMapMovement -> state.copy(mapMovement = null) to noIo
        is AppEvent.LoadLocationFromKeyword -> session { login ->
            loadLocationFromKeyword(state.locationFromKeyword[event.keyword], event.keyword, auth(login), http, event)
                .let { (loading, effect) -> state.copy(locationFromKeyword = state.locationFromKeyword + (event.keyword to loading)) to effect }
        }
        is AppEvent.LocationFromKeywordLoaded -> result(event.init, event.result) {
            // Results are kept per keyword. A null outcome removes the keyword, so the replay
            // finds no entry for it.
            copy(locationFromKeyword = locationFromKeyword.with(event.keyword, it))
        }
        is AppEvent.LoadLocationFromIds -> session { login ->
            loadLocationFromId(state.locationFromIds[event.ids], event.ids, auth(login), http, event)
                .let { (loading, effect) -> state.copy(locationFromIds = state.locationFromIds + (event.ids to loading)) to effect }
        }
        is AppEvent.LocationFromIdsLoaded -> result(event.init, event.result) {
            // Keyed by the whole ids value, so a different set of ids gets its own entry even when
            // the sets overlap.
            copy(locationFromIds = locationFromIds.with(event.ids, it))
        }
        is AppEvent.LoadStaticPage -> session { login ->
            loadStaticPage(event.type, auth(login), state.staticPage[event.type], http, now, event)
                .let { (loading, effect) -> state.copy(staticPage = state.staticPage + (event.type to loading.typed<StaticPageState>())) to effect }
        }
        is AppEvent.GetStaticPage -> result(event.init, event.page) {
            // Pages go through StaticPageStateCreator with now, and the result is stored under the
            // page type that was requested.
            copy(staticPage = staticPage.with(event.type, it?.map { page -> StaticPageStateCreator(now, page) }))
        }

        // Filter

        is AppEvent.UpdateFilter -> next(
            state.copy(filter = event.filter, previousSearches = state.previousSearches - event.filter + listOf(event.filter)),
            AppEvent.ResetAndLoadAdverts(event.dimensions)
        )
        is AppEvent.UpdateSort -> state.copy(sort = event.sort) to noIo
        is AppEvent.RemoveFromPreviousSearches -> state.copy(previousSearches = state.previousSearches - event.filter) to noIo
        is AppEvent.LoadHistogram -> session { login ->
            loadHistogram(state.histogram, state.filter, http, auth(login))
                .let { (loading, effect) -> state.copy(histogram = loading) to effect }
        }
        is AppEvent.LoadHistogramWithFilter -> session { login ->
            loadHistogram(state.histogram, event.filter, http, auth(login))
                .let { (loading, effect) -> state.copy(histogram = loading) to effect }
        }
        is AppEvent.ObservHistogram -> state.copy(histogram = event.result.toState()) to noIo
        is AppEvent.LoadFilterCountWithFilter -> session { login ->
            loadCount(state.filterCount, event.filter, http, auth(login))
                .let { (loading, effect) -> state.copy(filterCount = loading) to effect }
        }
        is AppEvent.ObservFilterCount -> state.copy(filterCount = event.result.toState()) to noIo

        // Saved searches

        is AppEvent.LoadReporters -> reporterAuth { reporterAuth ->
            getReporters(state.reporters, reporterAuth, http)
                .let { (loading, effect) -> state.copy(reporters = loading) to effect }
        }
        is AppEvent.ReportersLoaded -> result(event.init, event.result) { copy(reporters = it) }
        is AppEvent.ResetAndLoadReporters -> next(state.copy(reporters = null), AppEvent.LoadReporters)
        is AppEvent.RefreshReporters -> when (val reporters = state.reporters) {
            is State.Value -> reporterAuth { reporterAuth ->
                refreshReporter(reporters.value, reporterAuth, http, event)
                    .let { (running, effect) -> state.copy(reporters = State.Value(running)) to effect }
            }
            else -> next(state, AppEvent.LoadReporters)
        }
        is AppEvent.RefreshReportersLoaded -> result(event.init, event.result) {
            copy(reporters = reporters?.mapValue { reporters -> reporters.refreshed(it) })
        }
        is AppEvent.LoadReportersDetail -> reporterAuth { reporterAuth ->
            getReporterAdvertisements(state.reporterDetail[event.reporterId], event.reporterId, reporterAuth, http, event)
                .let { (loading, effect) -> state.copy(reporterDetail = state.reporterDetail + (event.reporterId to loading)) to effect }
        }
        is AppEvent.ObservReporterDetail -> result(event.init, event.result) {
            copy(reporterDetail = reporterDetail.with(event.reporterId, it?.map { detail -> detail.paged() }))
        }
        is AppEvent.LoadMoreReportersDetail -> reporterAuth { reporterAuth ->
            when (val detail = state.reporterDetail[event.reporterId]) {
                is State.Value -> loadMoreReporterAdvertisements(detail.value, event.reporterId, reporterAuth, http, event)
                    .let { (running, effect) -> state.copy(reporterDetail = state.reporterDetail + (event.reporterId to State.Value(running))) to effect }
                else -> state to noIo
            }
        }
        is AppEvent.MoreReportersDetailLoaded -> result(event.init, event.result) {
            copy(reporterDetail = reporterDetail.with(event.reporterId, reporterDetail[event.reporterId]?.mapValue { detail -> detail.more(it) }))
        }
        is AppEvent.RefreshReportersDetail -> when (val detail = state.reporterDetail[event.reporterId]) {
            is State.Value -> reporterAuth { reporterAuth ->
                refreshReporterAdvertisements(detail.value, event.reporterId, reporterAuth, http, event)
                    .let { (running, effect) -> state.copy(reporterDetail = state.reporterDetail + (event.reporterId to State.Value(running))) to effect }
            }
            else -> next(state, AppEvent.LoadReportersDetail(event.reporterId))
        }
        is AppEvent.RefreshReportersDetailLoaded -> result(event.init, event.result) {
            copy(reporterDetail = reporterDetail.with(event.reporterId, reporterDetail[event.reporterId]?.mapValue { detail -> detail.refreshed(it) }))
        }
        is AppEvent.ResetReportersDetail -> state.copy(reporterDetail = emptyMap()) to noIo
        is AppEvent.AddReporter -> session {
            // The login from session is not used here. updateAddReporter builds the whole pair
            // from the current filter, the given fields and firebaseToken.
            state.updateAddReporter(
                state.filter, event.name, event.email, event.pushEnable, event.emailEnable, event.emailFrequency,
                state.apiData, firebaseToken, http, event
            )
        }
        is AppEvent.AddReporterWithFilter -> session {
            // Same as AddReporter, but the saved search is built from the filter carried by the
            // event instead of state.filter.
            state.updateAddReporter(
                event.filter, event.name, event.email, event.pushEnable, event.emailEnable, event.emailFrequency,
                state.apiData, firebaseToken, http, event
            )
        }
        is AppEvent.ObservAddReporter -> result(event.init, event.result, { IO(AddReporterEventsProvider().map { e -> { e } }) }) {
            // On a Value, the follow-ups from AddReporterEventsProvider run in their list order.
            // withReportersHash keeps the returned hash only while the session is anonymous.
            copy(addReporter = it).withReportersHash((it as? State.Value)?.value?.hash)
        }
        is AppEvent.CleanAddReporter -> state.copy(addReporter = null) to noIo
        is AppEvent.UpdateReporter -> reporterAuth { reporterAuth ->
            updateReporter(
                state.updateReporter, event.filter, event.name, event.email, event.pushEnable, event.emailEnable,
                event.emailFrequency.key, event.reporterId, reporterAuth, firebaseToken, http, event
            ).let { (loading, effect) -> state.copy(updateReporter = loading) to effect }
        }
        is AppEvent.ObservUpdateReporter -> result(event.init, event.result, { io(LoadReportersSupplier) }) {
            // A successful update posts LoadReportersSupplier afterwards, and the returned hash is
            // kept for an anonymous owner.
            copy(updateReporter = it).withReportersHash((it as? State.Value)?.value?.hash)
        }
        is AppEvent.CleanUpdateReporter -> state.copy(updateReporter = null) to noIo
        is AppEvent.RemoveReporter -> reporterAuth { reporterAuth ->
            removeReporter(state.removeReporter, event.reporterId, reporterAuth, firebaseToken, http, event)
                .let { (loading, effect) -> state.copy(removeReporter = loading) to effect }
        }
        is AppEvent.ObservRemoveReporter -> result(event.init, event.result, { IO(RemoveReporterEventsProvider().map { e -> { e } }) }) {
            // On success, the removed reporter's cached detail is dropped, and the events from
            // RemoveReporterEventsProvider follow in order.
            copy(
                removeReporter = it,
                reporterDetail = if (it is State.Value) reporterDetail - event.id else reporterDetail
            ).withReportersHash((it as? State.Value)?.value?.hash)
        }
        is AppEvent.CleanRemoveReporter -> state.copy(removeReporter = null) to noIo
        is AppEvent.UpdateReportersBadges -> state.copy(reportersBadges = event.count) to noIo
        is AppEvent.ResetReportersBadges -> state.copy(reportersBadges = 0) to noIo

        // Account

        is AppEvent.LoadUserInfo -> credentials { login ->
            loadUserInfo(state.userInfo, auth(login), http, event)
                .let { (loading, effect) -> state.copy(userInfo = loading) to effect }
        }
        is AppEvent.ObservUserInfo -> result(event.init, event.result) { copy(userInfo = it) }
        is AppEvent.RefreshFirebaseToken -> state.copy(firebaseToken = event.token) to noIo
        is AppEvent.RenewNotificationToken -> when (firebaseToken) {
            // With no push token held, there is nothing to send, so no request is made and the
            // state is unchanged.
            null -> state to noIo
            else -> reporterAuth { reporterAuth ->
                renewNotificationToken(state.renewNotification, firebaseToken, reporterAuth, http, event)
                    .let { (loading, effect) -> state.copy(renewNotification = loading) to effect }
            }
        }
        is AppEvent.ObservRenewNotificationToken -> result(event.init, event.result) {
            // The token is marked sent only if the held token still equals the one that was sent.
            // A newer token stored by RefreshFirebaseToken while the request ran stays unsent, so
            // it can be renewed later.
            copy(
                renewNotification = it,
                firebaseToken = if (it is State.Value && this.firebaseToken?.token == event.token.token) event.token.copy(sent = true)
                else this.firebaseToken
            )
        }

        // Session

        is AppEvent.LoadInstanceKey -> loadInstanceKey(state.instanceKey, http, state.apiData, state.instanceId, event.initialEvent)
            .let { (loading, effect) -> state.copy(instanceKey = loading) to effect }
        is AppEvent.InsKeyLoaded -> when (val result = event.result) {
            is Either.Value -> state.copy(instanceKey = State.Value(result.value), pendingLogin = null) to
                    events(listOfNotNull(event.init, state.pendingLogin).distinct())
            is Either.Error ->
                withoutSession(result.value, state.copy(instanceKey = null, sessionData = state.sessionData?.takeIf { it is State.Value }))
        }
        // One login at a time: a login asked for while the instance key loads is sent again once
        // the key is there
        is AppEvent.UnauthorizedLogin -> when {
            // A session that is held or being made is not started a second time, so a repeated
            // UnauthorizedLogin has no effect.
            state.sessionData is State.Value || state.sessionData is State.Loading -> state to noIo
            // While the instance key loads, nothing is sent. InsKeyLoaded later posts its own init
            // event and any pendingLogin.
            state.instanceKey is State.Loading -> state to noIo
            else -> state.handleInstanceKey(event) { key ->
                unauthorizedLogin(state.sessionData, http, state.apiData, key, state.instanceId)
                    .let { (loading, effect) -> state.copy(sessionData = loading) to effect }
            }
        }
        is AppEvent.LoggedInUnauthorized -> when (val result = event.result) {
            is Either.Value -> state.copy(sessionData = State.Value(result.value), loginEventsQueue = emptySet(), pendingLogin = null) to
                    events(state.loginEventsQueue + listOfNotNull(state.pendingLogin))
            is Either.Error ->
                if (event.result.isExpiredInstanceKey) state.copy(instanceKey = null, sessionData = null) to io { AppEvent.UnauthorizedLogin }
                else withoutSession(result.value, state.copy(sessionData = null))
        }
        is AppEvent.Login -> when {
            // While a session or the key loads, only the latest Login is kept in pendingLogin, and
            // an earlier one is replaced. The request itself also sets pendingLogin, so an
            // expired-key failure can resend it.
            state.sessionData is State.Loading || state.instanceKey is State.Loading -> state.copy(pendingLogin = event) to noIo
            else -> state.handleInstanceKey(event) { key ->
                login(state.sessionData, http, state.apiData, key, state.instanceId, event.email, event.password)
                    .let { (loading, effect) -> state.copy(sessionData = loading, pendingLogin = event) to effect }
            }
        }
        // A Facebook sign-in that ends while another login runs is sent again after it
        is AppEvent.FacebookLogin -> when {
            // loginEventsQueue is a set, so an equal Facebook event queued twice is held once. The
            // queue runs in LoggedIn or LoggedInUnauthorized, or fails in withoutSession.
            state.sessionData is State.Loading -> state.copy(loginEventsQueue = state.loginEventsQueue + event) to noIo
            else -> facebookLogin(state.sessionData, http, state.apiData, state.instanceId, event.user)
                .let { (loading, effect) -> state.copy(sessionData = loading) to effect }
        }
        is AppEvent.LoggedIn -> when (val result = event.result) {
            // The queued events run with the new session, and its push token is sent for it
            is Either.Value -> state.copy(
                sessionData = State.Value(result.value),
                loginEventsQueue = emptySet(),
                pendingLogin = null,
                addToFavouriteAfterLogin = null,
                logout = null
            ) to events(
                state.loginEventsQueue +
                        listOfNotNull(state.addToFavouriteAfterLogin.takeIf { result.value !is LoginType.Unauthorized }) +
                        RenewNotificationTokenProvider()
            )
            is Either.Error -> when {
                // The key and session are dropped, and the login that was tried is posted again.
                // This time it goes through handleInstanceKey with no key held.
                event.result.isExpiredInstanceKey -> state.copy(instanceKey = null, sessionData = null, pendingLogin = null) to
                        events(listOfNotNull(state.pendingLogin))
                // The refusal is shown from the session, and an anonymous session takes over
                else -> state.copy(sessionData = State.Error(result.value), pendingLogin = null) to io { AppEvent.UnauthorizedLogin }
            }
        }
        is AppEvent.RefreshToken -> state.refreshSession(event.init, http, refreshTokenFailedEvents)
        is AppEvent.TokenRefreshed -> {
            // The session as it is now, which may differ from the one the refresh started from.
            val login = state.sessionData?.getValueOrNull()
            // Bound to a local val so the later branches can check its Value and Error cases.
            val result = event.result
            when {
                // The session was replaced while the refresh ran
                login == null || login.refresh !is Update.Running -> state to io { event.init }
                // The refreshed login replaces the session, and the request that was refused is
                // replayed with it.
                result is Either.Value -> state.copy(sessionData = State.Value(result.value)) to io { event.init }
                // An expired password code ends the session. forceLogout runs first, then the
                // user's data is cleared, and the replayed request meets a state with no session.
                result is Either.Error && result.value.isExpiredPwdCode -> {
                    forceLogout()
                    // loggedOut clears sessionData, so the replay's gate no longer finds the old
                    // login.
                    state.loggedOut() to io { event.init }
                }
                // Any other failure is recorded in the login's refresh flag. stored reads that
                // flag, so the next expired-token refusal stores an error instead of refreshing
                // again, which keeps a failing refresh from repeating endlessly. A failure caused
                // by the instance key also clears the key.
                result is Either.Error -> state.copy(
                    sessionData = State.Value(login.withRefresh(Update.Error(result.value))),
                    instanceKey = if (result.isExpiredInstanceKey) null else state.instanceKey
                ) to io { event.init }
                else -> state to noIo
            }
        }
        is AppEvent.Logout -> credentials { login ->
            logout(state.logout, firebaseToken, auth(login), http, event, state.reportersHash)
                .let { (loading, effect) -> state.copy(logout = loading) to effect }
        }
        is AppEvent.ObservLogout -> result(event.init, event.result, { io { AppEvent.UnauthorizedLogin } }) {
            // Only a successful logout clears the user's data and posts UnauthorizedLogin. A
            // failed logout keeps the session and only records the error.
            if (it is State.Value) loggedOut().copy(logout = it) else copy(logout = it)
        }
        is AppEvent.LogoutUnauthorized -> when (val login = state.sessionData?.getValueOrNull()) {
            is LoginType.Unauthorized -> unauthorizedLogout(state.logout, state.apiData, state.instanceId, login, http, event)
                .let { (loading, effect) -> state.copy(logout = loading) to effect }
            else -> state to noIo
        }
        is AppEvent.ObservLogoutUnauthorized -> result(event.init, event.result, { io { event.init.init } }) {
            // After an anonymous logout succeeds, the event that LogoutUnauthorized wrapped is
            // posted next.
            if (it is State.Value) loggedOut().copy(logout = it) else copy(logout = it)
        }
        is AppEvent.CleanLogout -> state.copy(logout = null) to noIo
        is AppEvent.CanceledAccountErrorHandled -> when (state.sessionData?.getValueOrNull()) {
            is LoginType.Azet, is LoginType.Facebook -> {
                // Only an Azet or Facebook session is ended here; an anonymous session or a
                // missing one is left as it is.
                forceLogout()
                // After clearing, an anonymous login is started, so requests have a session again.
                state.loggedOut() to io { AppEvent.UnauthorizedLogin }
            }
            else -> state to noIo
        }

        // Walkthrough, feedback, update

        is AppEvent.UpdateWlkState -> state.copy(wlkState = event.state) to noIo
        is AppEvent.DecrementWlkState -> state.copy(wlkState = state.wlkState.decrement()) to noIo
        is AppEvent.FeedbackReminder -> state.copy(feedbackReminder = event.feedback) to noIo
        is AppEvent.UpdateStateFetched -> state.copy(updateCenterResult = event.updateState) to noIo

        // App handles these itself
        is AppEvent.RedirectError,
        is AppEvent.CanceledAccountError,
        is AppEvent.SendFeedback,
        is AppEvent.OpenStore -> state to noIo
    }
}

/**
 * Turns each element into a thunk that returns it, keeping the iteration order. An empty iterable
 * gives an IO with no events.
 */
private fun <A> events(events: Iterable<A>): IO<A> = IO(events.map { e -> { e } })

/**
 * Converts a finished result into the State that the slices hold. Loading cannot come from an
 * Either.
 */
private fun <T> Either<PropError, T>.toState(): State<PropError, T> = when (this) {
    is Either.Error -> State.Error(value)
    is Either.Value -> State.Value(value)
}

/**
 * Only a Value is transformed. Error and Loading carry no A value, so the same instance is
 * returned under the new type.
 */
private fun <E, A, B> State<E, A>.map(f: (A) -> B): State<E, B> = when (this) {
    is State.Value -> State.Value(f(value))
    is State.Error -> this
    is State.Loading -> this
}

/**
 * map restricted to the same value type, used when a held slice is updated in place.
 */
private fun <E, V> State<E, V>.mapValue(f: (V) -> V): State<E, V> = map(f)

/**
 * Changes only the static type parameters. No value is converted or checked at this point.
 */
@Suppress("UNCHECKED_CAST")
private fun <V> State<*, *>.typed(): State<PropError, V> = this as State<PropError, V>

// A null state takes the key out
private fun <K, V : Any> Map<K, V>.with(key: K, value: V?): Map<K, V> = if (value == null) this - key else this + (key to value)

/**
 * Reads the refresh Update of whichever LoginType is held. The when is exhaustive, so a new
 * LoginType subclass needs its own branch here.
 */
private val LoginType.refresh: Update<PropError>
    get() = when (this) {
        is LoginType.Azet -> refreshToken
        is LoginType.Facebook -> refreshToken
        is LoginType.Unauthorized -> refreshToken
    }

/**
 * Rebuilds the login with a new refresh flag and keeps its other fields. It covers the same three
 * subclasses as refresh.
 */
private fun LoginType.withRefresh(update: Update<PropError>): LoginType = when (this) {
    is LoginType.Azet -> copy(refreshToken = update)
    is LoginType.Facebook -> copy(refreshToken = update)
    is LoginType.Unauthorized -> copy(refreshToken = update)
}

/**
 * A result refused for an expired token stores null and starts a token refresh that sends replay
 * again. When the last refresh failed, the refusal is stored as an error instead, and the next
 * refused request may refresh again.
 */
private fun <T> AppState.stored(
    replay: AppEvent,
    result: Either<PropError, T>,
    http: (Http) -> Either<HttpError, Response>,
    addFailed: (AppEvent) -> Unit,
    store: AppState.(State<PropError, T>?) -> AppState
): Pair<AppState, IO<AppEvent>> {
    // The held login, or null when the session is absent or not a Value.
    val login = sessionData?.getValueOrNull()
    // The cases are checked in order: a plain result is stored first, a refusal after a failed
    // refresh comes next, and otherwise a refresh starts.
    return when {
        // Any result not refused for an expired token, Value or Error alike, is stored as it is
        // with no effect.
        !result.isExpiredToken && !result.isExpiredFBToken -> store(result.toState()) to noIo
        // After a failed refresh, this refusal is stored as an error and the flag goes back to
        // NotRunning. Only one refusal is settled this way; the next one starts a refresh again.
        login != null && login.refresh is Update.Error ->
            store(result.toState()).copy(sessionData = State.Value(login.withRefresh(Update.NotRunning))) to noIo
        else -> store(null).refreshSession(replay, http, addFailed)
    }
}

/**
 * Starts a token refresh suited to the held login type and keeps replay, so the refused request is
 * sent again once the refresh ends.
 */
private fun AppState.refreshSession(
    replay: AppEvent,
    http: (Http) -> Either<HttpError, Response>,
    addFailed: (AppEvent) -> Unit
): Pair<AppState, IO<AppEvent>> = when (val login = sessionData?.getValueOrNull()) {
    // With no login to refresh, the request is simply replayed, and its own gate deals with the
    // missing session.
    null -> this to io { replay }
    is LoginType.Facebook -> refreshFbToken(login, http, apiData, instanceId, replay, addFailed)
        .let { (refreshing, effect) -> copy(sessionData = State.Value(refreshing)) to effect }
    is LoginType.Azet -> handleInstanceKey(AppEvent.RefreshToken(replay)) { key ->
        refreshToken(login, http, apiData, key, instanceId, replay, addFailed)
            .let { (refreshing, effect) -> copy(sessionData = State.Value(refreshing)) to effect }
    }
    is LoginType.Unauthorized -> handleInstanceKey(AppEvent.RefreshToken(replay)) { key ->
        refreshUnloggedToken(login, http, apiData, key, instanceId, replay, addFailed)
            .let { (refreshing, effect) -> copy(sessionData = State.Value(refreshing)) to effect }
    }
}

// What belongs to the user who logged out goes with the session
private fun AppState.loggedOut() = copy(
    sessionData = null,
    observers = null,
    reporters = null,
    reporterDetail = emptyMap(),
    userInfo = null,
    addToFavourite = emptyMap(),
    removeFromFavourite = emptyMap(),
    updateNoteInFavourite = emptyMap(),
    advertNotification = emptyMap(),
    addToFavouriteAfterLogin = null
)

// An anonymous owner keeps the saved-search hash the server gives
private fun AppState.withReportersHash(hash: String?) =
    if (hash != null && sessionData?.getValueOrNull() is LoginType.Unauthorized) copy(reportersHash = ReportersHash(hash)) else this

// Marks the adverts with these ids as favourites, or not, wherever they are held
private fun AppState.withObserver(ids: List<AdvertisementId>, hasObserver: Boolean): AppState {
    // Only adverts whose id is in ids change, and the other adverts are kept as they were.
    fun Advert.marked() = if (id in ids) copy(hasObserver = hasObserver) else this
    // Applies the mark to each advert of a list, keeping the list order.
    fun List<Advert>.marked() = map { it.marked() }
    // Marks the adverts inside a held wrapper. Loading and Error slices pass through unchanged.
    fun State<PropError, AdvertisementsWrapper>.marked() = mapValue {
        it.copy(advertisements = it.advertisements.copy(advertisements = it.advertisements.advertisements.marked()))
    }
    // Every slice that can show an advert is marked, including map sliders, saved-search results
    // and details, so a favourite toggle is seen everywhere without a reload.
    return copy(
        advertisements = advertisements?.marked(),
        lastAdvertisements = lastAdvertisements?.marked(),
        sellerAdvertisements = sellerAdvertisements?.marked(),
        sellerAdvertisementsForAd = sellerAdvertisementsForAd.mapValues { it.value.marked() },
        developersProjectAdds = developersProjectAdds.mapValues { it.value.marked() },
        advertisementsFromMapForSlider = advertisementsFromMapForSlider.mapValues { (_, slider) ->
            slider.mapValue { it.copy(advertisements = it.advertisements.marked()) }
        },
        reporterDetail = reporterDetail.mapValues { (_, detail) ->
            detail.mapValue { it.copy(data = it.data.copy(advertisements = it.data.advertisements.marked())) }
        },
        detail = detail.mapValues { (_, detail) ->
            detail.mapValue {
                // A detail changes its own flag only when its id is in ids, but its similar
                // adverts are always marked.
                it.copy(detail = it.detail.copy(
                    hasObserver = if (it.detail.id in ids) hasObserver else it.detail.hasObserver,
                    similarAdvertList = it.detail.similarAdvertList.marked()
                ))
            }
        }
    )
}

// A further page is added to the ones held
private fun AdvertisementsWrapper.more(page: State<PropError, Advertisements>?) = when (page) {
    is State.Value -> copy(
        loadingMore = Update.NotRunning,
        advertisements = page.value.copy(advertisements = advertisements.advertisements + page.value.advertisements)
    )
    is State.Error -> copy(loadingMore = Update.Error(page.value))
    else -> copy(loadingMore = Update.NotRunning)
}

/**
 * Success rebuilds the wrapper with the new page only and a new timestamp. Errors keep the held
 * pages and record the error in refresh.
 */
private fun AdvertisementsWrapper.refreshed(page: State<PropError, Advertisements>?, now: () -> Timestamp) = when (page) {
    is State.Value -> AdvertisementsWrapper(now(), Update.NotRunning, Update.NotRunning, page.value)
    is State.Error -> copy(refresh = Update.Error(page.value))
    else -> copy(refresh = Update.NotRunning)
}

/**
 * Unlike the advert wrapper, the slider takes the page number and canLoadMore from the new page
 * while appending its adverts.
 */
private fun AdvertsForSlider.more(page: State<PropError, AdvertsForSlider>?) = when (page) {
    is State.Value -> copy(
        advertisements = advertisements + page.value.advertisements,
        page = page.value.page,
        canLoadMore = page.value.canLoadMore,
        loadingMore = Update.NotRunning
    )
    is State.Error -> copy(loadingMore = Update.Error(page.value))
    else -> copy(loadingMore = Update.NotRunning)
}

// The favourites keep the page to ask for next; a full page may have more after it
private fun Favorites.paged() = copy(page = page + 1, canLoadMore = advertisements.size == ADVERTS_LIMIT)

/**
 * The new page goes through paged(), so the page counter becomes its page plus one. canLoadMore is
 * true only when it held exactly ADVERTS_LIMIT adverts, and false for a shorter or empty page.
 */
private fun Favorites.more(page: State<PropError, Favorites>?) = when (page) {
    is State.Value -> page.value.paged().let {
        // Adverts are appended in order; the counter and canLoadMore come from the new page.
        copy(advertisements = advertisements + it.advertisements, page = it.page, canLoadMore = it.canLoadMore, loadingMore = Update.NotRunning)
    }
    is State.Error -> copy(loadingMore = Update.Error(page.value))
    else -> copy(loadingMore = Update.NotRunning)
}

/**
 * A successful refresh replaces everything, including the adverts of further pages loaded before.
 */
private fun Favorites.refreshed(page: State<PropError, Favorites>?) = when (page) {
    is State.Value -> page.value.paged()
    is State.Error -> copy(refresh = Update.Error(page.value))
    else -> copy(refresh = Update.NotRunning)
}

/**
 * A successful refresh takes the fetched reporters as they are. Errors are kept in refresh.
 */
private fun Reporters.refreshed(reporters: State<PropError, Reporters>?) = when (reporters) {
    is State.Value -> reporters.value
    is State.Error -> copy(refresh = Update.Error(reporters.value))
    else -> copy(refresh = Update.NotRunning)
}

/**
 * Keeps no page counter; only canLoadMore is set, true when the page held exactly ADVERTS_LIMIT
 * adverts.
 */
private fun ReporterDetail.paged() = copy(canLoadMore = data.advertisements.size == ADVERTS_LIMIT)

/**
 * Appends the next page of a saved search's adverts and takes canLoadMore from that page's size.
 */
private fun ReporterDetail.more(page: State<PropError, ReporterDetail>?) = when (page) {
    is State.Value -> page.value.paged().let {
        // The other fields of data come from the new page, and the adverts are the held ones
        // followed by the new ones.
        copy(
            data = it.data.copy(advertisements = data.advertisements + it.data.advertisements),
            canLoadMore = it.canLoadMore,
            loadingMore = Update.NotRunning
        )
    }
    is State.Error -> copy(loadingMore = Update.Error(page.value))
    else -> copy(loadingMore = Update.NotRunning)
}

/**
 * A successful refresh replaces the detail with the fetched one, so further pages loaded before
 * are dropped.
 */
private fun ReporterDetail.refreshed(page: State<PropError, ReporterDetail>?) = when (page) {
    is State.Value -> page.value.paged()
    is State.Error -> copy(refresh = Update.Error(page.value))
    else -> copy(refresh = Update.NotRunning)
}
