/*
 * Turns a parameter values JSON response into DialParameterValues, with code and status from the
 * top level and version plus the lookuptables array from under data. Errors are logged and
 * returned as PropError.Parsing instead of thrown.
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

/**
 * Each lookuptables entry becomes one DialParameterValue in array order; an entry missing idParam,
 * idVal, idParent, idOrder, name or level fails the entire parse.
 */
fun parseDialParameterValue(json: Json): Either<PropError, DialParameterValues> {
  val parsed: Either<JsonNotParsed, DialParameterValues> = try {
    value(
      DialParameterValues(
        code = json.get("code").int,
        status = json.get("status").string,
        version = json.get("data").get("version").string,
        lookUpTables = json.get("data").get("lookuptables").array.map {
          // newName and name are both read from the "name" key, so they hold the same text.
          DialParameterValue(
            idParam = it.get("idParam").int,
            idVal = it.get("idVal").int,
            idParent = it.get("idParent").int,
            idOrder = it.get("idOrder").int,
            name = it.get("name").string,
            newName = it.get("name").string,
            level = it.get("level").int
          )
        }
      )
    )
  } catch (e: ElementNotParsed) {
    // Element errors keep their message; a null message becomes empty text.
    error(JsonNotParsed(json.toString(), e.message ?: ""))
  } catch (e: Exception) {
    // Other exceptions are reported with their class name ahead of their message.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // Parse failures are logged and reported as PropError.Parsing.
  return when (parsed) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
  }
}
