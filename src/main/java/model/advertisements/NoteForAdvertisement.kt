/*
 * Sends a note for a favourited advertisement and turns the server's JSON reply into
 * NotesForFavourites. updateNoteInFavourite puts the HTTP call inside an io block passed to load.
 * runHttp decodes the response with parseNoteToFavourites, and the result becomes an
 * ObservUpdateNoteInFav event.
 */
package model.advertisements

import api.PropError
import api.updateNoteToFavourite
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
import json.int
import json.nullString
import json.string
import login.ApiData
import login.InstanceId
import login.LoginType
import okhttp3.Response
import unnamed.load
import unnamed.runHttp

/**
 * The request is only described here, and it runs when the returned IO is executed.
 */
fun updateNoteInFavourite(
    notes: State<PropError, NotesForFavourites>?,
    id: AdvertisementId,
    note: String,
    auth: Triple<ApiData, InstanceId, LoginType>,
    http: (Http) -> Either<HttpError, Response>,
    initial: AppEvent
): Pair<State.Loading, IO<AppEvent>> {
    return notes.load(
        io {
            // Partially apply the event constructor with the initial event and id, then feed it the parsed result
            (AppEvent::ObservUpdateNoteInFav % initial % id)(
                runHttp(
                    updateNoteToFavourite(id, note, auth),
                    http,
                    ::parseNoteToFavourites
                )
            )
        }
    )
}

fun parseNoteToFavourites(json: Json): Either<PropError, NotesForFavourites> {
    // Both catch paths produce JsonNotParsed, so the mapping below handles one error shape.
    val parsedResult: Either<JsonNotParsed, NotesForFavourites> = try {
        NotesForFavourites(
            code = json.get("code").int,
            status = json.get("status").string,
            note = json.get("data").get("note").nullString
        ).value()
    } catch (exception: ElementNotParsed) {
        // A null exception message becomes an empty string.
        JsonNotParsed(json.toString(), exception.message ?: "").error()
    } catch (exception: Exception) {
        // Any other exception is recorded with its class and message.
        JsonNotParsed(
            json.toString(),
            "Parsing failed with ${exception.javaClass}. ${exception.message}"
        ).error()
    }
    return when (parsedResult) {
        is Either.Error -> parsedResult.value.run {
            // The cause is logged, then wrapped with the raw JSON text in PropError.Parsing.
            Either.Error(PropError.Parsing(cause.log("Parse Error:"), this.json))
        }
        is Either.Value -> parsedResult
    }
}
