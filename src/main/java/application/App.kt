/*
 * Runs the app's state as an Rx event loop. Events given to send enter a serialized inbox,
 * eventLoop folds each one through updateAppState into a new AppState pushed to a BehaviorSubject,
 * and the public observables and lookup functions select slices of that state. onCreate starts
 * that loop and then adds subscriptions that persist chosen state fields through io. It also
 * handles redirects, cancelled accounts, app updates, feedback, the store page and the replay of
 * events recorded as failed once a token refresh arrives. io is assigned just before the loop
 * starts because initialState reads from it.
 */
package application

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.ContextCompat

import api.PropError
import api.ServiceConstants

import app.AppEvent
import app.AppState
import app.updateAppState

import application.ui.discover.actualDiscoverView
import application.ui.discover.cameraMove
import application.ui.update.UpdateActivity
import application.util.NehnutelnostiService

import com.google.firebase.crashlytics.FirebaseCrashlytics

import common.filterNotNull
import common.invoke
import common.updateValue
import common.extensions.hasConnection
import common.extensions.startAndFillFeedbackEmail

import database.insertIntoDB

import filter.HistogramInfo

import functional.Either
import functional.State
import functional.Update
import functional.eventLoop
import functional.getValueOrNull
import functional.rem
import functional.runAsync

import http.isExpiredPwdCode
import http.performHttp

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.collections.chunked

import login.ApiData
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
import model.advertisements.UpdateReporters
import model.advertisements.UsersInfo

import properties.StaticPageState
import properties.StaticPageTypes

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

import units.Timestamp

import unnamed.LocationFromGPS
import unnamed.LocationFromKeyword
import unnamed.VersionDB


class App: Application() {

    companion object AppConstants {
        /**
         * Ends in id= so that a package name can be appended; the OpenStore handler builds its own
         * market and https addresses instead.
         */
        const val PLAY_STORE_URL = "http://play.google.com/store/apps/details?id="
    }

    /**
     * Every event passes through here; toSerialized lets several threads call onNext while
     * subscribers still see one event at a time.
     */
    private val appInbox = PublishSubject.create<AppEvent>().toSerialized()
    /**
     * Created without a value, so subscribers get nothing until a state is pushed into it; after
     * that, each new subscriber first receives the latest state.
     */
    private val appState: BehaviorSubject<AppState> = BehaviorSubject.create()

    /**
     * Fired through the logoutEvent::invoke callback given to updateAppState and exposed as
     * forceLogOut; it is not part of AppState.
     */
    private val logoutEvent: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Set in onCreate before the event loop starts; reading it earlier, including through the io
     * accessors, throws UninitializedPropertyAccessException.
     */
    lateinit var io: IO

    /**
     * Each property below reads one AppState field through select, so its value follows the latest
     * state in appState.
     */
    val dbVersion: Observable<State<PropError, VersionDB>> = select(appState) { it.versionDB }

    val advertisements: Observable<State<PropError, AdvertisementsWrapper>> = select(appState) { it.advertisements }

    val lastAdvertisements: Observable<State<PropError, AdvertisementsWrapper>> = select(appState) { it.lastAdvertisements }

    val sellerAdvertisements: Observable<State<PropError, AdvertisementsWrapper>> = select(appState) { it.sellerAdvertisements }

    val sort: Observable<Sort> = select(appState) { it.sort }

    val locationFromGPS: Observable<State<PropError, LocationFromGPS>> = select(appState) { it.locationFromGPS }

    val mapMovement: Observable<State<PropError, LocationFromGPS>> = select(appState) { it.mapMovement }

    val filter: Observable<Map<String, FilterItem>> = select(appState) { it.filter }

    val wlkState: Observable<WlkState> = select(appState) { it.wlkState }

    val session: Observable<State<PropError, LoginType>> = select(appState) { it.sessionData }

    val observers: Observable<State<PropError, Favorites>> = select(appState) { it.observers }

    val reporters: Observable<State<PropError, Reporters>> = select(appState) { it.reporters }

    val addReporters: Observable<State<PropError, AddReporters>> = select(appState) { it.addReporter }

    val removeReporter: Observable<State<PropError, RemoveReporters>> = select(appState) { it.removeReporter }

    val userInfo: Observable<State<PropError, UsersInfo>> = select(appState) { it.userInfo }

    val updateReporter: Observable<State<PropError, UpdateReporters>> = select(appState) { it.updateReporter }

    val reportersHash: Observable<ReportersHash> = select(appState) { it.reportersHash }

    val histogram: Observable<State<PropError, HistogramInfo>> = select(appState) { it.histogram }

    val filterCount: Observable<State<PropError, HistogramInfo>> = select(appState) { it.filterCount }

    val firebaseToken: Observable<FirebaseToken> = select(appState) { it.firebaseToken }

    val removeFromFavAll: Observable<Map<AdvertisementId, State<PropError, RemoveFromFavourites>>> =
        select(appState) { it.removeFromFavourite }

    val addToFavAll: Observable<Map<AdvertisementId, State<PropError, AddToFavourites>>> =
        select(appState) { it.addToFavourite }

    val updateNoteInFav: Observable<Map<AdvertisementId, State<PropError, NotesForFavourites>>> =
        select(appState) { it.updateNoteInFavourite }

    val reportersBadges: Observable<Int> = select(appState) { it.reportersBadges }

    val logout: Observable<State<PropError, Logout>> = select(appState) { it.logout }

    /**
     * asObservable hides the subject, so subscribers can only listen for forced logouts and cannot
     * push them.
     */
    val forceLogOut: Observable<Unit> = logoutEvent.asObservable()

    val update: Observable<UpdateState> = select(appState) { it.updateCenterResult }

    /**
     * First is the number of map clicks and second is the feedback-open time, matching how
     * onCreate saves the pair and initialState loads it.
     */
    val feedbackDialog: Observable<Pair<Int, Long>> = select(appState) { it.feedbackReminder }

    // Two sessions count as unchanged while both are null, or both are of the same state kind
    val distinctSession: Observable<State<PropError, LoginType>> =
        session.distinctUntilChanged { old, new ->
            val states = listOf(old, new)
            // Only a change of kind passes. Loading followed by Value emits, but Value(a) followed
            // by Value(b) is dropped, so a changed login inside Value is not re-emitted. A null
            // next to a non-null state always counts as a change.
            states.all { it == null } ||
                    states.all { it is State.Value } ||
                    states.all { it is State.Loading } ||
                    states.all { it is State.Error }
        }

    /**
     * Like advertDetail, sellerAdvertisements, advertsFromMap, staticPage and locationFromKeyword,
     * this passes a missing key's null on to select; the lookups that end in filterNotNull drop
     * such nulls, so their subscribers see only entries that exist.
     */
    fun developersProject(id: DevelopersProjectId): Observable<State<PropError, AdvertisementsWrapper>> =
        select(appState) { it.developersProjectAdds[id] }

    fun advertDetail(id: AdvertisementId): Observable<State<PropError, AdvertisementDetail>> =
        select(appState) { it.detail[id] }

    fun sellerAdvertisements(id: AdvertisementId): Observable<State<PropError, AdvertisementsWrapper>> =
        select(appState) { it.sellerAdvertisementsForAd[id] }

    fun advertsFromMap(key: AdvertFromMapKey): Observable<State<PropError, AdvertsFromMap>> =
        select(appState) { it.advertisementsFromMap[key] }

    fun staticPage(type: StaticPageTypes): Observable<State<PropError, StaticPageState>> =
        select(appState) { it.staticPage[type] }

    fun addToFav(advertId: AdvertisementId): Observable<State<PropError, AddToFavourites>> =
        select(appState) { it.addToFavourite[advertId] }.filterNotNull()

    fun removeFromFav(advertId: AdvertisementId): Observable<State<PropError, RemoveFromFavourites>> =
        select(appState) { it.removeFromFavourite[advertId] }.filterNotNull()

    fun reporterDetail(reporterId: ReporterId): Observable<State<PropError, ReporterDetail>> =
        select(appState) { it.reporterDetail[reporterId] }.filterNotNull()

    fun locationFromKeyword(keyword: String): Observable<State<PropError, LocationFromKeyword>> =
        select(appState) { it.locationFromKeyword[keyword] }

    /**
     * The key is a List, compared by content and order, so [1, 2] and [2, 1] address different
     * entries.
     */
    fun locationFromIds(ids: List<Int>): Observable<State<PropError, LocationFromKeyword>> =
        select(appState) { it.locationFromIds[ids] }.filterNotNull()

    fun advertNotifications(advertId: AdvertisementId): Observable<State<PropError, AdvertisementNotifications>> =
        select(appState) { it.advertNotification[advertId] }.filterNotNull()

    fun advertsForSlider(mapID: MapID): Observable<State<PropError, AdvertsForSlider>> =
        select(appState) { it.advertisementsFromMapForSlider[mapID] }.filterNotNull()


    /**
     * The only way events enter appInbox from outside; screens reach it through the send
     * accessors.
     */
    fun send(e: AppEvent) = appInbox.onNext(e)

    override fun onCreate() {
        super.onCreate()
        try {
            // If setting the property fails, for example with a SecurityException, the error is
            // recorded to Crashlytics and startup continues without the property.
            System.setProperty("rx.ring-buffer.size", "128")
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Assigned before the event loop starts, so it is in place before any event is handled.
        ServiceConstants.apiService = NehnutelnostiService()

        // Holds events recorded as failed. As a Set, it keeps an event equal to one already stored
        // only once; it is serialized because both addFailedEvent and the replay subscriber write
        // to it.
        val failedEvents = BehaviorSubject.create(emptySet<AppEvent>()).toSerialized()
        val addFailedEvent : (AppEvent) -> Unit = { event -> failedEvents.updateValue { it + event } }

        // Waits 3 seconds, then lets only the first redirect through in each 5-second window.
        // Errors sent at 0 s and 2 s arrive at 3 s and 5 s, so the second falls inside the first
        // window and is dropped. A null or blank URL opens nothing.
        appInbox.ofType(AppEvent.RedirectError::class.java)
                .delay(3, TimeUnit.SECONDS)
                .throttleFirst(5,TimeUnit.SECONDS)
                .subscribe {
                    if (!it.redirectUrl.isNullOrBlank()) {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(it.redirectUrl)
                        // NEW_TASK is needed because the activity is started from the Application
                        // context, not from an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
                        ContextCompat.startActivity(this, i, null)
                    }
                }

        // Answers at most one cancelled-account error per 5-second window by sending
        // CanceledAccountErrorHandled back into the inbox.
        appInbox.ofType(AppEvent.CanceledAccountError::class.java)
                .throttleFirst(5,TimeUnit.SECONDS)
                .subscribe {
                    send(AppEvent.CanceledAccountErrorHandled)
                }

        // Must come before eventLoop, whose initialState() argument reads the saved filter,
        // session and other values from io.
        io = IO(this)
        eventLoop(
                appInbox,
                appState,
                initialState(),
                {
                    // Hands each value from the loop to runAsync with appInbox as the target.
                    it.runAsync(appInbox)
                },
                {
                    it.printStackTrace()
                },
                { state, event ->
                    val userStorage = io.userStorage

                    // The reducer receives the current time and the userStorage. It also receives
                    // the HTTP function bound with rem to the connection check and httpClient, the
                    // DB insert bound to io.db and baseContext, the failed-event recorder and the
                    // logout trigger.
                    updateAppState(
                        { Timestamp(Date().time) },
                        ::performHttp rem this::hasConnection rem io.httpClient,
                        state,
                        event,
                        userStorage,
                        ::insertIntoDB rem io.db rem baseContext,
                        addFailedEvent,
                        logoutEvent::invoke
                    )
                })

        //Restore pickedTab
        actualDiscoverView.onNext(io.loadSelectedTab())

        //Save filter
        select(appState) { it.filter }
                .subscribe { filter ->
                    io.saveFilter(filter)
                }

        //Persist Firebase token
        select(appState) { it.firebaseToken }
                .doOnNext{ io.saveFirebaseToken(it) }
                .subscribe { firebaseToken ->
                    if (firebaseToken?.token != null) {
                        // Every emission, including null, is saved first by doOnNext; a renewal is
                        // requested only when a token exists and is not yet marked as sent.
                        if (!firebaseToken.sent) {
                            send(AppEvent.RenewNotificationToken)
                        }
                    }
                }


        //Save walkthrough
        select(appState) { it.wlkState }
                .subscribe { wlkState ->
                    io.saveWalkthrough(wlkState)
                }

        //Save InstanceId
        select(appState) { it.instanceId }
                .subscribe { instanceId ->
                    io.saveInstanceId(instanceId)
                }

        //Save Hash
        select(appState) { it.reportersHash }
                .doOnNext { io.saveReportersHash(it) }
                .subscribe {
                    // Each reportersHash emission is saved and then triggers a notification token
                    // renewal.
                    send(AppEvent.RenewNotificationToken)
                }

        //Save number of reporters badges
        select(appState) { it.reportersBadges }
                .subscribe { badges ->
                    io.saveReportersBadges(badges)
                }

        // A null pair is skipped; otherwise first and second are stored as the map-click count and
        // the feedback-open time.
        select(appState) { it.feedbackReminder }
                .subscribe { pair ->
                    if (pair != null) {
                        io.saveNumberOfMapClicks(pair.first)
                        io.saveTimeOfOpenFeedback(pair.second)
                    }
                }

        //CommonUserStore InstanceKey
        select(appState) { it.instanceKey }
                .filter { it !is State.Loading }
                .subscribe { instanceKey ->
                    io.saveInstanceKey(instanceKey?.getValueOrNull()) //This is correct since we have to remove old value.
                }

        //CommonUserStore SessionData
        select(appState) { it.sessionData }
                .subscribe {
                    // A null session state hands null to handleSessionData.
                    io.handleSessionData(it?.getValueOrNull())
                }

        // Camera moves come from cameraMove, not from AppState, and each one is saved.
        cameraMove.subscribe { moveMap ->
            io.saveCameraMapLocation(moveMap)
        }

        // distinctUntilChanged skips saving when the same tab is picked again in a row.
        actualDiscoverView
                .distinctUntilChanged()
                .subscribe {
                    io.saveSelectedTab(it)
                }

        // Replays recorded failed events after a token refresh. A successful refresh follows
        // failedEvents until the next TokenRefreshed; an error whose value isExpiredPwdCode takes
        // only the current set; any other error replays nothing. Empty sets are skipped, and a
        // 1-second debounce lets the set settle. The set is then cut into lists of up to 4, so 9
        // events become chunks of 4, 4 and 1. Each chunk waits for the first tick of its own
        // 1-second interval and is then sent on the main thread.
        appInbox
                .ofType(AppEvent.TokenRefreshed::class.java)
                .switchMap { (_, result) ->
                    when (result) {
                        is Either.Error -> if (result.value.isExpiredPwdCode) failedEvents.take(1)
                        else Observable.empty()
                        is Either.Value -> failedEvents
                    }
                }
                .filter { it.isNotEmpty() }
                .debounce(1, TimeUnit.SECONDS)
                .map { it.chunked(4) }
                .flatMapIterable { it }
                .delay { Observable.interval(1, TimeUnit.SECONDS) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    it.forEach { send(it) }
                    // Clears the record after each chunk. The emptySet is filtered out above, so
                    // clearing starts no replay, and chunks already delayed are still sent.
                    failedEvents.onNext(emptySet())
                }

        // MustUpdate and ShouldUpdate both open UpdateActivity as a new task; every other update
        // state is ignored.
        update.subscribe { updateState ->
            when (updateState) {
                is UpdateState.MustUpdate, is UpdateState.ShouldUpdate -> {
                    val intent = Intent(this, UpdateActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
                    ContextCompat.startActivity(this, intent, null)
                }
                else -> Unit
            }
        }

        // Hands the event's subject to startAndFillFeedbackEmail.
        appInbox
            .ofType(AppEvent.SendFeedback::class.java)
            .subscribe { send ->
                startAndFillFeedbackEmail(send.subject)
            }

        appInbox
            .ofType(AppEvent.OpenStore::class.java)
            .subscribe {
                // Tries the market: address first; if starting it throws, for example
                // ActivityNotFoundException when no store app handles it, the https store page is
                // opened instead.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                } catch (e: Exception) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                }
            }

    }

    /**
     * Writes the event's toString to the error log under the Event tag.
     */
    private fun logEvent(event: AppEvent) {
        Log.e("Event", event.toString())
    }

    /**
     * Writes the state's toString to the error log under the State tag.
     */
    private fun logState(state: AppState) {
        Log.e("State", state.toString())
    }

    /**
     * Builds the starting state from values io persisted. A stored instance key or session is
     * wrapped in State.Value, and a missing one stays null. feedbackReminder pairs the saved
     * map-click count with the saved feedback-open time.
     */
    private fun initialState(): AppState {
        return AppState(
            filter = io.loadFilter(),
            instanceKey = io.loadInstanceKey()?.let { State.Value(it) },
            apiData = ApiData(io.deviceId()),
            instanceId = io.instanceId(),
            reportersHash = io.loadReportersHash(),
            sessionData = io.loadSessionData()?.type?.let {
                // Every restored login kind gets its refreshToken reset to Update.NotRunning,
                // whatever was saved. Because this when is used as an expression, any new
                // LoginType subclass must be handled here.
                when (it) {
                    is LoginType.Azet -> it.copy(
                        refreshToken = Update.NotRunning
                    )
                    is LoginType.Facebook -> it.copy(
                        refreshToken = Update.NotRunning
                    )
                    is LoginType.Unauthorized -> it.copy(
                        refreshToken = Update.NotRunning
                    )
                }
            }?.let { State.Value(it) },
            wlkState = io.loadWalkthrough(),
            firebaseToken = io.loadFirebaseToken(),
            reportersBadges = io.loadReportersBadges(),
            feedbackReminder = io.loadNumberOfMapClicks() to io.loadTimeOfOpenFeedback()
        )

    }

}
