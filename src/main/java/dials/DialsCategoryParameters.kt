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
import json.getArray
import json.getInt
import json.getNullInt
import json.getString

/**
 * One bad row fails the whole parse. An empty "lookuptables" array gives an empty list.
 */
fun parseDialCategoryParameters(json: Json): Either<PropError, DialCategoryParameters> {
  val parsed: Either<JsonNotParsed, DialCategoryParameters> = try {
    value(
      DialCategoryParameters(
        code = json.get("code").getInt(),
        status = json.get("status").getString(),
        version = json.get("data").get("version").getString(),
        lookUpTables = json
          .get("data")
          .get("lookuptables")
          .getArray()
          .map {
            // mandatory is true only for 1. Zero, 2 or any other integer gives false.
            DialCategoryParameter(
              idCategory = it.get("idCategory").getInt(),
              idParameter = it.get("idParam").getInt(),
              param = it.get("param").getInt(),
              mandatory = it.get("mandatory").getInt() == 1,
              inOrder = it.get("idOrder").getInt(),
              inOrderAdd = it.get("idOrderAdd").getNullInt(),
              displayAdd = it.get("displayAdd").getNullInt()
            )
          }
      )
    )
  } catch (e: ElementNotParsed) {
    // A null message becomes an empty cause. The full input JSON is kept for the error.
    error(JsonNotParsed(json.toString(), e.message ?: ""))
  } catch (e: Exception) {
    // Listed after ElementNotParsed so that the more specific case takes precedence.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // Parse failures are logged and reported as PropError.Parsing.
  return when (parsed) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
  }
}
