/*
 * Turns a category parameters JSON response into DialCategoryParameters, taking code and status
 * from the top level and version and the lookuptables array from under data. Failures are logged
 * and returned as PropError.Parsing rather than thrown.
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
import json.nullInt
import json.string

/**
 * All reads sit in one try block, so a single missing key in any entry makes the whole call return
 * Either.Error.
 */
fun parseDialCategoryParameters(json: Json): Either<PropError, DialCategoryParameters> {
  val parsed: Either<JsonNotParsed, DialCategoryParameters> = try {
    value(
      DialCategoryParameters(
        code = json.get("code").int,
        status = json.get("status").string,
        version = json.get("data").get("version").string,
        lookUpTables = json
          .get("data")
          .get("lookuptables")
          .array
          .map {
            // Key idParam feeds idParameter and idOrder feeds inOrder; mandatory is true only for
            // 1, so 0 or 2 give false; idOrderAdd and displayAdd use nullInt, unlike the rest.
            DialCategoryParameter(
              idCategory = it.get("idCategory").int,
              idParameter = it.get("idParam").int,
              param = it.get("param").int,
              mandatory = it.get("mandatory").int == 1,
              inOrder = it.get("idOrder").int,
              inOrderAdd = it.get("idOrderAdd").nullInt,
              displayAdd = it.get("displayAdd").nullInt
            )
          }
      )
    )
  } catch (e: ElementNotParsed) {
    error(JsonNotParsed(json.toString(), e.message ?: ""))
  } catch (e: Exception) {
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // Parse failures are logged and reported as PropError.Parsing.
  return when (parsed) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
  }
}
