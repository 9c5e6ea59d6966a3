package dials

import api.PropError

import common.extensions.log

import functional.Either
import functional.error
import functional.value

import json.ElementNotParsed
import json.Json
import json.JsonNotParsed
import json.exists
import json.get
import json.getArray
import json.getGsonObject
import json.getInt
import json.getNullInt
import json.getNullString
import json.getString

/**
 * Builds DialSearchForms from data.lookuptables, one DialSearchForm per row.
 */
fun parseDialSearchForms(json: Json): Either<PropError, DialSearchForms> {
    val parsed: Either<JsonNotParsed, DialSearchForms> = try{
        // idParam, group, value and step use nullable getters and may yield null. bounds is kept
        // as the JSON text of its object, or null when absent.
        value(DialSearchForms(
                code           = json.get("code").getInt(),
                status         =  json.get("status").getString(),
                version        =  json.get("data")["version"].getString(),
                lookUpTables = json.get("data")["lookuptables"].getArray().map{ item ->
                    DialSearchForm(
                            idCategory  =  item["idCategory"].getInt(),
                            display     =  item["display"].getInt(),
                            type        =  item["type"].getInt(),
                            label       =  item["label"].getString(),
                            idParam     =  item["idParam"].getNullInt(),
                            input       =  item["input"].getString(),
                            group       =  item["group"].getNullString(),
                            order       =  item["order"].getInt(),
                            value       =  item["value"].getNullInt(),
                            step        =  item["step"].getNullInt(),
                            bounds      =  if(item["bounds"].exists()) item["bounds"].getGsonObject().toString() else null
                    )
                }
        ))
    }catch (e: ElementNotParsed){
        // A null exception message becomes an empty cause string.
        error(JsonNotParsed(json.toString(),e.message ?: ""))
    }catch (e: Exception){
        // Any other exception, including one from a single bad item, fails the whole parse.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Parsing failures are logged and reported as PropError.Parsing
    return when (parsed) {
        is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
        is Either.Value -> parsed
    }
}
