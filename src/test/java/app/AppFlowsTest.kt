package app

import android.os.Looper
import api.ApiService
import api.PropError
import api.ServiceConstants
import application.database.DbHelper
import com.squareup.sqlbrite.SqlBrite
import common.UserStore
import database.insertIntoDB
import functional.Either
import functional.State
import functional.Update
import functional.eventLoop
import functional.getValueOrNull
import functional.rem
import functional.runAsync
import http.HttpError
import http.performHttp
import java.util.Date
import login.ApiData
import login.InstanceId
import login.LoginType
import model.Frequency
import model.ImageDimensions
import model.advertisements.AdvertisementId
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import properties.StaticPageTypes
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import standin.StandInServer
import units.Timestamp

/**
 * The reducer in the event loop App.onCreate builds, with real effects against the stand-in server:
 * an event goes in, its effects run, and the state the screens select is checked.
 */
@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {

    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun startServer() { server = StandInServer.start() }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val inbox = PublishSubject.create<AppEvent>().toSerialized()
    private val appState = BehaviorSubject.create<AppState>()
    private val db = SqlBrite.Builder().build().wrapDatabaseHelper(DbHelper(RuntimeEnvironment.getApplication()), Schedulers.io())
    private val dimensions = ImageDimensions(320, 240)

    private val dbVersion = object : UserStore {
        var version = ""
        override fun saveDBVersion(version: String) = Either.Value(Unit).also { this.version = version }
        override fun getDBVersion() = Either.Value(version)
    }

    @Before
    fun startLoop() {
        ServiceConstants.apiService = object : ApiService {
            override val apiBaseUrl = server.apiBaseUrl
            override val apiLoginServerUrl = server.loginBaseUrl
            override val steathoInterceptor = false
            override val trustAllCertificate = false
        }
        val client = OkHttpClient()
        eventLoop(inbox, appState, AppState(apiData = ApiData("device"), instanceId = InstanceId("instance")),
            { it.runAsync(inbox) }, { it.printStackTrace() }) { state, event ->
            updateAppState({ Timestamp(Date().time) }, ::performHttp rem { true } rem client, state, event, dbVersion,
                ::insertIntoDB rem db rem RuntimeEnvironment.getApplication(), {}, {})
        }
    }

    /** Sends the events and runs the main looper until the selected value passes [done]. */
    private fun <T> expect(select: (AppState) -> T?, vararg events: AppEvent, done: (T?) -> Boolean): T? {
        events.forEach(inbox::onNext)
        val until = System.currentTimeMillis() + 10_000
        while (!done(select(appState.value)) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val last = select(appState.value)
        assertTrue("last: $last", done(last))
        return last
    }

    private fun <T> value(state: State<PropError, T>?): T? = state.getValueOrNull()

    private fun login(password: String = "secret123") =
        expect({ it.sessionData }, AppEvent.Login("user@example.com", password)) { value(it) is LoginType.Azet || it is State.Error }

    @Test
    fun advertsLoadMoreAndRefreshUnderAnAnonymousSession() {
        expect({ it.advertisements }, AppEvent.LoadAdverts(dimensions)) { value(it)?.advertisements?.advertisements?.size == 15 }
        assertTrue(value(expect({ it.sessionData }) { it != null }) is LoginType.Unauthorized)
        expect({ it.advertisements }, AppEvent.LoadMoreAdverts(dimensions)) {
            value(it)?.let { adverts -> adverts.advertisements.advertisements.size == 30 && adverts.loadingMore == Update.NotRunning } == true
        }
        expect({ it.advertisements }, AppEvent.RefreshAdverts(dimensions)) { value(it)?.advertisements?.advertisements?.size == 15 }
    }

    @Test
    fun detailLoadsAndAnUnknownAdvertIsAnError() {
        expect({ it.detail[AdvertisementId("1001")] }, AppEvent.LoadDetail(AdvertisementId("1001"))) {
            value(it)?.detail?.id == AdvertisementId("1001")
        }
        val missing = expect({ it.detail[AdvertisementId("999999")] }, AppEvent.LoadDetail(AdvertisementId("999999"))) {
            it is State.Error
        }
        assertTrue(((missing as State.Error).value as PropError.Http).e is HttpError.BadResponse)
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheAppGoesOnAnonymously() {
        // the refusal may be replaced by the anonymous session within one idle: watch every state
        val seen = mutableListOf<State<PropError, LoginType>?>()
        val watch = appState.subscribe { seen += it.sessionData }
        expect({ it.sessionData }, AppEvent.Login("user@example.com", "wrong")) { seen.any { s -> s is State.Error } }
        watch.unsubscribe()
        val refused = seen.first { it is State.Error }
        assertEquals(401, (((refused as State.Error).value as PropError.Http).e as HttpError.Uncategorized).code)
        expect({ it.sessionData }) { value(it) is LoginType.Unauthorized }
        login()
    }

    @Test
    fun favouritesAreAddedAndRemovedAndTheDetailFollows() {
        val id = AdvertisementId("1001")
        login()
        expect({ it.detail[id] }, AppEvent.LoadDetail(id)) { value(it)?.detail?.hasObserver == false }
        expect({ it.observers }, AppEvent.AddToFav(id)) { value(it)?.advertisements?.map { it.id } == listOf(id) }
        expect({ it.detail[id] }) { value(it)?.detail?.hasObserver == true }
        expect({ it.observers }, AppEvent.RemoveFromFav(id)) { value(it)?.advertisements?.isEmpty() == true }
        expect({ it.detail[id] }) { value(it)?.detail?.hasObserver == false }
    }

    @Test
    fun savedSearchesAreAddedUpdatedAndRemovedByAnAnonymousOwner() {
        expect({ it.addReporter }, AppEvent.AddReporter("Byty", null, true, false, Frequency.ASAP)) { it is State.Value }
        val hash = expect({ it.reportersHash }) { it != null }
        val reporters = expect({ it.reporters }) { value(it)?.data?.size == 1 }
        val id = value(reporters)!!.data.single().id
        expect({ it.reporters }, AppEvent.UpdateReporter("Domy", null, id, emptyMap(), true, false, Frequency.ASAP)) {
            value(it)?.data?.singleOrNull()?.name == "Domy"
        }
        expect({ it.reporters }, AppEvent.RemoveReporter(id)) { value(it)?.data?.isEmpty() == true }
        assertEquals(hash, expect({ it.reportersHash }) { it != null })
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestSentAgain() {
        login()
        expect({ it.userInfo }, AppEvent.LoadUserInfo) { it is State.Value }
        val before = value(expect({ it.sessionData }) { it != null }) as LoginType.Azet
        server.expireAccessTokens()
        expect({ it }, AppEvent.LoadUserInfo) {
            (value(it?.sessionData) as LoginType.Azet).session.token != before.session.token && it?.userInfo is State.Value
        }
    }

    @Test
    fun logoutEndsTheSessionAndAnAnonymousOneFollows() {
        login()
        expect({ it.logout }, AppEvent.Logout) { it is State.Value }
        expect({ it.sessionData }) { value(it) is LoginType.Unauthorized }
    }

    @Test
    fun lookupTablesAreStoredInTheDatabase() {
        expect({ it.versionDB }, AppEvent.LoadActualVersionOfDB) { it is State.Value }
        db.query("SELECT count(*) FROM categories").use {
            it.moveToFirst()
            assertTrue(it.getInt(0) > 0)
        }
    }

    @Test
    fun locationsByKeywordAndIdsAndTheStaticPage() {
        expect({ it.locationFromKeyword["Bratislava"] }, AppEvent.LoadLocationFromKeyword("Bratislava")) {
            value(it)?.location?.isNotEmpty() == true
        }
        expect({ it.locationFromIds[listOf(102112)] }, AppEvent.LoadLocationFromIds(listOf(102112))) {
            value(it)?.location?.map { it.id } == listOf(102112)
        }
        expect({ it.staticPage[StaticPageTypes.contact] }, AppEvent.LoadStaticPage(StaticPageTypes.contact)) {
            value(it)?.value?.name?.isNotEmpty() == true
        }
    }
}
