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
import json.getBool
import json.getInt
import json.getString

/**
 * code and status are read from the top level, version and rows from under "data".
 */
fun parseDialCategories(json: Json): Either<PropError, DialCategories> {
  val parsed: Either<JsonNotParsed, DialCategories> = try {
    value(
      DialCategories(
        code = json.get("code").getInt(),
        status = json.get("status").getString(),
        version = json.get("data").get("version").getString(),
        lookUpTables = json
          .get("data")
          .get("lookuptables")
          .getArray()
          .map {
            // idGroup is read from the same "idParent" key as idParent. The symlink key is
            // spelled "idSymlink".
            DialCategory(
              idCategory = it.get("idCategory").getInt(),
              idParent = it.get("idParent").getInt(),
              idOrder = it.get("idOrder").getInt(),
              idGroup = it.get("idParent").getInt(),
              idSymlink = it.get("idSymlink").getInt(),
              homePage = it.get("homePage").getBool(),
              name = it.get("name").getString()
            )
          }
      )
    )
  } catch (e: ElementNotParsed) {
    // ElementNotParsed must be caught before Exception, or this branch would be unreachable.
    error(JsonNotParsed(json.toString(), e.message ?: ""))
  } catch (e: Exception) {
    // Any other throw, such as a type mismatch, keeps its class name in the cause.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // Parse failures are logged and reported as PropError.Parsing.
  return when (parsed) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
  }
}
