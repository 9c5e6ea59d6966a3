/*
 * Parses a JSON response into DialParameterCorrelations, with code, status, data.version and one
 * DialParameterCorrelation per entry of data.lookuptables; any failure becomes a logged
 * PropError.Parsing.
 */
package unnamed

import api.PropError
import common.extensions.log
import functional.Either
import functional.error
import functional.value
import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.get
import json.array
import json.int
import json.string

fun parseDialParameterCorrelations(json: Json): Either<PropError, DialParameterCorrelations> {
    val parsed: Either<JsonNotParsed, DialParameterCorrelations> = try {
        value(DialParameterCorrelations(json["code"].int, json["status"].string,
                json["data"]["version"].string,
                json["data"]["lookuptables"].array.map {
                    DialParameterCorrelation(it["idParam"].int, it["idVal"].int, it["corelationIdParam"].int)
                }
        ))
    } catch (e: ElementNotParsed) {
        // A missing or mistyped element keeps the raw JSON text and the exception message, using
        // "" when there is no message.
        error(JsonNotParsed(json.toString(), e.message ?: ""))
    } catch (e: Exception) {
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // The cause is logged with a "Parse Error:" prefix before it is wrapped.
    return parsed.mapLeft { PropError.Parsing(it.cause.log("Parse Error:"), it.json) }
}
