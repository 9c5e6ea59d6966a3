/*
 * Checks the server's dial database version and, when it differs from the version stored in
 * UserStore, downloads every dial table and replaces the local copy. loadVersion gives load three
 * things: the current version state, a one-day staleness test on its fetchedAt, and an IO action.
 * That action fetches the version, compares it with userStore.getDBVersion(), and on a mismatch
 * fetches six tables in turn before calling insertFunction and saveDBVersion. Its Either result,
 * version or PropError, is wrapped in ActualVersionOfDBLoaded together with init.
 */
package unnamed

import api.PropError
import api.checkVersion
import api.dialsCategories
import api.dialsCategoryParameters
import api.dialsParameterCorrelations
import api.dialsParameterValues
import api.dialsParameters
import api.dialsSearchForms

import app.AppEvent
import app.AppEvent.ActualVersionOfDBLoaded

import common.UserStore
import common.extensions.log

import dials.DialCategory
import dials.DialCategoryParameter
import dials.DialParameter
import dials.DialParameterValue
import dials.DialSearchForm
import dials.parseDialCategories
import dials.parseDialCategoryParameters
import dials.parseDialParameterValue
import dials.parseDialParameters
import dials.parseDialSearchForms

import functional.Either
import functional.IO
import functional.State
import functional.andThen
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

import okhttp3.Response

import units.Timestamp
import units.days
import units.isOlderThan

fun loadVersion(
    version:State<PropError, VersionDB>?,
    now:()->Timestamp,
    http: (Http) -> Either<HttpError, Response>,
    userStore:UserStore,
    auth: Triple<ApiData, InstanceId, LoginType>,
    insertFunction: (
        List<DialParameter>,
        List<DialCategory>,
        List<DialCategoryParameter>,
        List<DialParameterValue>,
        List<DialParameterCorrelation>,
        List<DialSearchForm>
    ) -> Either<PropError, Boolean>,
    init:AppEvent
): Pair<State<*, *>, IO<AppEvent>> {
    // The predicate reads now() when it runs, and the action calls now() again to stamp the
    // freshly parsed version, so the two timestamps can differ.
    return load(version,{ it.fetchedAt.isOlderThan(1.days, now()) },io {
        // Reloads all dial tables when the server version differs from the stored one
        (::ActualVersionOfDBLoaded % init)(
            runHttp(
                checkVersion(auth),
                http,
                ::parseVersion % now()
            ) andThen { v ->
                userStore.getDBVersion() andThen { currentVersion ->
                    if (v.version != currentVersion) {
                        // Downloads are nested on each previous value in this order: parameters,
                        // categories, parameter values, category parameters, correlations, then
                        // search forms, all requested with the server's v.version. insertFunction
                        // takes category parameters before parameter values, matching its
                        // signature, even though they are fetched the other way round.
                        runHttp(
                            dialsParameters(v.version, auth),
                            http,
                            ::parseDialParameters
                        ) andThen { params ->
                            runHttp(
                                dialsCategories(v.version, auth),
                                http,
                                ::parseDialCategories
                            ) andThen { categories ->
                                runHttp(
                                    dialsParameterValues(v.version, auth),
                                    http,
                                    ::parseDialParameterValue
                                ) andThen { parameterValues ->
                                    runHttp(
                                        dialsCategoryParameters(v.version, auth),
                                        http,
                                        ::parseDialCategoryParameters
                                    ) andThen { cats ->
                                        runHttp(
                                            dialsParameterCorrelations(v.version, auth),
                                            http,
                                            ::parseDialParameterCorrelations
                                        ) andThen { correlations ->
                                            runHttp(
                                                dialsSearchForms(v.version, auth),
                                                http,
                                                ::parseDialSearchForms
                                            ) andThen { forms ->
                                                insertFunction(
                                                    params.lookUpTables,
                                                    categories.lookUpTables,
                                                    cats.lookUpTables,
                                                    parameterValues.lookUpTables,
                                                    correlations.lookUpTables,
                                                    forms.lookUpTables
                                                ) andThen {
                                                    // The version is saved only after insertFunction
                                                    // yields a value, so a failed download or insert
                                                    // leaves the old version stored and a later run
                                                    // still sees a mismatch.
                                                    userStore.saveDBVersion(v.version) andThen {
                                                        // Both branches yield the server's VersionDB,
                                                        // whether the tables were reloaded or were already
                                                        // current.
                                                        value(
                                                            v
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else value(v)
                }
            }
        )
    })
}

/**
 * Receives now before the JSON so that `% now()` can fix it before runHttp supplies the response.
 * It reads code and status from the top level, and version, project and type from data.
 */
private fun parseVersion(now: Timestamp, json: Json): Either<PropError, VersionDB> {
    val parsed: Either<JsonNotParsed, VersionDB> = try {
        value(
            VersionDB(
                now,
                code = json["code"].int,
                status = json["status"].string,
                version = json["data"]["version"].string,
                project = json["data"]["project"].string,
                type = json["data"]["type"].string
            )
        )
    } catch (e: ElementNotParsed) {
        // A null exception message becomes an empty cause string.
        error(JsonNotParsed(json.toString(), e.message ?: ""))
    } catch (e: Exception) {
        // Any other exception is also turned into a parse error, with the exception class in the
        // cause, instead of propagating.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Maps JsonNotParsed to PropError.Parsing, logging the cause with a "Parse Error:" prefix and
    // keeping the raw JSON text.
    return when (parsed) {
        is Either.Error -> Either.Error(
            PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json)
        )
        is Either.Value -> parsed
    }
}
