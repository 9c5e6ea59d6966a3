/*
 * Turns a dial-parameter JSON response into DialParameters or a PropError. The try block reads
 * code, status, data.version and every data.lookuptables row. Either catch turns a failure into a
 * JsonNotParsed that holds the raw JSON text, and the final when maps it to the caller's PropError
 * type.
 */
package dials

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

fun parseDialParameters(json: Json): Either<PropError, DialParameters> {
    val parsed: Either<JsonNotParsed, DialParameters> = try{
        // A single malformed entry fails the whole result; nothing partial is returned. isGlobal is
        // true only when it equals exactly 1.
        value(DialParameters(
                code            = json.get("code").int,
                status          = json.get("status").string,
                version         = json.get("data")["version"].string,
                lookUpTables = json.get("data")["lookuptables"].array.map{ item ->
                    DialParameter(
                            idParam = item["idParam"].int,
                            name    = item["name"].string,
                            unitLabel = item["unitLabel"].string,
                            type    = item["type"].int,
                            isGlobal = item["isGlobal"].int == 1
                    )
                }
        ))
    }catch (e: ElementNotParsed){
        // An ElementNotParsed without a message gives an empty cause string rather than null.
        error(JsonNotParsed(json.toString(),e.message ?: ""))
    }catch (e: Exception){
        // Any other exception is kept with its class name and message in the cause text, so the
        // log still shows what failed.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Parsing failures are logged and reported as PropError.Parsing
    return when (parsed) {
        is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
        is Either.Value -> parsed
    }
}
