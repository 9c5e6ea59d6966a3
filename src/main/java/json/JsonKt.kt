/*
 * Reads typed values out of a Gson tree through Json handles: JsonRoot wraps an element, and each
 * get(key) only adds a JsonPath link. Nothing is looked up until an accessor runs getElement,
 * which walks the chain down from the root. The plain accessors throw ElementNotParsed naming the
 * key path and actual value, and parse turns that, or any other exception, into an Either error.
 * The null-prefixed accessors and exists give null or false when the read fails. json runs a
 * JsonBuilder block and returns the text.
 */
package json

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import functional.Either
import functional.error
import functional.value

public fun json(block: JsonBuilder.() -> Unit): String {
  val builder = JsonBuilder()
  builder.block()
  return builder.toString()
}

public fun <T> parse(json: Json, action: () -> T): Either<JsonNotParsed, T> =
  try {
    value(action())
  } catch (parsed: ElementNotParsed) {
    // The accessor's message already names the key path and value, so it is kept as is.
    error(JsonNotParsed(json.toString(), parsed.message ?: ""))
  } catch (e: Exception) {
    // Any other exception is reported by its class and message.
    error(JsonNotParsed(json.toString(), "Parsing failed with ${e.javaClass}. ${e.message}"))
  }

public val JsonElement.json: Json
  get() = JsonRoot(this)

public operator fun Json.get(key: String): Json =
  JsonPath(this, key)

public operator fun JsonElement.get(key: String): Json =
  JsonPath(JsonRoot(this), key)

public val Json.gsonObject: JsonObject
  get() = value { it.asJsonObject }

public val Json.gsonArray: JsonArray
  get() = value { it.asJsonArray }

public fun Json.isObject(): Boolean =
  getElement(this).isJsonObject

public val Json.string: String
  get() = value { it.asString }

public val Json.int: Int
  get() = value { it.asInt }

public val Json.long: Long
  get() = value { it.asLong }

public val Json.bool: Boolean
  get() = value { it.asBoolean }

public val Json.double: Double
  get() = value { it.asDouble }

public val Json.float: Float
  get() = value { it.asFloat }

public val Json.array: List<Json>
  get() = value { it.asJsonArray }.map { JsonRoot(it) }

/**
 * Member values in the object's entry order, with the keys dropped.
 */
public val Json.values: List<Json>
  get() = value { it.asJsonObject }.entrySet().map { JsonRoot(it.value) }

public val Json.nullString: String?
  get() = try {
    getElement(this).asString
  } catch (e: Exception) {
    null
  }

public val Json.nullBoolean: Boolean?
  get() = try {
    getElement(this).asBoolean
  } catch (e: Exception) {
    null
  }

public val Json.nullInt: Int?
  get() = try {
    getElement(this).asInt
  } catch (e: Exception) {
    null
  }

public val Json.nullLong: Long?
  get() = try {
    getElement(this).asLong
  } catch (e: Exception) {
    null
  }

/**
 * array throws ElementNotParsed on a missing or non-array value, which is caught here.
 */
public val Json.nullArray: List<Json>?
  get() = try {
    array
  } catch (e: Exception) {
    null
  }

public fun Json.exists(): Boolean =
  try {
    !getElement(this).isJsonNull
  } catch (e: Exception) {
    false
  }

/**
 * Recurses up to the root, requiring each parent to be an object; a missing key yields no element,
 * so any later call on the result throws.
 */
private fun getElement(json: Json): JsonElement =
  when (json) {
    is JsonPath -> getElement(json.parent).asJsonObject.get(json.key)
    is JsonRoot -> json.element
    else -> throw RuntimeException()
  }

/**
 * Any failure, whether a missing key or a wrong type, is rethrown as ElementNotParsed; for example
 * root["a"]["b"] on {"a":{}} reports key 'a/b' with "key not found".
 */
private inline fun <R> Json.value(done: (JsonElement) -> R): R =
  try {
    done(getElement(this))
  } catch (e: Exception) {
    throw ElementNotParsed("Failed to parse key '${keyPath()}', actual value: ${elementToString()}")
  }

private fun Json.elementToString(): String =
  try {
    getElement(this).toString()
  } catch (e: Exception) {
    "key not found"
  }

// Builds the slash-separated key path from the root down to this element.
private tailrec fun Json.keyPath(keys: List<String> = emptyList()): String =
  when (this) {
    is JsonPath -> parent.keyPath(listOf(key) + keys)
    is JsonRoot -> keys.joinToString("/")
    else -> throw RuntimeException()
  }

/**
 * Gives the element's serialized JSON text, so a string value keeps its quotes.
 */
public val JsonElement.nullString: String?
  get() = try {
    toString()
  } catch (e: Exception) {
    null
  }
