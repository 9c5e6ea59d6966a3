package json

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The accessors of JsonKt.kt in the getter form the callers use: json["id"].getInt().
 */
fun Json.getInt(): Int = int
fun Json.getString(): String = string
fun Json.getNullString(): String? = nullString
fun Json.getNullInt(): Int? = nullInt
fun Json.getArray(): List<Json> = array
fun Json.getNullArray(): List<Json>? = nullArray
fun Json.getDouble(): Double = double
fun Json.getBool(): Boolean = bool
fun Json.getGsonObject(): JsonObject = gsonObject
fun JsonElement.getNullString(): String? = nullString

val Json.exists: Boolean
    get() = exists()
