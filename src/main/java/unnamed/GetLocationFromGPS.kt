/*
 * Four loaders each build an IO effect that sends a location request through the supplied http
 * function, parses the JSON reply and wraps the result in an AppEvent. Each passes the current
 * state and that effect to load, and returns load's result as the Loading state paired with the
 * IO. Keyword and id lookups share the keyword parser. GPS and map-movement lookups share the GPS
 * parser and differ only in the event they produce. Each parser turns any thrown parse failure
 * into a PropError.Parsing that carries the logged cause and the raw JSON.
 */
package unnamed

import api.getLocationFromGps
import api.getLocationFromKeyword
import api.getLocationFromValID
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
import json.get
import json.array
import json.double
import json.int
import json.nullArray
import json.string
import login.ApiData
import login.InstanceId
import login.LoginType
import model.GPSLocation
import api.PropError
import okhttp3.Response

fun loadLocationFromKeyword(
	location: State<PropError, LocationFromKeyword>?,
	keyword: String,
	auth: Triple<ApiData, InstanceId, LoginType>,
	http: (Http) -> Either<HttpError, Response>,
	init: AppEvent
): Pair<State.Loading, IO<AppEvent>> = load(
	location,
	io {
		// The event constructor is partially applied and then given the parsed response.
		runHttp(getLocationFromKeyword(keyword, auth), http, ::parseLocationFromKeyword)
			.let(AppEvent::LocationFromKeywordLoaded % keyword % init)
	}
)

fun loadLocationFromId(
	location: State<PropError, LocationFromKeyword>?,
	ids: List<Int>,
	auth: Triple<ApiData, InstanceId, LoginType>,
	http: (Http) -> Either<HttpError, Response>,
	init: AppEvent
): Pair<State.Loading, IO<AppEvent>> = load(
	location,
	io {
		// Ids reuse the keyword parser, so this reply must have the same shape: code, status and a
		// data.locations array.
		runHttp(getLocationFromValID(ids, auth), http, ::parseLocationFromKeyword)
			.let(AppEvent::LocationFromIdsLoaded % ids % init)
	}
)

fun loadLocationFromGPS(
	location: State<PropError, LocationFromGPS>?,
	gpsLocation: GPSLocation,
	resetAfterLoad: Boolean,
	auth: Triple<ApiData, InstanceId, LoginType>,
	http: (Http) -> Either<HttpError, Response>,
	init: AppEvent
): Pair<State.Loading, IO<AppEvent>> = load(
	location,
	io {
		// The event takes init before resetAfterLoad, which is the reverse of the keyword loaders,
		// where the search input comes first.
		runHttp(getLocationFromGps(gpsLocation, auth), http, ::parseLocationFromGPS)
			.let(AppEvent::LocationFromGPSLoaded % init % resetAfterLoad)
	}
)

fun loadMapMovement(
	location: State<PropError, LocationFromGPS>?,
	gpsLocation: GPSLocation,
	resetAfterLoad: Boolean,
	auth: Triple<ApiData, InstanceId, LoginType>,
	http: (Http) -> Either<HttpError, Response>,
	init: AppEvent
): Pair<State.Loading, IO<AppEvent>> = load(
	location,
	io {
		// The request and parser are the same as in loadLocationFromGPS. Only the resulting event
		// differs.
		runHttp(getLocationFromGps(gpsLocation, auth), http, ::parseLocationFromGPS)
			.let(AppEvent::MapMovementLoaded % init % resetAfterLoad)
	}
)

private fun parseLocationFromGPS(json: Json): Either<PropError, LocationFromGPS> {
	val parsed: Either<JsonNotParsed, LocationFromGPS> = try {
		// Only the first entry of data.locations is parsed. A null or empty array gives a null
		// location rather than an error.
		LocationFromGPS(
			code = json["code"].int,
			status = json["status"].string,
			location = json["data"]["locations"]
				.nullArray?.firstOrNull()
				?.parseLocality()
		).value()
	} catch (e: ElementNotParsed) {
		// A missing exception message becomes an empty cause string.
		error(JsonNotParsed(json.toString(), e.message ?: ""))
	} catch (e: Exception) {
		// Any other exception is recorded by its class and message, so no parse failure escapes as
		// a throw.
		error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
	}
	// Only the error side is rewrapped. A successful parse passes through unchanged.
	return when (parsed) {
		is Either.Error -> Either.Error(
			PropError.Parsing(
				message = parsed.value.cause.log("Parse Error:"),
				source = parsed.value.json
			)
		)
		is Either.Value -> parsed
	}
}

private fun parseLocationFromKeyword(json: Json): Either<PropError, LocationFromKeyword> {
	val parsed: Either<JsonNotParsed, LocationFromKeyword> = try {
		// Every entry is parsed, so one malformed locality fails the whole result.
		LocationFromKeyword(
			code = json["code"].int,
			status = json["status"].string,
			location = json["data"]["locations"]
				.array.map { it.parseLocality() }
		).value()
	} catch (e: ElementNotParsed) {
		error(JsonNotParsed(json.toString(), e.message ?: ""))
	} catch (e: Exception) {
		error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
	}
	return when (parsed) {
		is Either.Error -> Either.Error(
			PropError.Parsing(
				message = parsed.value.cause.log("Parse Error:"),
				source = parsed.value.json
			)
		)
		is Either.Value -> parsed
	}
}

/**
 * A missing id, type or gps field throws here, and the calling parser catches it.
 */
private fun Json.parseLocality() = LocalityLocation(
	id = this["id"].int,
	type = this["type"].string,
	gps = LocalityGPS(
		latitude = this["gps"]["latitude"].double,
		longitude = this["gps"]["longitude"].double
	)
)
