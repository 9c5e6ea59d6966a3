/*
 * Parses a search-form JSON response into DialSearchForms, or into a PropError when any required
 * field is missing or malformed. It takes the same try, catch and when path as the dial-parameter
 * parser. Unlike that parser, rows carry optional fields: idParam, group, value and step are read
 * with nullable accessors, and bounds is kept as raw text.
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
import json.exists
import json.get
import json.array
import json.gsonObject
import json.int
import json.nullInt
import json.nullString
import json.string

/**
 * Builds DialSearchForms from data.lookuptables, one DialSearchForm per row.
 */
fun parseDialSearchForms(json: Json): Either<PropError, DialSearchForms> {
    // One bad row fails the whole parse, and no partial list is returned. Only the nullable fields
    // and bounds may be absent without failing.
    val parsed: Either<JsonNotParsed, DialSearchForms> = try{
        // bounds stays null when absent. When present, the toString text of its object is stored,
        // so DialSearchForm receives it as a String and not as a structure.
        value(DialSearchForms(
                code           = json.get("code").int,
                status         =  json.get("status").string,
                version        =  json.get("data")["version"].string,
                lookUpTables = json.get("data")["lookuptables"].array.map{ item ->
                    DialSearchForm(
                            idCategory  =  item["idCategory"].int,
                            display     =  item["display"].int,
                            type        =  item["type"].int,
                            label       =  item["label"].string,
                            idParam     =  item["idParam"].nullInt,
                            input       =  item["input"].string,
                            group       =  item["group"].nullString,
                            order       =  item["order"].int,
                            value       =  item["value"].nullInt,
                            step        =  item["step"].nullInt,
                            bounds      =  if(item["bounds"].exists()) item["bounds"].gsonObject.toString() else null
                    )
                }
        ))
    }catch (e: ElementNotParsed){
        // An ElementNotParsed without a message gives an empty cause.
        error(JsonNotParsed(json.toString(),e.message ?: ""))
    }catch (e: Exception){
        // Other exceptions keep their class and message in the cause text.
        error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
    }
    // Parsing failures are logged and reported as PropError.Parsing
    return when (parsed) {
        is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
        is Either.Value -> parsed
    }
}
