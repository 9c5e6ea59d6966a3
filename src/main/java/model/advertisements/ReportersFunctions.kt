/*
 * Builds the requests and JSON parsers for reporters and their adverts, and pairs each state
 * change with a deferred IO that runs the request and wraps the parsed result in an AppEvent.
 * First-load functions hand that IO to `load` on a nullable State. Refresh and load-more functions
 * keep the current data and only mark a refresh or loadingMore field as Running. Every parser
 * follows the same shape: it builds the model, turns ElementNotParsed or any other Exception into
 * JsonNotParsed, then logs the cause and rewraps it as PropError.Parsing. updateAddReporter picks
 * the ReporterAuth variant from the loaded session before delegating to addReporter.
 */
package model.advertisements

import api.PropError
import api.addReporters
import api.getReporters
import api.getReportersAdverts
import api.removeReporter
import api.updateReporters

import app.AppEvent
import app.AppState

import com.google.firebase.crashlytics.FirebaseCrashlytics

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

import java.text.SimpleDateFormat
import java.util.Date

import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.array
import json.bool
import json.exists
import json.get
import json.gsonArray
import json.gsonObject
import json.int
import json.isObject
import json.long
import json.nullArray
import json.nullBoolean
import json.nullInt
import json.nullLong
import json.nullString
import json.string

import login.ApiData
import login.LoginType

import model.FilterItem
import model.FirebaseToken
import model.Frequency
import model.ReporterAuth
import model.ReportersHash

import okhttp3.Response

import org.apache.commons.codec.binary.Base64

import units.date
import units.deviceLocale

import unnamed.load
import unnamed.runHttp

/**
 * Returns the copied AppState paired with the IO from addReporter; only the addReporter field
 * changes, and every other part of the state is carried over as is.
 */
fun AppState.updateAddReporter(
    filter: Map<String, FilterItem>,
    name: String,
    email: String?,
    pushNotificationsEnabled: Boolean,
    emailNotificationsEnabled: Boolean,
    emailNotificationFrequency: Frequency,
    apiData: ApiData,
    firebaseToken: FirebaseToken?,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent
) = when {
    // Precondition: the session must already be a State.Value. A null session, or one in any other
    // State case, throws a RuntimeException, so this may only run after the session has loaded.
    sessionData == null || sessionData !is State.Value -> throw RuntimeException("Null session in update add reporter")
    // Any login type except Unauthorized sends Logged auth, built from apiData, instanceId and the
    // session value.
    sessionData.value !is LoginType.Unauthorized -> {
        val (newAddReporter, newIO) = addReporter(
            addReporter, filter, name, email, pushNotificationsEnabled, emailNotificationsEnabled, emailNotificationFrequency,
            ReporterAuth.Logged(apiData, instanceId, sessionData.value), firebaseToken, http, initial
        )
        copy(addReporter = newAddReporter) to newIO
    }
    else -> {
        // An Unauthorized session sends Unlogged auth carrying the stored reportersHash. When none
        // is stored, a ReportersHash built from the empty string is passed instead.
        val (newAddReporter, newIO) = addReporter(
            addReporter, filter, name, email, pushNotificationsEnabled, emailNotificationsEnabled, emailNotificationFrequency,
            ReporterAuth.Unlogged(reportersHash ?: ReportersHash(""), sessionData.value, instanceId, apiData),
            firebaseToken, http, initial
        )
        copy(addReporter = newAddReporter) to newIO
    }
}

// `%` binds the leading arguments of a function, leaving the parsed result as the last one
fun addReporter(
    state: State<PropError, AddReporters>?,
    filter: Map<String, FilterItem>,
    name: String,
    email: String?,
    pushNotificationsEnabled: Boolean,
    emailNotificationsEnabled: Boolean,
    emailNotificationFrequency: Frequency,
    reporterAuth: ReporterAuth,
    firebaseToken: FirebaseToken?,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent
) = state.load(io {
    // The Frequency is sent as its key. The Either from parseAddReporters, whether error or value,
    // becomes the last argument of ObservAddReporter after `initial`.
    runHttp(
        addReporters(filter, name, email, reporterAuth, firebaseToken,
            pushNotificationsEnabled, emailNotificationsEnabled, emailNotificationFrequency.key),
        http,
        ::parseAddReporters
    ).let(AppEvent::ObservAddReporter % initial)
})

/**
 * Mirrors addReporter, except that the target is picked by reporterId, the frequency arrives as a
 * raw Int and is passed through unchanged, and the result is parsed by parseUpdateReporters.
 */
fun updateReporter(
    state: State<PropError, UpdateReporters>?,
    filter: Map<String, FilterItem>,
    name: String,
    email: String?,
    pushNotificationsEnabled: Boolean,
    emailNotificationsEnabled: Boolean,
    emailNotificationFrequency: Int,
    reporterId: ReporterId,
    reporterAuth: ReporterAuth,
    firebaseToken: FirebaseToken?,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent
) = state.load(io {
    runHttp(
        updateReporters(
            filter, name, email, reporterId, reporterAuth, firebaseToken,
            pushNotificationsEnabled, emailNotificationsEnabled, emailNotificationFrequency
        ),
        http,
        ::parseUpdateReporters
    ).let(AppEvent::ObservUpdateReporter % initial)
})

/**
 * The one-argument getReporters call inside resolves to the imported request builder, not to this
 * function. The event is always bound to AppEvent.LoadReporters, not to a caller-supplied event.
 */
fun getReporters(
    reportersState: State<PropError, Reporters>?,
    reporterAuth: ReporterAuth,
    http: (Http) -> Either<HttpError, Response>
) = reportersState.load(io {
    runHttp(getReporters(reporterAuth), http, ::parseReporters)
        .let(AppEvent::ReportersLoaded % AppEvent.LoadReporters)
})

fun refreshReporter(
    reporter: Reporters,
    reporterAuth: ReporterAuth,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent.RefreshReporters
): Pair<Reporters, IO<AppEvent.RefreshReportersLoaded>> = reporter.copy(refresh = Update.Running) to io {
    // Unlike getReporters, this does not go through `load`; the existing list stays visible while
    // `refresh` is Running.
    runHttp(getReporters(reporterAuth), http, ::parseReporters)
        .let(AppEvent::RefreshReportersLoaded % initial)
}

/**
 * A first load always asks for page 1. The parser is bound to reporterId, and the event to both
 * initial and reporterId, so the handler knows which reporter the adverts belong to.
 */
fun getReporterAdvertisements(
    reportersDetailState: State<PropError, ReporterDetail>?,
    reporterId: ReporterId,
    reporterAuth: ReporterAuth,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent
) = reportersDetailState.load(io {
    runHttp(getReportersAdverts(reporterId, 1, reporterAuth), http, ::parseReporterDetail % reporterId)
        .let(AppEvent::ObservReporterDetail % initial % reporterId)
})

fun loadMoreReporterAdvertisements(
    reporter: ReporterDetail,
    reporterId: ReporterId,
    reporterAuth: ReporterAuth,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent.LoadMoreReportersDetail
):  Pair<ReporterDetail, IO<AppEvent.MoreReportersDetailLoaded>>
        = when {
    // When canLoadMore is false, the reporter is returned unchanged with noIo, so no request is
    // sent and loadingMore keeps its value.
    reporter.canLoadMore -> {
        // loadingMore is set to Running before the request goes out. `data.page` already holds the
        // next page: a response with page 1 is stored as 2, so this call asks for page 2.
        reporter.copy(loadingMore = Update.Running) to io {
            runHttp(getReportersAdverts(reporterId, reporter.data.page, reporterAuth), http, ::parseReporterDetail % reporterId)
                .let(AppEvent::MoreReportersDetailLoaded % initial % reporterId)
        }
    }
    else -> reporter to noIo
}

/**
 * Returns the current ReporterDetail with refresh set to Running and the adverts left in place
 * until RefreshReportersDetailLoaded arrives.
 */
fun refreshReporterAdvertisements(
    reporter: ReporterDetail,
    reporterId: ReporterId,
    reporterAuth: ReporterAuth,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent.RefreshReportersDetail
):  Pair<ReporterDetail, IO<AppEvent.RefreshReportersDetailLoaded>>
        = reporter.copy(refresh = Update.Running) to io {
    // A refresh replaces the list, so it starts again from page 1.
    runHttp(getReportersAdverts(reporterId, 1, reporterAuth), http, ::parseReporterDetail % reporterId)
        .let(AppEvent::RefreshReportersDetailLoaded % initial % reporterId)
}

/**
 * reporterID is bound into ObservRemoveReporter as well as into the request, so the handler can
 * tell which reporter the result is for.
 */
fun removeReporter(
    state: State<PropError, RemoveReporters>?,
    reporterID: ReporterId,
    reporterAuth: ReporterAuth,
    firebaseToken: FirebaseToken?,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent
) = state.load(io {
    runHttp(removeReporter(reporterID, reporterAuth, firebaseToken), http, ::parseRemoveReporters)
        .let(AppEvent::ObservRemoveReporter % initial % reporterID)
})

/**
 * code, status, data.count and data.idReporter are required, so a missing one throws and ends in
 * an error; data.hash may be absent and becomes null.
 */
fun parseAddReporters(json: Json): Either<PropError, AddReporters> =
    try {
        value(
            AddReporters(
                code = json["code"].int,
                status = json["status"].string,
                hash = json["data"]["hash"].nullString,
                count = json["data"]["count"].int,
                idReporter = json["data"]["idReporter"].int.let(::ReporterId)
            )
        )
    } catch (parsed: ElementNotParsed) {
        // Keeps the ElementNotParsed message, using an empty string when the message is null,
        // alongside the full JSON text.
        error(JsonNotParsed(json.toString(), parsed.message ?: ""))
    } catch (e: Exception) {
        // Any other failure, such as a type mismatch, is reported with its exception class and
        // message.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }.let {
        // Only errors are transformed: the cause is logged with a "Parse Error:" prefix and
        // returned as PropError.Parsing with the raw JSON. Values pass through untouched.
        when (it) {
            is Either.Error -> Either.Error(PropError.Parsing(it.value.cause.log("Parse Error:"), it.value.json))
            is Either.Value -> it
        }
    }

/**
 * Only code and status are required; data.hash is optional and becomes null when absent.
 */
fun parseUpdateReporters(json: Json): Either<PropError, UpdateReporters> =
    try {
        value(
            UpdateReporters(
                code = json["code"].int,
                status = json["status"].string,
                hash = json["data"]["hash"].nullString
            )
        )
    } catch (parsed: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), parsed.message ?: ""))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }.let {
        when (it) {
            is Either.Error -> Either.Error(PropError.Parsing(it.value.cause.log("Parse Error:"), it.value.json))
            is Either.Value -> it
        }
    }

/**
 * Same fields and rules as parseUpdateReporters, but produces RemoveReporters.
 */
fun parseRemoveReporters(json: Json): Either<PropError, RemoveReporters> =
    try {
        value(
            RemoveReporters(
                code = json["code"].int,
                status = json["status"].string,
                hash = json["data"]["hash"].nullString
            )
        )
    } catch (parsed: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), parsed.message ?: ""))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }.let {
        when (it) {
            is Either.Error -> Either.Error(PropError.Parsing(it.value.cause.log("Parse Error:"), it.value.json))
            is Either.Value -> it
        }
    }

fun parseReporters(json: Json): Either<PropError, Reporters> =
    try {
        // A missing data.reporters gives an empty list rather than an error, while code and status
        // are still required.
        value(
            Reporters(
                code = json["code"].int,
                status = json["status"].string,
                data = if (json["data"]["reporters"].exists()) json["data"]["reporters"].array.map {
                    // The email arrives Base64-encoded and is decoded with the platform default
                    // charset. A missing emailNotificationsEnabled means false. search.filter is
                    // serialized whether it is an object or an array, and is "{}" when absent, but
                    // search itself must be an object. Missing advertisements give an empty list.
                    // top and premium both come from displayStyle.type. timeCreatedReal is parsed
                    // as local "yyyy-MM-dd HH:mm:ss" in the device locale into epoch milliseconds,
                    // and a malformed value throws, which fails the whole response.
                    Reporter(
                        name = it["name"].string,
                        id = it["id"].int.let(::ReporterId),
                        email = String(Base64.decodeBase64(it["email"].string.toByteArray())),
                        pushNotificationsEnabled = it["pushNotificationsEnabled"].bool,
                        emailNotificationsEnabled = if (it["emailNotificationsEnabled"].exists()) it["emailNotificationsEnabled"].bool else false,
                        emailNotificationsFrequency = Frequency.fromValue(it["emailNotificationsFrequency"].int),
                        searches = if (it["search"]["filter"].exists()) it["search"]["filter"].let { filter ->
                            filter.takeIf { element -> element.isObject() }?.gsonObject ?: filter.gsonArray
                        }.toString() else "{}",
                        isEnabled = it["is_enabled"].bool,
                        // Falls back to the current time in seconds
                        lastTimeRequested = it["lastTimeRequested"].nullLong ?: (Date().time / 1000),
                        changedAdsCount = it["changedAdsCount"].nullInt ?: 0,
                        count = it["count"].int,
                        search = it["search"].gsonObject.toString(),
                        advertisements = it["advertisements"].nullArray?.map { ad ->
                            ReporterAdvert(
                                id = AdvertisementId(ad["id"].string),
                                title = ad["title"].string,
                                content = ad["content"].string,
                                top = ad["displayStyle"]["type"].nullString == "top",
                                isPrivatePromo = ad["displayStyle"]["isPrivatePromo"].nullBoolean ?: false,
                                premium = ad["displayStyle"]["type"].nullString == "premium",
                                price = ad["price"].string,
                                date = ad["timestamp"].long.let(::date),
                                location = ad["location"].nullString,
                                photo = ad["photo"].nullString,
                                timeCreatedReal = ad["timeCreatedReal"].nullString?.let { created ->
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", deviceLocale).parse(created).time
                                }
                            )
                        } ?: listOf()
                    )
                } else listOf()
            )
        )
    } catch (parsed: ElementNotParsed) {
        error(JsonNotParsed(json.toString(), parsed.message ?: ""))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }.let {
        when (it) {
            is Either.Error -> Either.Error(PropError.Parsing(it.value.cause.log("Parse Error:"), it.value.json))
            is Either.Value -> it
        }
    }

/**
 * reporterId is taken from the caller, not from the JSON. data.advertisements must be an array,
 * and each item goes through parseAdvert. The search filter is the only field allowed to fail
 * softly: any Throwable there is sent to Crashlytics and the search becomes an empty string. page
 * stores the server page plus one, so a response for page 3 is kept as 4, which is the page
 * loadMoreReporterAdvertisements asks for next. A missing lastTimeRequested falls back to the
 * current time in seconds.
 */
fun parseReporterDetail(reporterId: ReporterId, json: Json): Either<PropError, ReporterDetail> =
    try {
        value(
            ReporterDetail(
                code = json["code"].int,
                status = json["status"].string,
                data = ReportersAdverts(
                    reporterId = reporterId,
                    advertisements = json["data"]["advertisements"].array
                        .map(::parseAdvert),
                    name = json["data"]["name"].string,
                    email = String(Base64.decodeBase64(json["data"]["email"].string.toByteArray())),
                    count = json["data"]["count"].int,
                    search = try { json["data"]["search"]["filter"].gsonObject.toString() } catch (e: Throwable) { FirebaseCrashlytics.getInstance().recordException(e); "" },
                    pushNotificationsEnabled = json["data"]["pushNotificationsEnabled"].bool,
                    emailNotificationsEnabled = json["data"]["emailNotificationsEnabled"].bool,
                    emailNotificationsFrequency = Frequency.fromValue(json["data"]["emailNotificationsFrequency"].int),
                    page = json["data"]["page"].int + 1,
                    lastTimeRequested = json["data"]["lastTimeRequested"].nullLong ?: (Date().time / 1000)
                )
            )
        )
    } catch (parsed: ElementNotParsed) {
        // Same error conversion as the other parsers: the message, or an empty string, is kept
        // with the raw JSON text.
        error(JsonNotParsed(json.toString(), parsed.message ?: ""))
    } catch (e: Exception) {
        // Non-ElementNotParsed exceptions, including failures inside parseAdvert or the Base64
        // decode, land here with their class and message.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }.let {
        // The error is logged and rewrapped as PropError.Parsing, and a parsed ReporterDetail is
        // returned unchanged.
        when (it) {
            is Either.Error -> Either.Error(PropError.Parsing(it.value.cause.log("Parse Error:"), it.value.json))
            is Either.Value -> it
        }
    }
