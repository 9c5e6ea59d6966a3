/*
 * Guards reducer steps on session, instance key and reporter data held in AppState. Each helper
 * either calls the supplied onValue or action with the ready value, or returns its own state and
 * effect instead. That can mean queueing the event in loginEventsQueue, emitting UnauthorizedLogin
 * or LoadInstanceKey, or changing nothing. All of them return the Pair<AppState, IO<AppEvent>> a
 * reducer yields, so the caller's handler runs only when the needed data exists.
 */
@file:JvmName("AuthKt")

package auth

import app.AppEvent
import app.AppState
import functional.IO
import functional.State
import functional.Update
import functional.getValueOrNull
import functional.io
import functional.noIo
import login.InstanceKey
import login.LoginType
import model.ReporterAuth

// Events arriving while there is no usable session are queued until login finishes
fun AppState.withSession(
    event: AppEvent,
    refreshTokenFailedEvents: (AppEvent) -> Unit,
    onValue: (LoginType) -> Pair<AppState, IO<AppEvent>>
): Pair<AppState, IO<AppEvent>> {
    // Null session: the event is queued and UnauthorizedLogin is emitted. Loading and Error only
    // queue the event, with no new effect.
    return when (val it = sessionData) {
        null -> {
            copy(loginEventsQueue = loginEventsQueue + event) to
                    io { AppEvent.UnauthorizedLogin }
        }
        is State.Loading -> {
            copy(loginEventsQueue = loginEventsQueue + event) to
                    noIo
        }
        is State.Value -> {
            when (val login = it.value) {
                is LoginType.Azet -> {
                    // While a token refresh is running, the event goes to refreshTokenFailedEvents
                    // instead of the queue and state is returned unchanged; the same check repeats
                    // for each login type.
                    if (login.refreshToken is Update.Running) {
                        refreshTokenFailedEvents(event)
                        this to noIo
                    } else {
                        onValue(login)
                    }
                }
                is LoginType.Facebook -> {
                    if (login.refreshToken is Update.Running) {
                        refreshTokenFailedEvents(event)
                        this to noIo
                    } else {
                        onValue(login)
                    }
                }
                is LoginType.Unauthorized -> {
                    // Unlike withCredentials, an unauthorized session still reaches onValue when
                    // no refresh is running.
                    if (login.refreshToken is Update.Running) {
                        refreshTokenFailedEvents(event)
                        this to noIo
                    } else {
                        onValue(login)
                    }
                }
            }
        }
        is State.Error -> {
            copy(loginEventsQueue = loginEventsQueue + event) to
                    noIo
        }
    }
}

// Like withSession, but an unauthorized session is not passed on
fun AppState.withCredentials(
    event: AppEvent,
    refreshTokenFailedEvents: (AppEvent) -> Unit,
    onValue: (LoginType) -> Pair<AppState, IO<AppEvent>>
): Pair<AppState, IO<AppEvent>> {
    return when (val it = sessionData) {
        null -> {
            copy(loginEventsQueue = loginEventsQueue + event) to
                    io { AppEvent.UnauthorizedLogin }
        }
        is State.Loading -> {
            copy(loginEventsQueue = loginEventsQueue + event) to
                    noIo
        }
        is State.Value -> {
            when (val login = it.value) {
                is LoginType.Azet -> {
                    if (login.refreshToken is Update.Running) {
                        refreshTokenFailedEvents(event)
                        this to noIo
                    } else {
                        onValue(login)
                    }
                }
                is LoginType.Facebook -> {
                    if (login.refreshToken is Update.Running) {
                        refreshTokenFailedEvents(event)
                        this to noIo
                    } else {
                        onValue(login)
                    }
                }
                is LoginType.Unauthorized -> {
                    // The event is dropped here: it is neither queued, passed on nor answered with
                    // an effect.
                    this to noIo
                }
            }
        }
        is State.Error -> {
            // Unlike withSession, an error state emits UnauthorizedLogin in addition to queueing
            // the event.
            copy(loginEventsQueue = loginEventsQueue + event) to
                    io { AppEvent.UnauthorizedLogin }
        }
    }
}

fun AppState.handleInstanceKey(
    event: AppEvent,
    onValue: (InstanceKey) -> Pair<AppState, IO<AppEvent>>
): Pair<AppState, IO<AppEvent>> {
    return when (val it = instanceKey) {
        // With no key held, state stays as is and the event is wrapped in LoadInstanceKey.
        null -> this to io { AppEvent.LoadInstanceKey(event) }
        else -> {
            // If the holder yields no key through getValueOrNull, instanceKey is reset to null
            // with no effect, so the next call takes the null branch and emits LoadInstanceKey.
            val instanceKey: InstanceKey? = it.getValueOrNull()
            (instanceKey?.let(onValue)
                ?: copy(instanceKey = null) to noIo)
        }
    }
}

fun AppState.withReporterAuth(
    session: LoginType,
    action: (ReporterAuth) -> Pair<AppState, IO<AppEvent>>
): Pair<AppState, IO<AppEvent>> {
    // Any non-unauthorized session gets Logged auth. An unauthorized one needs reportersHash for
    // Unlogged auth; without it, action is skipped and state is returned unchanged.
    return when {
        session !is LoginType.Unauthorized ->
            ReporterAuth.Logged(
                apiData = apiData,
                instanceId = instanceId,
                session = session
            )
                .let(action)
        reportersHash != null ->
            ReporterAuth.Unlogged(
                hash = reportersHash,
                apiData = apiData,
                session = session,
                instanceId = instanceId
            )
                .let(action)
        else -> this to noIo
    }
}
