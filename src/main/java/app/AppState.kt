/*
 * Holds the application's state as a single immutable value. Most entries pair PropError with the
 * type they load, through State from the functional package. Results for one item are kept in maps
 * keyed by advertisement, reporter, map or project id. Results that exist once for the whole app
 * are held in nullable single fields. The rest are plain values: the filter, search history, sort
 * order, login bookkeeping and counters.
 */
package app

import api.PropError
import dials.DialCategories
import filter.HistogramInfo
import functional.State
import login.ApiData
import login.InstanceId
import login.InstanceKey
import login.LoginType
import logout.Logout
import model.FilterItem
import model.FirebaseToken
import model.ReportersHash
import model.Sort
import model.UpdateState
import model.WlkState
import model.advertisements.AddReporters
import model.advertisements.AddToFavourites
import model.advertisements.AdvertFromMapKey
import model.advertisements.AdvertisementDetail
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementNotifications
import model.advertisements.AdvertisementsWrapper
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
import model.advertisements.ReportersNotifications
import model.advertisements.UpdateReporters
import model.advertisements.UsersInfo
import notification.RenewNotification
import properties.StaticPageState
import properties.StaticPageTypes
import unnamed.LocationFromGPS
import unnamed.LocationFromKeyword
import unnamed.VersionDB

/**
 * Only apiData and instanceId have no default, so every instance must be built with both. Nullable
 * fields start as null, and maps, lists and sets start empty. Because this is a data class, a
 * change is made with copy(), which returns a new AppState, and equality compares every field. A
 * map key that is a List<Int> also compares by content and order, so listOf(1, 2) and listOf(2, 1)
 * are two separate entries in locationFromIds. loginEventsQueue is a Set, so adding an event equal
 * to one already held leaves it unchanged. feedbackReminder starts as the pair 0 to 0L, and
 * reportersBadges starts at 0.
 */
data class AppState(
  val advertisements: State<PropError, AdvertisementsWrapper>? = null,
  val developersProjectAdds: Map<DevelopersProjectId, State<PropError, AdvertisementsWrapper>> = emptyMap(),
  val lastAdvertisements: State<PropError, AdvertisementsWrapper>? = null,
  val sellerAdvertisementsForAd: Map<AdvertisementId, State<PropError, AdvertisementsWrapper>> = emptyMap(),
  val sellerAdvertisements: State<PropError, AdvertisementsWrapper>? = null,
  val advertisementsFromMap: Map<AdvertFromMapKey, State<PropError, AdvertsFromMap>> = emptyMap(),
  val advertisementsFromMapForSlider: Map<MapID, State<PropError, AdvertsForSlider>> = emptyMap(),
  val observers: State<PropError, Favorites>? = null,
  val detail: Map<AdvertisementId, State<PropError, AdvertisementDetail>> = emptyMap(),
  val dialCategories: State<PropError, DialCategories>? = null,
  val versionDB: State<PropError, VersionDB>? = null,
  val locationFromGPS: State<PropError, LocationFromGPS>? = null,
  val mapMovement: State<PropError, LocationFromGPS>? = null,
  val locationFromKeyword: Map<String, State<PropError, LocationFromKeyword>> = emptyMap(),
  val locationFromIds: Map<List<Int>, State<PropError, LocationFromKeyword>> = emptyMap(),
  val staticPage: Map<StaticPageTypes, State<PropError, StaticPageState>> = emptyMap(),
  val filter: Map<String, FilterItem> = emptyMap(),
  val previousSearches: List<Map<String, FilterItem>> = emptyList(),
  val sort: Sort = Sort.newest,
  val instanceKey: State<PropError, InstanceKey>? = null,
  val apiData: ApiData,
  val instanceId: InstanceId,
  val sessionData: State<PropError, LoginType>? = null,
  val reportersHash: ReportersHash? = null,
  val wlkState: WlkState = WlkState.Welcome,
  val addToFavourite: Map<AdvertisementId, State<PropError, AddToFavourites>> = emptyMap(),
  val removeFromFavourite: Map<AdvertisementId, State<PropError, RemoveFromFavourites>> = emptyMap(),
  val addNoteToFavourite: Map<AdvertisementId, State<PropError, NotesForFavourites>> = emptyMap(),
  val removeNoteFromFavourite: Map<AdvertisementId, State<PropError, NotesForFavourites>> = emptyMap(),
  val updateNoteInFavourite: Map<AdvertisementId, State<PropError, NotesForFavourites>> = emptyMap(),
  val reporters: State<PropError, Reporters>? = null,
  val addReporter: State<PropError, AddReporters>? = null,
  val updateReporter: State<PropError, UpdateReporters>? = null,
  val removeReporter: State<PropError, RemoveReporters>? = null,
  val userInfo: State<PropError, UsersInfo>? = null,
  val histogram: State<PropError, HistogramInfo>? = null,
  val filterCount: State<PropError, HistogramInfo>? = null,
  val firebaseToken: FirebaseToken? = null,
  val reporterDetail: Map<ReporterId, State<PropError, ReporterDetail>> = emptyMap(),
  val advertNotification: Map<AdvertisementId, State<PropError, AdvertisementNotifications>> = emptyMap(),
  val renewNotification: State<PropError, RenewNotification>? = null,
  val reportersBadges: Int = 0,
  val logout: State<PropError, Logout>? = null,
  val reporterPushAll: State<PropError, ReportersNotifications>? = null,
  val addToFavouriteAfterLogin: AppEvent? = null,
  val pendingLogin: AppEvent.Login? = null,
  val loginEventsQueue: Set<AppEvent> = emptySet(),
  val updateCenterResult: UpdateState? = null,
  val feedbackReminder: Pair<Int, Long> = 0 to 0L,
)
