/*
 * Fetches the account's user info and parses the JSON reply into UsersInfo. loadUserInfo builds an
 * IO that sends api.userInfo with the auth triple through the supplied http function and
 * parseUserInfo. It wraps the outcome in AppEvent.ObservUserInfo together with the initial event.
 * That IO is handed to load on the current, possibly null, state, which gives back a loading state
 * paired with the IO. parseUserInfo turns any failure into PropError.Parsing.
 */
package model.advertisements

import api.PropError
import app.AppEvent
import common.extensions.log
import functional.Either
import functional.IO
import functional.State
import functional.error
import functional.io
import functional.rem
import functional.value
import http.Http
import http.HttpError
import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.exists
import json.get
import json.int
import json.nullArray
import json.nullInt
import json.nullString
import json.string
import login.ApiData
import login.InstanceId
import login.LoginType
import okhttp3.Response
import unnamed.load
import unnamed.runHttp

fun loadUserInfo(userInfo: State<PropError, UsersInfo>?, auth: Triple<ApiData, InstanceId, LoginType>, http: (Http) -> Either<HttpError, Response>, initial: AppEvent): Pair<State.Loading, IO<AppEvent>> = userInfo.load(
        io {
            // the initial event is bound first, the parsed result second
            api.userInfo(auth)
                .runHttp(http, ::parseUserInfo)
                .let(AppEvent::ObservUserInfo % initial)
        }
    )

/**
 * Exceptions thrown while reading become JsonNotParsed in the catch branches; the final when
 * rewraps that as PropError.Parsing, holding the logged cause and the raw JSON.
 */
fun parseUserInfo(json: Json): Either<PropError, UsersInfo> = when (val parsed = try {
    UsersInfo(
        code = json["code"].int,
        status = json["status"].string,
        data = UserInfo(
            name = json["data"]["name"].string,
            gdprRemoveUrl = if (json["data"]["gdprRemoveUrl"].exists()) json["data"]["gdprRemoveUrl"].nullString  else null,
            gdprExportUrl = if (json["data"]["gdprExportUrl"].exists()) json["data"]["gdprExportUrl"].nullString  else null,
            addresses = json["data"]["addresses"].nullArray?.map {
                // Every address field uses a nullable accessor, and a missing addresses or
                // contacts array yields an empty list rather than an error.
                UserAddresses(
                    idAddress = it["idAddress"].nullInt,
                    idLocation = it["idLocation"].nullString,
                    idContact = it["idContact"].nullInt,
                    type = it["type"].nullInt,
                    value = it["value"].nullString,
                    zip = it["zip"].nullString,
                    street = it["street"].nullString,
                    streetNo = it["streetNo"].nullString,
                    contacts = it["contacts"].nullArray?.map {
                        // The contact id is read from the "idContacts" key, not "idContact".
                        UserContact(
                            idContact = it["idContacts"].nullInt,
                            value = it["value"].nullString,
                            type = it["type"].nullInt
                        )
                    } ?:emptyList()
                )
            }?: emptyList()
        )


    ).value()
} catch (e: ElementNotParsed) {
    // A null exception message is replaced with an empty string.
    JsonNotParsed(json.toString(), e.message ?: "").error()
} catch (e: Exception) {
    // Any other exception keeps its class name and message in the cause text.
    JsonNotParsed(json.toString(), "Parsing failed with ${e::class.java}. ${e.message}").error()
}) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
}
