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
import json.getString

/**
 * Code and status are top-level fields, while version sits under "data". Any failing row rejects
 * the whole response.
 */
fun parseDialParameterValue(json: Json): Either<PropError, DialParameterValues> {
  val parsed: Either<JsonNotParsed, DialParameterValues> = try {
    value(
      DialParameterValues(
        code = json.get("code").getInt(),
        status = json.get("status").getString(),
        version = json.get("data").get("version").getString(),
        lookUpTables = json.get("data").get("lookuptables").getArray().map {
          // newName and name are both read from the "name" key, so they hold the same text.
          DialParameterValue(
            idParam = it.get("idParam").getInt(),
            idVal = it.get("idVal").getInt(),
            idParent = it.get("idParent").getInt(),
            idOrder = it.get("idOrder").getInt(),
            name = it.get("name").getString(),
            newName = it.get("name").getString(),
            level = it.get("level").getInt()
          )
        }
      )
    )
  } catch (e: ElementNotParsed) {
    // A null message gives an empty cause string.
    error(JsonNotParsed(json.toString(), e.message ?: ""))
  } catch (e: Exception) {
    // Catches anything else the getters throw, recording the exception class.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }
  // Parse failures are logged and reported as PropError.Parsing.
  return when (parsed) {
    is Either.Error -> Either.Error(PropError.Parsing(parsed.value.cause.log("Parse Error:"), parsed.value.json))
    is Either.Value -> parsed
  }
}
