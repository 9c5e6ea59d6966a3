/*
 * Builds request descriptions for the advertisement API, returning Http objects without sending
 * them. GET requests carry all parameters as a JSON object after "?data=", built by sessionJson.
 * POST, PUT and DELETE requests carry the same identity fields in a JSON body built by
 * sessionBody. Both builders take an ApiData, InstanceId and LoginType triple, and each request
 * adds its own fields through a builder lambda. Search filters are serialized by filterJson, while
 * saved reporters use filterReporterJson. Reporter calls first turn a ReporterAuth into that
 * triple plus an optional hash through getApiAuth.
 */
package api

import com.google.gson.JsonParser
import common.to
import http.Http
import http.jsonBody
import http.urlEncode
import json.JsonBuilder
import login.ApiData
import login.InstanceId
import login.LoginType
import model.FilterItem
import model.FirebaseToken
import model.GPSLocation
import model.HistogramParam
import model.ImageDimensions
import model.ReporterAuth
import model.ReportersHash
import model.Sort
import model.advertisements.ADVERTS_LIMIT
import model.advertisements.AdvertFromMapKey
import model.advertisements.AdvertisementId
import model.advertisements.DevelopersProjectId
import model.advertisements.MapID
import model.advertisements.ReporterId
import model.getTypeOfLocationFromZoom
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.RequestBody
import org.apache.commons.codec.binary.Base64
import properties.StaticPageTypes

/**
 * Paged advert search: the whole query (order, page, thumbnail size, limit, filter) comes from
 * advertsParameters and is appended after the "advertisements/" path.
 */
fun adverts(
        page: Int,
        filter: Map<String, FilterItem>,
        sort: Sort,
        auth: Triple<ApiData, InstanceId, LoginType>,
        dimensions: ImageDimensions
): Http.Get = Http.Get(server("advertisements/" + advertsParameters(page, filter, sort, auth, dimensions)))

/**
 * The filter text must be a JSON object with a "category" value readable as a long and a "filter"
 * element. A missing key throws when it is read, and "filter" is sent as that element's own JSON
 * text.
 */
fun adverts(filter: String, auth: Triple<ApiData, InstanceId, LoginType>): Http.Get {
    val jsonObject = JsonParser().parse(filter).asJsonObject
    return Http.Get(server("advertisements/" + sessionJson(auth) {
        "category" .. jsonObject["category"].asJsonPrimitive.asLong
        "filter" .. jsonObject["filter"].toString()
    }))
}

/**
 * Lists the user's observed adverts by page only, with no filter or thumbnail size, and sets a
 * JSON Content-Type header on the GET.
 */
fun observers(page: Int, auth: Triple<ApiData, InstanceId, LoginType>): Http.Get = Http.Get(
        server("users/advertisements/observers/" + sessionJson(auth) {
            "page" .. page
        }),
        Headers.headersOf("Content-Type", "application/json")
)

/**
 * Uses the same query as adverts, but under the path of the user identified by hash.
 */
fun sellerAdverts(
        hash: String,
        page: Int,
        filter: Map<String, FilterItem>,
        sort: Sort,
        auth: Triple<ApiData, InstanceId, LoginType>,
        dimensions: ImageDimensions
): Http.Get = Http.Get(server("users/" + hash + "/" + advertsParameters(page, filter, sort, auth, dimensions)))

/**
 * The advert id goes into the path, so the detail query carries only the session fields.
 */
fun advertDetail(
        id: AdvertisementId,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("advertisements/" + id.value + "/" + sessionJson(auth)))

/**
 * Asks for the lookup-table version, which the dials* calls below put into their paths.
 */
fun checkVersion(
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/version" + sessionJson(auth)))

/**
 * Each dials* call differs only in its path segment, which is followed by versionOfDB and the
 * session query.
 */
fun dialsCategories(
        versionOfDB: String,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/categories/" + versionOfDB + "/" + sessionJson(auth)))

fun dialsParameters(
        versionOfDB: String,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/parameters/" + versionOfDB + "/" + sessionJson(auth)))

fun dialsCategoryParameters(
        versionOfDB: String,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/categoryparameters/" + versionOfDB + "/" + sessionJson(auth)))

fun dialsParameterValues(
        versionOfDB: String,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/parametervalues/" + versionOfDB + "/" + sessionJson(auth)))

fun dialsParameterCorrelations(
        versionOfDB: String,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/parametercorelations/" + versionOfDB + "/" + sessionJson(auth)))

fun dialsSearchForms(
        versionOfDB: String,
        auth: Triple<ApiData, InstanceId, LoginType>
) = Http.Get(server("lookuptables/searchform/" + versionOfDB + "/" + sessionJson(auth)))

/**
 * The filter is nested as JSON text. Its type comes from the zoom level, and it carries the
 * coordinates and a fixed radius of 300000, with at most 2 results.
 */
fun getLocationFromGps(location: GPSLocation, auth: Triple<ApiData, InstanceId, LoginType>) = Http.Get(
        server("locations/" + sessionJson(auth) {
            "filter" .. JsonBuilder().apply {
                "type" .. location.zoom.getTypeOfLocationFromZoom()
                "lat" .. location.latitude
                "lon" .. location.longitude
                "radius" .. 300000
            }.toString()
            "limit" .. 2
        }))

/**
 * Free-text location search returning up to 100 results; the keyword goes inside the nested filter
 * text.
 */
fun getLocationFromKeyword(keyword: String, auth: Triple<ApiData, InstanceId, LoginType>) = Http.Get(
        server("locations/" + sessionJson(auth) {
            "limit" .. 100
            "filter" .. JsonBuilder().apply {
                "keyword" .. keyword
            }.toString()
        }))

/**
 * Looks up locations by numeric id, up to 100 of them, with the id list inside the nested filter
 * text.
 */
fun getLocationFromValID(ids: List<Int>, auth: Triple<ApiData, InstanceId, LoginType>) = Http.Get(
        server("locations/" + sessionJson(auth) {
            "limit" .. 100
            "filter" .. JsonBuilder().apply {
                "ids" .. ids
            }.toString()
        }))

/**
 * The enum constant's name is the last path segment, and the "?data=" query follows it with no
 * slash in between.
 */
fun staticPage(typeOfPage: StaticPageTypes, auth: Triple<ApiData, InstanceId, LoginType>) = Http.Get(
        server("static/" + typeOfPage.name + sessionJson(auth)))

fun advertsFromMap(key: AdvertFromMapKey, auth: Triple<ApiData, InstanceId, LoginType>) = Http.Get(
        server("advertisements-map/" + sessionJson(auth) {
            // With isFromMap set, location items are left out of the filter. The viewport and zoom
            // are written inside the filter object through additionalData rather than as top-level
            // fields.
            filterJson("filter", key.filter, isFromMap = true) {
                "viewport" .. JsonBuilder().apply {
                    "south-west-lat" .. key.viewport.southWestLat
                    "south-west-lon" .. key.viewport.southWestLon
                    "north-east-lat" .. key.viewport.northEastLat
                    "north-east-lon" .. key.viewport.northEastLon
                }.toString()
                "zoom" .. key.zoom.toString()
            }
        }))

/**
 * Uses the same filter as advertsFromMap with the map id added to it, while page, limit and
 * thumbnail size stay top-level fields next to "filter".
 */
fun advertsFromMapForSlider(
        key: AdvertFromMapKey,
        mapId: MapID,
        auth: Triple<ApiData, InstanceId, LoginType>,
        dimensions: ImageDimensions,
        page: Int
): Http.Get = Http.Get(
        server("advertisements-map-slider/" + sessionJson(auth) {
            // map-id, viewport and zoom land inside the filter text; "page" and the fields after
            // it are outside it.
            filterJson("filter", key.filter, isFromMap = true) {
                "map-id" .. mapId.value
                "viewport" .. JsonBuilder().apply {
                    "south-west-lat" .. key.viewport.southWestLat
                    "south-west-lon" .. key.viewport.southWestLon
                    "north-east-lat" .. key.viewport.northEastLat
                    "north-east-lon" .. key.viewport.northEastLon
                }.toString()
                "zoom" .. key.zoom.toString()
            }

            "page" .. page
            "limit" .. ADVERTS_LIMIT
            "thumb" .. Base64.encodeBase64("${dimensions.width}/${dimensions.height}/1".toByteArray())
                    .toString(Charsets.UTF_8)
        }))

/**
 * Lists the adverts of one developer project. The filter holds "project" as JSON text, which in
 * turn holds a one-element "ids" list.
 */
fun developersProjectAdds(
        page: Int,
        developersProjectId: DevelopersProjectId,
        auth: Triple<ApiData, InstanceId, LoginType>,
        dimensions: ImageDimensions
): Http.Get = Http.Get(
        server("advertisements/" + sessionJson(auth) {
            "page" .. page
            "thumb" .. Base64.encodeBase64("${dimensions.width}/${dimensions.height}/1".toByteArray())
                    .toString(Charsets.UTF_8)
            "limit" .. ADVERTS_LIMIT
            "filter" .. JsonBuilder().apply {
                "project" .. JsonBuilder().apply {
                    "ids" .. listOf(developersProjectId.value)
                }.toString()
            }.toString()
        }))

/**
 * The limit is fixed at 10, and the only filter is the multiselect's ids.
 */
fun lastAdverts(
        page: Int,
        ids: FilterItem.MultiSelect,
        sort: Sort,
        auth: Triple<ApiData, InstanceId, LoginType>,
        dimensions: ImageDimensions
): Http.Get {
    // Ids 3 and 5 give "ids":[3,5], so the filter becomes {"ids":[3,5]}. A null value gives an
    // empty "{}" filter.
    val idsText = ids.value?.let { "\"ids\":" + it.formatMultiselect() } ?: ""
    return Http.Get(
            server("advertisements/" + sessionJson(auth) {
                "page" .. page
                "thumb" .. Base64.encodeBase64("${dimensions.width}/${dimensions.height}/1".toByteArray())
                        .toString(Charsets.UTF_8)
                "limit" .. 10
                "filter" .. "{" + idsText + "}"
            }))
}

/**
 * Shared query for paged advert lists. The thumb field is the Base64 of "width/height/1", for
 * example the bytes of "320/240/1" for 320x240 images.
 */
fun advertsParameters(
        page: Int,
        filter: Map<String, FilterItem>,
        sort: Sort,
        auth: Triple<ApiData, InstanceId, LoginType>,
        dimensions: ImageDimensions
): String = sessionJson(auth) {
    // newestByActualization is sent without an order
    sort.takeIf { it != Sort.newestByActualization }?.let { s ->
        "order" .. s.key
    }
    "page" .. page
    "thumb" .. Base64.encodeBase64("${dimensions.width}/${dimensions.height}/1".toByteArray())
            .toString(Charsets.UTF_8)
    "limit" .. ADVERTS_LIMIT
    // Appended last, so "filter" follows the paging fields in the query object.
    filterJson("filter", filter)
}

/**
 * Adding and removing a favourite use the same URL and body and differ only in the HTTP method
 * (POST here, DELETE below).
 */
fun addToFavourite(advertId: AdvertisementId, auth: Triple<ApiData, InstanceId, LoginType>, firebaseToken: FirebaseToken?) = Http.Post(
        server("users/advertisements/observers/" + advertId.value),
        body = sessionBody(auth, firebaseToken)
)

fun removeFromFavourite(advertId: AdvertisementId, auth: Triple<ApiData, InstanceId, LoginType>, firebaseToken: FirebaseToken?) = Http.Delete(
        server("users/advertisements/observers/" + advertId.value),
        body = sessionBody(auth, firebaseToken)
)

/**
 * Produces the query suffix "?data=" plus JSON. Credentials come first, then app, device and
 * instance ids, and the caller's addMore fields are appended after them on the same builder.
 */
fun sessionJson(auth: Triple<ApiData, InstanceId, LoginType>, addMore: JsonBuilder.() -> Unit = {}): String {
    val apiAuth = auth.first
    val instanceId = auth.second
    val loginType = auth.third

    // Only the token and the app id are URL-encoded here, because they end up in the query string.
    // The JSON text itself is appended as JsonBuilder.toString returns it.
    return "?data=" + JsonBuilder().apply {
        // Azet logins also send the account email in Base64 under "login". Facebook and
        // unauthorized sessions send only their token.
        when (loginType) {
            is LoginType.Azet -> {
                "login" .. Base64.encodeBase64(loginType.session.email.toByteArray()).toString(Charsets.UTF_8)
                "access_token" .. loginType.session.token.value.urlEncode()
            }
            is LoginType.Facebook -> "access_token" .. loginType.token.value.urlEncode()
            is LoginType.Unauthorized -> "access_token" .. loginType.token.value.urlEncode()
        }
        "app_id" .. apiAuth.appId.urlEncode()
        "dev_id" .. apiAuth.deviceId
        "ins_id" .. instanceId.value
    }
            .apply(addMore)
            .toString()
}

/**
 * Replaces the note on an observed advert; the note is appended after the session fields in the
 * body.
 */
fun updateNoteToFavourite(advertId: AdvertisementId, note: String, auth: Triple<ApiData, InstanceId, LoginType>) = Http.Put(
        server("users/advertisements/notes/" + advertId.value),
        body = sessionBody(auth) { "note" .. note }
)

/**
 * A logged-in ReporterAuth yields a null hash here, while an unlogged one yields its stored hash,
 * and that value is handed to nn.
 */
fun getReporters(reporterAuth: ReporterAuth): Http.Get {
    val (apiAuth, hash) = reporterAuth.getApiAuth()
    return Http.Get(
            server("users/reporters" + sessionJson(apiAuth) {
                "hash".nn(hash?.value)
                "order" .. Sort.newest.key
            })
    )
}

/**
 * The reporter id goes into the path. Page defaults to 1, and the order is always newest first.
 */
fun getReportersAdverts(reporterId: ReporterId, page: Int = 1, reporterAuth: ReporterAuth): Http.Get {
    val (apiAuth, hash) = reporterAuth.getApiAuth()
    return Http.Get(
            server("users/reporters/" + (reporterId.id) + sessionJson(apiAuth) {
                "limit" .. ADVERTS_LIMIT
                "order" .. Sort.newest.key
                "page" .. page
                "hash".nn(hash?.value)
            })
    )
}

/**
 * Logged-in users have no hash, so an empty ReportersHash is sent in its place. The reporter
 * fields are appended to the session body through reportersJson.
 */
fun addReporters(
        filter: Map<String, FilterItem>,
        name: String,
        email: String?,
        reporterAuth: ReporterAuth,
        firebaseToken: FirebaseToken?,
        pushNotificationsEnabled: Boolean,
        emailNotificationsEnabled: Boolean,
        emailNotificationFrequency: Int
): Http.Post {
    val (apiAuth, hash) = reporterAuth.getApiAuth()
    return Http.Post(
            server("users/reporters"),
            body = sessionBody(apiAuth,
                    firebaseToken,
                    reportersJson(filter,
                            name,
                            email,
                            hash ?: ReportersHash(""),
                            pushNotificationsEnabled,
                            emailNotificationsEnabled,
                            emailNotificationFrequency))
    )
}

/**
 * Same body as addReporters, sent as a PUT to the reporter's own path.
 */
fun updateReporters(
        filter: Map<String, FilterItem>,
        name: String,
        email: String?,
        reporterId: ReporterId,
        reporterAuth: ReporterAuth,
        firebaseToken: FirebaseToken?,
        pushNotificationsEnabled: Boolean,
        emailNotificationsEnabled: Boolean,
        emailNotificationFrequency: Int
): Http.Put {
    val (apiAuth, hash) = reporterAuth.getApiAuth()
    return Http.Put(
            server("users/reporters/" + (reporterId.id)),
            body = sessionBody(apiAuth,
                    firebaseToken,
                    reportersJson(filter,
                            name,
                            email,
                            hash ?: ReportersHash(""),
                            pushNotificationsEnabled,
                            emailNotificationsEnabled,
                            emailNotificationFrequency))
    )
}

/**
 * Both branches target the same URL and differ only in how the body is built.
 */
fun removeReporter(reporterId: ReporterId, reporterAuth: ReporterAuth, firebaseToken: FirebaseToken?): Http.Delete {
    // The Logged branch reuses sessionBody with a triple assembled by the imported to. The
    // Unlogged branch writes its fields directly: hash, the raw token and no "login" field.
    return when (reporterAuth) {
        is ReporterAuth.Logged -> Http.Delete(
                server("users/reporters/" + (reporterId.id)),
                body = sessionBody((reporterAuth.apiData to reporterAuth.instanceId) to reporterAuth.session,
                        firebaseToken)
        )
        is ReporterAuth.Unlogged -> Http.Delete(
                server("users/reporters/" + (reporterId.id)),
                body = jsonBody {
                    "hash" .. reporterAuth.hash.value
                    "app_id" .. reporterAuth.apiData.appId
                    "dev_id" .. reporterAuth.apiData.deviceId
                    "ins_id" .. reporterAuth.instanceId.value
                    "access_token" .. reporterAuth.session.token.value
                    // reg_gcm is written only when a push token is present.
                    if (firebaseToken != null) {
                        "reg_gcm" .. firebaseToken.token
                    }
                }
        )
    }
}

/**
 * JSON body counterpart of sessionJson. The caller's fields are appended last through addMore, and
 * the firebase token is optional.
 */
fun sessionBody(
        auth: Triple<ApiData, InstanceId, LoginType>,
        firebaseToken: FirebaseToken? = null,
        addMore: JsonBuilder.() -> Unit = {}
): RequestBody {
    return jsonBody {
        val apiAuth = auth.first
        val instanceId = auth.second
        val loginType = auth.third

        "app_id" .. apiAuth.appId
        "dev_id" .. apiAuth.deviceId
        "ins_id" .. instanceId.value
        // reg_gcm is left out entirely when there is no push token.
        if (firebaseToken != null) {
            "reg_gcm" .. firebaseToken.token
        }
        // Tokens are written raw here, since a JSON body needs no URL encoding.
        when (loginType) {
            is LoginType.Azet -> {
                "login" .. Base64.encodeBase64(loginType.session.email.toByteArray()).toString(Charsets.UTF_8)
                "access_token" .. loginType.session.token.value
            }
            is LoginType.Facebook -> "access_token" .. loginType.token.value
            is LoginType.Unauthorized -> "access_token" .. loginType.token.value
        }
        // Runs after the identity fields, so extra fields follow them in the body.
        addMore(this)
    }
}

/**
 * Private account details need only the session query.
 */
fun userInfo(apiAuth: Triple<ApiData, InstanceId, LoginType>): Http.Get {
    return Http.Get(server("users/account/private/" + sessionJson(apiAuth)))
}

/**
 * Builds one counts request. Each histogram parameter becomes a JSON string with name and field,
 * and the same filter serialization as the search is used.
 */
fun getHistogram(
        name: String,
        histogram: List<HistogramParam>,
        filter: Map<String, FilterItem>,
        auth: Triple<ApiData, InstanceId, LoginType>
): Http.Get {
    // params is built as complete JSON text first, then sent below as the only element of the
    // "counts" list.
    val params = JsonBuilder().apply {
        "name" .. name
        "histogram" .. histogram.map {
            JsonBuilder().apply {
                "name" .. it.name
                "field" .. it.field
            }.toString()
        }
        filterJson("filter", filter)
    }.toString()
    return Http.Get(server("advertisements/counts/" + sessionJson(auth) {
        "counts" .. listOf(params)
    }))
}

/**
 * Returns a builder lambda rather than JSON, so the callers can pass it to sessionBody as addMore.
 * The email is Base64-encoded and left out when null.
 */
fun reportersJson(
        filter: Map<String, FilterItem>,
        name: String,
        email: String?,
        hash: ReportersHash = ReportersHash(""),
        pushNotificationsEnabled: Boolean,
        emailNotificationsEnabled: Boolean,
        emailNotificationFrequency: Int
): JsonBuilder.() -> Unit = {
    "hash" .. hash.value
    email?.let { e -> "email" .. Base64.encodeBase64(e.toByteArray()).toString(Charsets.UTF_8) }
    "name" .. name
    "pushNotificationsEnabled" .. pushNotificationsEnabled
    "emailNotificationsEnabled" .. emailNotificationsEnabled
    "emailNotificationsFrequency" .. emailNotificationFrequency
    filterReporterJson("search", filter)
}

/**
 * Gathers the non-empty filter items into a fresh builder keyed by each item's input, runs
 * additionalData on it and stores the result under key as JSON text, not as a nested object. An
 * empty map still writes the key with an empty object.
 */
fun JsonBuilder.filterJson(
        key: String,
        filter: Map<String, FilterItem>,
        isFromMap: Boolean = false,
        additionalData: JsonBuilder.() -> Unit = {}
) {
    // A separate builder keeps the filter fields out of the outer query object.
    JsonBuilder().apply {
        filter.values.forEach {
            // Each item is skipped when its value is null. A Location is also skipped when
            // isFromMap is set, and Error items are never written.
            when (it) {
                is FilterItem.Select -> {
                    // The lambda parameter is ignored and it.value is read again, so the written
                    // value is the one just checked for null.
                    it.value?.let { _ ->
                        it.input .. it.value
                    }
                }
                is FilterItem.Location -> (if (isFromMap) null else it.valID)?.let { list ->
                    it.input .. list.map { it.toInt() }
                }
                is FilterItem.CheckBox -> it.value?.let { _ ->
                    it.input .. it.value
                }
                is FilterItem.TextInput -> it.value?.let { _ ->
                    it.input .. it.value
                }
                is FilterItem.MultiSelect -> it.value?.let { _ ->
                    it.input .. it.value.toList()
                }
                is FilterItem.NumberInput -> it.value?.let { _ ->
                    it.input .. it.value
                }
                is FilterItem.Category -> it.value?.let { _ ->
                    it.input .. it.value.map { it.second.toInt() }
                }
                is FilterItem.RangeFromTo -> (if (it.valueFrom == null && it.valueTo == null) null else it)
                        ?.let { _ ->
                            it.input .. JsonBuilder().apply {
                                // The from and to fields are written only when present: valueFrom
                                // 100 with no valueTo gives {"from":100}. When both are null, the
                                // whole item is skipped.
                                it.valueFrom?.let { _ -> "from" .. it.valueFrom }
                                it.valueTo?.let { _ -> "to" .. it.valueTo }
                            }.toString()
                        }
                is FilterItem.Error -> Unit
            }
        }
    }.apply(additionalData)
            .let {
                // The key is written on the outer receiver, not on the inner builder.
                key .. it.toString()
            }
}

/**
 * Joins the ids with commas inside brackets: [3,5] gives "[3,5]", and an empty array gives "[]".
 */
fun Array<Long>.formatMultiselect(): String {
    return "[" + joinToString(",") + "]"
}

/**
 * Unlike filterJson, an empty map writes nothing, not even the key. The result holds "category"
 * and "filter" side by side, stored under key as JSON text.
 */
fun JsonBuilder.filterReporterJson(key: String, filter: Map<String, FilterItem>) {
    if (filter.isEmpty()) {
        return
    }
    JsonBuilder().apply {
        // A "category" entry of another FilterItem type makes this cast throw. A missing entry or
        // a null value yields the text "[]".
        val category = (filter["category"] as FilterItem.Category?)?.value
                ?.map { it.second.toInt() } ?: "[]"
        "category" .. category
        "filter" .. JsonBuilder().apply {
            // Category is left out of the inner filter because it is sent separately above.
            // MultiSelect and Error items are not written either, and a Location is always written
            // with its valID list.
            filter.values.forEach {
                when (it) {
                    is FilterItem.Select -> it.value?.let { _ ->
                        it.input .. it.value
                    }
                    is FilterItem.Location -> it.input .. it.valID.map { it.toInt() }
                    is FilterItem.CheckBox -> it.value?.let { _ ->
                        it.input .. it.value
                    }
                    is FilterItem.TextInput -> it.value?.let { _ ->
                        it.input .. it.value
                    }
                    is FilterItem.NumberInput -> it.value?.let { _ ->
                        it.input .. it.value
                    }
                    is FilterItem.Category -> Unit
                    is FilterItem.RangeFromTo -> (if (it.valueFrom == null && it.valueTo == null) null else it)
                            ?.let { _ ->
                                it.input .. JsonBuilder().apply {
                                    // As in filterJson, only the range ends that are present are
                                    // written.
                                    it.valueFrom?.let { _ -> "from" .. it.valueFrom }
                                    it.valueTo?.let { _ -> "to" .. it.valueTo }
                                }.toString()
                            }
                    is FilterItem.Error -> Unit
                    is FilterItem.MultiSelect -> Unit
                }
            }
        }.toString()
    }.let {
        // The key is written on the outer receiver with the assembled JSON text.
        key .. it.toString()
    }
}

/**
 * Unlike most calls, the push token is required here. The hash is sent only for unlogged
 * reporters, since getApiAuth returns null for logged ones.
 */
fun renewNotificationToken(
        firebaseToken: FirebaseToken,
        reporterAuth: ReporterAuth
): Http.Put {
    // The hash comes from the ReporterAuth, while logoutNotifications below takes it directly from
    // its caller.
    val (apiAuth, hash) = reporterAuth.getApiAuth()
    return Http.Put(
            server("users/pushToken"),
            body = sessionBody(apiAuth, firebaseToken) {
                "hash".nn(hash?.value)
            }
    )
}

/**
 * The push token may be null, in which case sessionBody leaves out reg_gcm.
 */
fun logoutNotifications(
        firebaseToken: FirebaseToken?,
        apiAuth: Triple<ApiData, InstanceId, LoginType>,
        hash: ReportersHash?
): Http.Put = Http.Put(
        server("users/logout"),
        body = sessionBody(apiAuth, firebaseToken) {
            "hash".nn(hash?.value)
        }
)

/**
 * The URL and body are the same in both cases: PUT when isOnNotifications is true, POST otherwise.
 */
fun HttpUrl.notificationsCall(
        isOnNotifications: Boolean,
        body: RequestBody
): Http = if (isOnNotifications) Http.Put(this, body = body) else Http.Post(this, body = body)

fun advertisementPushNotifications(
        advertId: AdvertisementId,
        isOnNotifications: Boolean,
        auth: Triple<ApiData, InstanceId, LoginType>,
        firebaseToken: FirebaseToken?
): Http {
    // The subscription URL for one advert takes the method chosen by notificationsCall and a
    // session body with the optional push token.
    return server("push/observers/subscribe/" + advertId.value)
            .notificationsCall(isOnNotifications, sessionBody(auth, firebaseToken))
}

/**
 * Both branches build the same triple from the ReporterAuth's fields and differ only in the second
 * value: Logged gives a null hash, and Unlogged gives its hash.
 */
fun ReporterAuth.getApiAuth(): Pair<Triple<ApiData, InstanceId, LoginType>, ReportersHash?> {
    return when (this) {
        is ReporterAuth.Logged -> Triple(apiData, instanceId, session) to null
        is ReporterAuth.Unlogged -> Triple(apiData, instanceId, session) to hash
    }
}
