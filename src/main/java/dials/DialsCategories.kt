/*
 * Turns a dial categories JSON response into DialCategories, reading code and status from the top
 * level and version and the lookuptables array from under data. Any read failure becomes a logged
 * PropError.Parsing instead of a thrown exception.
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
import json.bool
import json.int
import json.string

/**
 * Returns Either.Value with every table entry mapped, or Either.Error; one bad entry fails the
 * whole result, so no partial list comes back.
 */
fun parseDialCategories(json: Json): Either<PropError, DialCategories> {
  val parsed: Either<JsonNotParsed, DialCategories> = try {
    value(
      DialCategories(
        code = json.get("code").int,
        status = json.get("status").string,
        version = json.get("data").get("version").string,
        lookUpTables = json
          .get("data")
          .get("lookuptables")
          .array
          .map {
            // idGroup is read from the same "idParent" key as idParent. The symlink key is
            // spelled "idSymlink".
            DialCategory(
              idCategory = it.get("idCategory").int,
              idParent = it.get("idParent").int,
              idOrder = it.get("idOrder").int,
              idGroup = it.get("idParent").int,
              idSymlink = it.get("idSymlink").int,
              homePage = it.get("homePage").bool,
              name = it.get("name").string
            )
          }
      )
    )
  } catch (e: ElementNotParsed) {
    // Missing or mistyped elements keep their own message, or empty text if it has none.
    error(JsonNotParsed(json.toString(), e.message ?: ""))
  } catch (e: Exception) {
    // Any other exception is caught too, with its class put ahead of its message.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // Parse failures are logged and reported as PropError.Parsing.
  return when (parsed) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
  }
}
