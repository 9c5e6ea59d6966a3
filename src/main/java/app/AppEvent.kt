/*
 * Defines the closed set of events, as one sealed class of immutable data classes and singleton
 * objects, covering adverts, map lookups, login, favourites, reporters, notifications and app
 * updates. Request events such as LoadX, LoadMoreX and RefreshX carry their inputs. Most matching
 * Loaded or Observ events carry the event that started them in an init field, plus a result typed
 * as Either of PropError and the model being loaded. Clean and Reset events carry no result and
 * only name what to clear. Because the class is sealed, a when expression over AppEvent with no
 * else branch stops compiling if any variant lacks a branch.
 */
package app

import api.PropError
import filter.HistogramInfo
import functional.Either
import kotlin.Pair
import login.InstanceKey
import login.LoginType
import model.FbUser
import model.FilterItem
import model.FirebaseToken
import model.Frequency
import model.GPSLocation
import model.ImageDimensions
import model.Sort
import model.UpdateState
import model.WlkState
import model.advertisements.AddReporters
import model.advertisements.AddToFavourites
import model.advertisements.AdvertFromMapKey
import model.advertisements.Advertisement
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementNotifications
import model.advertisements.Advertisements
import model.advertisements.AdvertsForSlider
import model.advertisements.AdvertsFromMap
import model.advertisements.DevelopersProjectId
import model.advertisements.Favorites
import model.advertisements.MapID
import model.advertisements.NotesForFavourites
import model.advertisements.RemoveFromFavourites
import model.advertisements.RemoveReporters
import model.advertisements.ReporterDetail
import model.advertisements.ReporterId
import model.advertisements.Reporters
import model.advertisements.UpdateReporters
import model.advertisements.UsersInfo
import notification.RenewNotification
import properties.StaticPage
import properties.StaticPageTypes
import unnamed.LocationFromGPS
import unnamed.LocationFromKeyword
import unnamed.VersionDB

// Event types for loading adverts, last adverts and seller adverts, with their results.

sealed class AppEvent {

    /**
     * First-page advert request whose only input is the image size; AdvertsLoaded types its init
     * as this class, so a handler can read the requested dimensions without a cast.
     */
    data class LoadAdverts(val dimensions: ImageDimensions) : AppEvent()

    /**
     * Requests adverts by an array of ids; a data class compares an Array property by reference,
     * so two instances with equal id contents are not equal and hash differently.
     */
    data class LoadLastAdverts(
        val ids: Array<Long>,
        val dimensions: ImageDimensions
    ) : AppEvent()

    /**
     * The result holds either a PropError or an Advertisements page, paired with the exact request
     * type that asked for it.
     */
    data class AdvertsLoaded(
        val init: LoadAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class LastAdvertsLoaded(
        val init: LoadLastAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /**
     * Has the same single input as LoadAdverts but is a separate type, so a when branch can tell a
     * reset-and-load apart from a plain first load.
     */
    data class ResetAndLoadAdverts(val dimensions: ImageDimensions) : AppEvent()

    /**
     * Seller adverts requested in the context of one advert; id names that advert and reappears on
     * SellerAdvertsForAdLoaded.
     */
    data class LoadSellerAdvertsForAd(
        val id: AdvertisementId,
        val sellerHash: String,
        val dimensions: ImageDimensions
    ) : AppEvent()

    /**
     * id is kept as its own field beside init, so a result can be stored under the advert it was
     * loaded for.
     */
    data class SellerAdvertsForAdLoaded(
        val init: LoadSellerAdverts,
        val id: AdvertisementId,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /**
     * First page of one seller's adverts, keyed by sellerHash; LoadMoreSellerAdverts and
     * RefreshSellerAdverts take the same two inputs but are separate types.
     */
    data class LoadSellerAdverts(
        val sellerHash: String,
        val dimensions: ImageDimensions
    ) : AppEvent()

    /**
     * Result for a first seller page; the more and refresh variants below each have their own
     * result type, so a handler can tell the three outcomes apart by type alone.
     */
    data class SellerAdvertsLoaded(
        val init: LoadSellerAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    data class LoadMoreSellerAdverts(
        val sellerHash: String,
        val dimensions: ImageDimensions
    ) : AppEvent()

    data class MoreSellerAdvertsLoaded(
        val init: AppEvent.LoadMoreSellerAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /**
     * The trailing comma after dimensions is allowed by Kotlin and adds no parameter.
     */
    data class RefreshSellerAdverts(
        val sellerHash: String,
        val dimensions: ImageDimensions,
    ) : AppEvent()

    data class RefreshSellerAdvertsLoaded(
        val init: AppEvent.RefreshSellerAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /*
 * ===================================================================================================================
 * Advert Search
 * ===================================================================================================================
 */

    data class LoadMoreAdverts(
        val dimensions: ImageDimensions,
    ) : AppEvent()

    /**
     * Next search page; init keeps the LoadMoreAdverts instance, so the requested dimensions stay
     * available when the result arrives.
     */
    data class MoreAdvertsLoaded(
        val init: AppEvent.LoadMoreAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /**
     * Refresh of the search list, kept separate from LoadAdverts and LoadMoreAdverts so each gets
     * its own result type.
     */
    data class RefreshAdverts(
        val dimensions: ImageDimensions,
    ) : AppEvent()

    data class RefreshAdvertsLoaded(
        val init: AppEvent.RefreshAdverts,
        val result: Either<PropError, Advertisements>
    ) : AppEvent()

    /*
     * ===================================================================================================================
     * Adverts from Map
     * ===================================================================================================================
     */

    data class LoadAdvertsFromMap(
        val key: AdvertFromMapKey,
    ) : AppEvent()

    /**
     * key is stored here and also inside init, so either can be used to find the map entry these
     * adverts belong to.
     */
    data class AdvertsFromMapLoaded(
        val init: AppEvent.LoadAdvertsFromMap,
        val key: AdvertFromMapKey,
        val result: Either<PropError, AdvertsFromMap>
    ) : AppEvent()

    /**
     * Slider loading adds a MapID and image size to the key; the loaded and load-more variants
     * repeat key and mapID, so results can be routed without unwrapping init.
     */
    data class LoadAdvertsFromMapForSlider(
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val imageDimensions: ImageDimensions
    ) : AppEvent()

    /** Advertisements from a map were loaded for a map slider. */
    data class AdvertsFromMapLoadedForSlider(
        val init: LoadAdvertsFromMapForSlider,
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val result: Either<PropError, AdvertsForSlider>,
    ) : AppEvent()

    /** More advertisements for a map slider need to be loaded from a certain map. */
    data class LoadAdvertsFromMapForSliderLoadMore(
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val imageDimensions: ImageDimensions,
    ) : AppEvent()

    /** More advertisements from a map were loaded for a map slider. */
    data class AdvertsFromMapLoadedForSliderLoadMore(
        val init: LoadAdvertsFromMapForSliderLoadMore,
        val key: AdvertFromMapKey,
        val mapID: MapID,
        val result: Either<PropError, AdvertsForSlider>,
    ) : AppEvent()

    /** Advertisements of a developers' project need to be loaded. */
    data class LoadDevelopersProjectAdds(
        val projectId: DevelopersProjectId,
        val dimensions: ImageDimensions,
    ) : AppEvent()

    /** Advertisements of a developers' project were loaded. */
    data class LoadedDevelopersProjectAdds(
        val init: LoadDevelopersProjectAdds,
        val projectId: DevelopersProjectId,
        val result: Either<PropError, Advertisements>,
    ) : AppEvent()

    /** More advertisements of a developers' project need to be loaded. */
    data class LoadMoreDevelopersProjectAdds(
        val projectId: DevelopersProjectId,
        val dimensions: ImageDimensions,
    ) : AppEvent()

    /** More advertisements of a developers' project were loaded. */
    data class MoreDevelopersProjectAddsLoaded(
        val init: LoadMoreDevelopersProjectAdds,
        val result: Either<PropError, Advertisements>,
    ) : AppEvent()

    /**
     * Observer requests need no input, so they are singleton objects compared by identity, while
     * their results are data classes compared by value.
     */
    object LoadObservers : AppEvent()

    //UserEvent
    data class ObserversLoaded(val init: AppEvent, val result: Either<PropError, Favorites>) : AppEvent()

    object LoadMoreObservers : AppEvent()
    /**
     * init is typed as any AppEvent rather than LoadMoreObservers, so code that needs the
     * request's details must check its runtime type.
     */
    data class MoreObserversLoaded(val init: AppEvent, val result: Either<PropError, Favorites>) : AppEvent()

    object RefreshObservers : AppEvent()
    data class RefreshObserversLoaded(val init: AppEvent, val result: Either<PropError, Favorites>) : AppEvent()

    //AddEvent
    data class LoadDetail(val id: AdvertisementId) : AppEvent()
    /**
     * id is carried beside an untyped init, so a detail result can be matched to its advert
     * whatever event started the load.
     */
    data class DetailLoaded(val init: AppEvent, val id: AdvertisementId, val result: Either<PropError, Advertisement>) : AppEvent()

    object ResetDetails : AppEvent()

    //Map Event
    object LoadActualVersionOfDB : AppEvent()
    /**
     * Together with ResetDetails, this is a parameterless reset and carries no payload.
     */
    object ResetVersionOfDB : AppEvent()

    /**
     * The result holds either a PropError or a VersionDB, tied to the event that requested it.
     */
    data class ActualVersionOfDBLoaded(val init: AppEvent, val result: Either<PropError, VersionDB>) : AppEvent()
    /**
     * resetAfterLoad is true when omitted; LocationFromGPSLoaded declares it with no default, so
     * whoever builds the result must pass the request's value on explicitly.
     */
    data class LoadLocationFromGPS(val gpsCoordination: GPSLocation, val resetAfterLoad : Boolean = true) : AppEvent()
    data class LocationFromGPSLoaded(val init: AppEvent, val resetAfterLoad: Boolean, val result: Either<PropError, LocationFromGPS> ) : AppEvent()
    object ResetLocationFromGPS : AppEvent()

    /**
     * Shares the GPS lookup's inputs and default; its result, MapMovementLoaded, also uses
     * LocationFromGPS as the value type.
     */
    data class LoadMapMovement(val gpsCoordination: GPSLocation, val resetAfterLoad : Boolean = true) : AppEvent()

	/**
	 * The keyword is kept on the result beside init, so a reply can be matched to the text that
	 * was searched.
	 */
	data class LocationFromKeywordLoaded(
			val keyword: String,
			val init: AppEvent,
			val result: Either<PropError, LocationFromKeyword>
	): AppEvent()
	
	data class LoadLocationFromKeyword(val keyword: String): AppEvent()
	
	/**
	 * Looks up locations by a list of Int ids.
	 */
	data class LoadLocationFromIds(val ids: List<Int>): AppEvent()
	/**
	 * The result reuses LocationFromKeyword as its value type, and ids is kept beside init.
	 */
	data class LocationFromIdsLoaded(
			val ids: List<Int>,
			val init: AppEvent,
			val result: Either<PropError, LocationFromKeyword>
	): AppEvent()

	data class MapMovementLoaded(
			val init: AppEvent,
			val resetAfterLoad: Boolean,
			val result: Either<PropError, LocationFromGPS>
	): AppEvent()
	
	object ResetMapMovement: AppEvent()
	
	/**
	 * filter maps String keys to FilterItem; reporter, histogram, filter-count and previous-search
	 * events use the same map type.
	 */
	data class UpdateFilter(val filter: Map<String, FilterItem>, val dimensions: ImageDimensions): AppEvent()
	data class UpdateSort(val sort: Sort): AppEvent()
	
	data class LoadStaticPage(val type: StaticPageTypes): AppEvent()
	/**
	 * Unlike the other results, the value field is named page and init comes last, so positional
	 * construction must follow this order.
	 */
	data class GetStaticPage(val type: StaticPageTypes, val page: Either<PropError, StaticPage>, val init: AppEvent): AppEvent()
	
	/**
	 * Wraps another event in initialEvent; InsKeyLoaded then carries an init event with either a
	 * PropError or an InstanceKey.
	 */
	data class LoadInstanceKey(val initialEvent: AppEvent): AppEvent()
	data class InsKeyLoaded(val init: AppEvent, val result: Either<PropError, InstanceKey>): AppEvent()

    data class Login(val email: String, val password: String) : AppEvent()

    object UnauthorizedLogin : AppEvent()

    data class FacebookLogin(val user: FbUser) : AppEvent()

    /**
     * Accepts any LoginType on success, while LoggedInUnauthorized below only accepts
     * LoginType.Unauthorized.
     */
    data class LoggedIn(val result: Either<PropError, LoginType>) : AppEvent()

    data class LoggedInUnauthorized(val result: Either<PropError, LoginType.Unauthorized>) : AppEvent()

    /**
     * Holds the event that was in progress; TokenRefreshed carries that same kind of init with the
     * new login result.
     */
    data class RefreshToken(val init: AppEvent) : AppEvent()

    data class TokenRefreshed(val init: AppEvent, val result: Either<PropError, LoginType>) : AppEvent()

    object Logout : AppEvent()

    // Fully qualified so it is not confused with the nested Logout event.
    data class ObservLogout(val init: AppEvent, val result: Either<PropError, logout.Logout>) : AppEvent()

    /**
     * Holds the preceding event in init.
     */
    data class LogoutUnauthorized(val init: AppEvent) : AppEvent()

    /**
     * init is narrowed to LogoutUnauthorized, which itself holds an earlier event, so the chain
     * can be followed back through both.
     */
    data class ObservLogoutUnauthorized(val init: LogoutUnauthorized, val result: Either<PropError, logout.Logout>) : AppEvent()

    object CleanLogout: AppEvent()

    /**
     * Replaces the WlkState with the given one, while DecrementWlkState takes no argument.
     */
    data class UpdateWlkState(val state: WlkState): AppEvent()

    object DecrementWlkState: AppEvent()

    /**
     * Takes a list of advert ids, unlike AddToFav and RemoveFromFav, which take a single id.
     */
    data class ModifyAddToFav(val ids: List<AdvertisementId>) : AppEvent()

    data class ModifyRemoveFromFav(val ids: List<AdvertisementId>) : AppEvent()

    data class AddToFav(val advertId: AdvertisementId) : AppEvent()

    data class RemoveFromFav(val advertId: AdvertisementId) : AppEvent()

    /**
     * id is repeated beside init, so the add result can be applied to the right advert whether it
     * succeeded or failed.
     */
    data class ObservAddToFav(
        val init: AppEvent,
        val id: AdvertisementId,
        val result: Either<PropError,AddToFavourites>,
    ): AppEvent()

    /**
     * Mirrors ObservAddToFav for removals, with a RemoveFromFavourites value on success.
     */
    data class ObservRemoveFromFav(
        val init: AppEvent,
        val id: AdvertisementId,
        val result: Either<PropError,RemoveFromFavourites>,
    ): AppEvent()

    /**
     * Clean events for favourites take lists of ids, so several pending entries can be cleared at
     * once.
     */
    data class CleanAddToFav(
        val ids:List<AdvertisementId>,
    ): AppEvent()

    data class CleanRemoveFromFav(
        val ids:List<AdvertisementId>,
    ): AppEvent()

    /**
     * note is a non-null String, so clearing a note has to be expressed as an empty or blank
     * value.
     */
    data class UpdateNoteInFav(
        val advertId: AdvertisementId,
        val note: String,
    ): AppEvent()

    /**
     * advertId stays beside init, so the note result can be matched to its advert.
     */
    data class ObservUpdateNoteInFav(
        val init: AppEvent,
        val advertId: AdvertisementId,
        val result: Either<PropError,NotesForFavourites>,
    ): AppEvent()

    data class CleanUpdateNoteInFav(
        val advertIds:List<AdvertisementId>,
    ): AppEvent()

    //Reporters
    object LoadReporters: AppEvent()

    /**
     * The result holds either a PropError or Reporters, with init typed as any AppEvent.
     */
    data class ReportersLoaded(
        val init: AppEvent,
        val result: Either<PropError,Reporters>,
    ): AppEvent()

    object ResetAndLoadReporters: AppEvent()

    object RefreshReporters: AppEvent()

    /**
     * Refresh results use their own type, so a handler can tell them apart from a first load.
     */
    data class RefreshReportersLoaded(
        val init: AppEvent,
        val result: Either<PropError,Reporters>,
    ): AppEvent()

    /**
     * Starts a detail load for one reporter; the three detail result types below all keep
     * reporterId beside init.
     */
    data class LoadReportersDetail(
        val reporterId: ReporterId,
    ): AppEvent()

	// Reporter
	data class ObservReporterDetail(val init: AppEvent, val reporterId: ReporterId, val result: Either<PropError, ReporterDetail>) : AppEvent()
	data class MoreReportersDetailLoaded(val init: AppEvent, val reporterId: ReporterId, val result: Either<PropError, ReporterDetail>) : AppEvent()
	data class RefreshReportersDetailLoaded(val init: AppEvent, val reporterId: ReporterId, val result: Either<PropError, ReporterDetail>) : AppEvent()

	// Reporter Config
	object ResetReportersDetail : AppEvent()
	/**
	 * The trailing comma after reporterId is allowed by Kotlin and adds no parameter.
	 */
	data class LoadMoreReportersDetail(val reporterId: ReporterId, ) : AppEvent()
	data class RefreshReportersDetail(val reporterId: ReporterId) : AppEvent()
	/**
	 * email is nullable, while the push and email switches and the Frequency value are all
	 * required.
	 */
	data class AddReporter(val name: String, val email: String?, val pushEnable: Boolean, val emailEnable: Boolean, val emailFrequency: Frequency) : AppEvent()
	/**
	 * Same inputs as AddReporter plus a filter map, ordered with filter in third position.
	 */
	data class AddReporterWithFilter(
		val name: String, 
		val email: String?, 
		val filter: Map<String, FilterItem>,
		val pushEnable: Boolean, 
		val emailEnable: Boolean, 
		val emailFrequency: Frequency) : AppEvent()
	/**
	 * Both AddReporter variants may lead to this result type, and init tells them apart.
	 */
	data class ObservAddReporter(val init: AppEvent, val result: Either<PropError, AddReporters>) : AppEvent()
	object CleanAddReporter : AppEvent()

    // Event variants for reporter updates and removals, user info, histograms, filter counts,
    // previous searches and Firebase token refresh.
    data class UpdateReporter(
        val name: String,
        val email: String?,
        val reporterId: ReporterId,
        val filter: Map<String, FilterItem>,
        val pushEnable: Boolean,
        val emailEnable: Boolean,
        val emailFrequency: Frequency
    ) : AppEvent()

    /**
     * The result holds either a PropError or UpdateReporters.
     */
    data class ObservUpdateReporter(
        val init: AppEvent,
        val result: Either<PropError, UpdateReporters>
    ) : AppEvent()

    object CleanUpdateReporter : AppEvent()

    data class RemoveReporter(val reporterId: ReporterId) : AppEvent()

    /**
     * id is kept beside init, so a removal result can be matched to its reporter.
     */
    data class ObservRemoveReporter(
        val init: AppEvent,
        val id: ReporterId,
        val result: Either<PropError, RemoveReporters>
    ) : AppEvent()

    object CleanRemoveReporter : AppEvent()

    object LoadUserInfo : AppEvent()

    data class ObservUserInfo(
        val init: AppEvent,
        val result: Either<PropError, UsersInfo>
    ) : AppEvent()

    /**
     * Parameterless histogram request; LoadHistogramWithFilter supplies a filter map instead.
     */
    object LoadHistogram : AppEvent()

    data class LoadHistogramWithFilter(val filter: Map<String, FilterItem>) : AppEvent()
    /**
     * Carries no init, so nothing on the result says which histogram request produced it.
     */
    data class ObservHistogram(val result: Either<PropError, HistogramInfo>) : AppEvent()

    data class LoadFilterCountWithFilter(val filter: Map<String, FilterItem>) : AppEvent()
    /**
     * Shares HistogramInfo as its value type with ObservHistogram, but as a separate type, so
     * filter counts and histograms are handled in different branches.
     */
    data class ObservFilterCount(val result: Either<PropError, HistogramInfo>) : AppEvent()
    /**
     * Identifies the previous search by its whole filter map, compared by map equality.
     */
    data class RemoveFromPreviousSearches(val filter: Map<String, FilterItem>) : AppEvent()

    data class RefreshFirebaseToken(val token: FirebaseToken) : AppEvent()

    /**
     * isOnNotifications is repeated on ObservAdvertPushNotif, so the requested on or off state is
     * still known when the result arrives.
     */
    data class AdvertPushNotif(val advertId: AdvertisementId,
                               val isOnNotifications: Boolean): AppEvent()
    /**
     * The empty class body adds no members.
     */
    data class ObservAdvertPushNotif(val init: AppEvent,
                                     val isOnNotifications: Boolean,
                                     val advertId: AdvertisementId,
                                     val result: Either<PropError, AdvertisementNotifications>): AppEvent(){
    }
    data class CleanAdvertPushNotif(val advertId: AdvertisementId): AppEvent()
    data class ModifyAdvertPushNotif(val advertId: AdvertisementId): AppEvent()
    object RenewNotificationToken : AppEvent()
    /**
     * token is kept beside init, so the token that was renewed can be read from the result.
     */
    data class ObservRenewNotificationToken(val init: AppEvent,
                                             val token: FirebaseToken,
                                             val result: Either<PropError, RenewNotification>): AppEvent()

    /**
     * Update the reporters badge count.
     */
    data class UpdateReportersBadges(val count: Int): AppEvent()

    /**
     * Reset the reporters badges.
     */
    object ResetReportersBadges: AppEvent()

    /**
     * Wraps another AppEvent in event.
     */
    data class AddToFavouriteAfterLogin(val event: AppEvent): AppEvent()
    object CleanAddToFavouriteAfterLogin: AppEvent()

    /**
     * Remove advert detail from cache.
     */
    data class RemoveDetailFromCache(val advertId: AdvertisementId): AppEvent()
    
    /**
     * redirectUrl is nullable, so handlers must cope with an error that has no redirect target.
     */
    data class RedirectError(val redirectUrl: String?): AppEvent()
    
    /**
     * User has canceled an account.
     */
    object CanceledAccountError: AppEvent()
    
    /**
     * Canceled account error has been handled.
     */
    object CanceledAccountErrorHandled: AppEvent()

    // update

    data class UpdateStateFetched(val updateState: UpdateState): AppEvent()
    data class SendFeedback(val subject: String): AppEvent()
    object OpenStore: AppEvent()

    /**
     * Carries a Pair of Int and Long, typed explicitly as kotlin.Pair.
     */
    data class FeedbackReminder(val feedback: Pair<Int, Long>): AppEvent()
}
