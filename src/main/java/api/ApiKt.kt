/*
 * Builds endpoint URLs from the current ServiceConstants service and turns responses into Either
 * results. propResponse yields a Json root or a PropError, and parse runs an extraction on that
 * Json, folding every failure into PropError.Parsing.
 */
@file:JvmName("ApiKt")

package api

import com.google.gson.JsonParser
import common.extensions.log
import functional.Either
import functional.error
import functional.value
import http.HttpError
import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.JsonRoot
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response

/**
 * Plain string concatenation appends the path with no separator added, and toHttpUrl throws if the
 * result is not a valid URL.
 */
fun server(path: String): HttpUrl = (ServiceConstants.apiService.apiBaseUrl + path).toHttpUrl()

fun loginServer(path: String): HttpUrl = (ServiceConstants.apiService.apiLoginServerUrl + path).toHttpUrl()

fun propResponse(response: Either<HttpError, Response>): Either<PropError, Json> = when (response) {
    is Either.Error -> PropError.Http(response.value).error()
    is Either.Value -> {
        try {
            // A null body makes the !! throw, and the catch below turns that into a Parsing error
            // like any other parse failure.
            JsonRoot(JsonParser().parse(response.value.body!!.string())).value()
        } catch (e: Exception) {
            PropError.Parsing(e.message ?: "", "").error()
        }
    }
}

fun <T> Json.parse(action: () -> T): Either<PropError, T> {
    val either: Either<JsonNotParsed, T> = try {action().value()
    } catch (e: ElementNotParsed) {
        // ElementNotParsed is caught first so its own message is kept, while other exceptions get
        // their class and message.
        JsonNotParsed(this.toString(), e.message ?: "").error()
    } catch (e: Exception) {
        JsonNotParsed(this.toString(), "Parsing failed with ${e.javaClass}. ${e.message}").error()
    }
    return when (either) {
        is Either.Error -> PropError.Parsing(either.value.cause.log("Parse Error:"), either.value.json).error()
        is Either.Value -> either
    }
}
