/*
 * Drives updateAppState directly, with no HTTP and no threads, through the update helper, which
 * fixes the time at zero, fails any request and records what the callbacks receive. Each test
 * feeds events and checks the new AppState and the events its effects post. The cases are events
 * queued until an anonymous login, their replay after success or failure, and the outcomes of an
 * expired token and of a token refresh.
 */
package app

import api.PropError
import functional.Either
import functional.IO
import functional.State
import functional.Update
import http.HttpError
import login.AccessToken
import login.ApiData
import login.InstanceId
import login.InstanceKey
import login.LoginType
import login.SessionData
import login.PasswordCode
import model.FacebookToken
import model.FbUser
import model.ImageDimensions
import model.advertisements.Advertisements
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import units.Timestamp

/** The reducer's own branches: session gating, replays and the token-refresh outcomes. */
class UpdateAppStateTest {

    private val dimensions = ImageDimensions(320, 240)
    private val anonymous = LoginType.Unauthorized(AccessToken("anon"))
    private val user = LoginType.Azet(SessionData("user@example.com", AccessToken("old"), PasswordCode("code")))
    private val initial = AppState(apiData = ApiData("device"), instanceId = InstanceId("instance"), instanceKey = State.Value(InstanceKey("key")))
    /**
     * A result the reducer answers by starting a token refresh, as
     * anExpiredTokenDropsTheResultAndRefreshesOnce shows.
     */
    private val expired = Either.Error(PropError.Http(HttpError.Login(301)))
    private var forcedLogouts = 0
    private val failed = mutableListOf<AppEvent>()

    /**
     * The request function throws, the six-argument function always answers Either.Value(true),
     * failures go to failed and forced logouts to forcedLogouts; the effect is returned as the
     * events it posts.
     */
    private fun update(state: AppState, event: AppEvent): Pair<AppState, List<AppEvent>> =
        updateAppState({ Timestamp(0) }, { throw AssertionError("no request expected") }, state, event, NoStore,
            { _, _, _, _, _, _ -> Either.Value(true) }, { failed += it }, { forcedLogouts++ })
            .let { (state, effect) -> state to effect.events() }

    // Runs only effects that post an event without a request
    private fun IO<AppEvent>.events() = parts.mapNotNull { part -> try { part() } catch (e: AssertionError) { null } }

    @Test
    fun eventsWithoutASessionWaitForTheAnonymousLoginAndRunAfterIt() {
        val load = AppEvent.LoadAdverts(dimensions)
        val (queued, effects) = update(initial, load)
        // With no session the load is held in loginEventsQueue and the only effect is an anonymous
        // login.
        assertEquals(setOf(load), queued.loginEventsQueue)
        assertEquals(listOf(AppEvent.UnauthorizedLogin), effects)
        val (loggedIn, replayed) = update(queued.copy(sessionData = State.Loading), AppEvent.LoggedInUnauthorized(Either.Value(anonymous)))
        assertEquals(State.Value(anonymous), loggedIn.sessionData)
        assertTrue(loggedIn.loginEventsQueue.isEmpty())
        assertEquals(listOf(load), replayed)
    }

    @Test
    fun aFailedAnonymousLoginEndsTheWaitingLoadsInTheirErrorAndTheNextLoadLogsInAgain() {
        val load = AppEvent.LoadAdverts(dimensions)
        val (queued, _) = update(initial, load)
        val down = PropError.Http(HttpError.Timeout("slow"))
        // The test sets sessionData to Loading itself; a failed login then clears the session and
        // answers the queued load with its own loaded event carrying the error.
        val (noSession, effects) = update(queued.copy(sessionData = State.Loading), AppEvent.LoggedInUnauthorized(Either.Error(down)))
        assertNull(noSession.sessionData)
        assertEquals(listOf<AppEvent>(AppEvent.AdvertsLoaded(load, Either.Error(down))), effects)
        assertEquals(State.Error(down), update(noSession, effects.single()).first.advertisements)
        // With the session still null, the next load starts the anonymous login again.
        assertEquals(listOf<AppEvent>(AppEvent.UnauthorizedLogin), update(noSession, load).second)
    }

    @Test
    fun aFacebookSignInDuringTheAnonymousLoginIsSentAfterIt() {
        val facebook = AppEvent.FacebookLogin(FbUser(FacebookToken("fb"), "Facebook User", null, null))
        // A Facebook sign-in while the session is Loading waits and is posted once the anonymous
        // login succeeds.
        val (waiting, _) = update(initial.copy(sessionData = State.Loading), facebook)
        assertEquals(listOf<AppEvent>(facebook), update(waiting, AppEvent.LoggedInUnauthorized(Either.Value(anonymous))).second)
    }

    @Test
    fun anExpiredTokenDropsTheResultAndRefreshesOnce() {
        val load = AppEvent.LoadAdverts(dimensions)
        val state = initial.copy(sessionData = State.Value(anonymous), advertisements = State.Loading)
        // The refused result is not shown: advertisements goes back to null and the session marks
        // its refresh as Running.
        val (refreshing, _) = update(state, AppEvent.AdvertsLoaded(load, expired))
        assertNull(refreshing.advertisements)
        assertEquals(Update.Running, (refreshing.sessionData as State.Value).value.let { it as LoginType.Unauthorized }.refreshToken)
        // a second refused request waits for the running refresh
        update(refreshing, AppEvent.AdvertsLoaded(load, expired))
        // The second refusal starts no new refresh; its load reaches the failure callback, so
        // failed holds exactly that one event.
        assertEquals(listOf<AppEvent>(load), failed)
    }

    @Test
    fun aFailedRefreshShowsTheNextRefusalAndAnExpiredPasswordLogsOut() {
        val load = AppEvent.LoadAdverts(dimensions)
        val running = initial.copy(sessionData = State.Value(user.copy(refreshToken = Update.Running)))
        val network = PropError.Http(HttpError.Timeout("slow"))
        // A refresh that fails on the network replays the load that triggered it.
        val (failedRefresh, replay) = update(running, AppEvent.TokenRefreshed(load, Either.Error(network)))
        assertEquals(listOf<AppEvent>(load), replay)
        // After that failed refresh the next refusal is shown as an error, and the session keeps
        // user as it was, with no refresh running.
        val (shown, _) = update(failedRefresh, AppEvent.AdvertsLoaded(load, expired))
        assertEquals(State.Error(expired.value), shown.advertisements)
        assertEquals(State.Value(user), shown.sessionData)

        // A login error 305 on the refresh forces a logout instead: the callback runs once, the
        // session is cleared and the load is still replayed.
        val (loggedOut, replayed) = update(running, AppEvent.TokenRefreshed(load, Either.Error(PropError.Http(HttpError.Login(305)))))
        assertEquals(1, forcedLogouts)
        assertNull(loggedOut.sessionData)
        assertEquals(listOf<AppEvent>(load), replayed)
    }

    private object NoStore : common.UserStore {
        override fun saveDBVersion(version: String) = Either.Value(Unit)
        override fun getDBVersion() = Either.Value("")
    }
}
