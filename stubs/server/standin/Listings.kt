/*
 * Parses one JSON object with Gson and builds its lookup maps once in the constructor, so a
 * missing top-level key fails there and every field, startTime included, stays fixed afterwards.
 * ancestors follows parent ids upward until one is not found. search keeps the adverts for which
 * every filter key present in matches passes, with an empty category or location list counting as
 * absent, then sorts them by the order key. Advert times are startTime minus whole hours, and they
 * are formatted under a lock because one SimpleDateFormat is shared. int and ints accept numbers
 * or numeric strings, and ints and asObj also parse JSON text sent as a string.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stand-in for the listings API's data: the catalogue (lookup tables and the location tree) and the
 * adverts, read from listings.json beside this file, with the searches the API runs over them.
 */

class Gps(val lat: Double, val lon: Double)

class Loc(val id: Int, val parent: Int, val level: Int, val name: String, val lat: Double, val lon: Double)

class Seller(
        val hash: String,
        val name: String,
        val isFirm: Boolean,
        val rating: JsonObject,
        val address: JsonObject,
        val contacts: JsonArray,
        val brokers: JsonObject?
)

class Project(
        val id: Int,
        val title: String,
        val state: String,
        val price: String,
        val dateCompletion: String?,
        val location: Int
)

class Advert(
        val id: Int,
        val category: Int,
        val type: Int,
        val title: String,
        val content: String,
        val contentExtend: String,
        val contentOptions: String,
        val price: Int,
        val area: Int,
        val condition: Int,
        val location: Int,
        val street: String,
        val hoursCreated: Int,
        val hoursUpdated: Int,
        val gps: Gps?,
        val photos: Int,
        val seller: String,
        val display: String?,
        val privatePromo: Boolean,
        val highlight: Boolean,
        val discountPercent: Int,
        val videos: JsonArray?,
        val active: Boolean?,
        val streetview: JsonObject?,
        val project: Int?
) {
    val isActive get() = active != false
}

/** The parsed data file. */
class Listings(json: JsonObject) {
    private val gson = Gson()
    val version: String = json["version"].asString
    val project: String = json["project"].asString
    val type: String = json["type"].asString
    val users: JsonArray = json["users"].asJsonArray
    val facebookUser: JsonObject = json["facebookUser"].asJsonObject
    val staticPages: JsonObject = json["staticPages"].asJsonObject
    val categories: JsonArray = json["categories"].asJsonArray
    val parameters: JsonArray = json["parameters"].asJsonArray
    val categoryParameters: JsonArray = json["categoryParameters"].asJsonArray
    val parameterCorelations: JsonArray = json["parameterCorelations"].asJsonArray
    val searchForm: JsonArray = json["searchForm"].asJsonArray
    val locations: List<Loc> = json["locations"].asJsonArray.map { gson.fromJson(it, Loc::class.java) }
    val sellers: List<Seller> = json["sellers"].asJsonArray.map { gson.fromJson(it, Seller::class.java) }
    val projects: List<Project> = json["projects"].asJsonArray.map { gson.fromJson(it, Project::class.java) }
    val adverts: List<Advert> = json["adverts"].asJsonArray.map { gson.fromJson(it, Advert::class.java) }

    /** The location tree goes to the app as the values of parameter 102. */
    val parameterValues: JsonArray = JsonArray().apply {
        json["parameterValues"].asJsonArray.forEach { add(it) }
        locations.forEachIndexed { i, l ->
            add(obj("idParam" to 102, "idVal" to l.id, "idParent" to l.parent, "idOrder" to i + 1, "level" to l.level, "name" to l.name))
        }
    }

    private val locById = locations.associateBy { it.id }
    val categoryParent: Map<Int, Int> = categories.associate { it.asJsonObject["idCategory"].asInt to it.asJsonObject["idParent"].asInt }
    val categoryName: Map<Int, String> = categories.associate { it.asJsonObject["idCategory"].asInt to it.asJsonObject["name"].asString }
    val valueName: Map<Pair<Int, Int>, String> = parameterValues.associate {
        val o = it.asJsonObject
        (o["idParam"].asInt to o["idVal"].asInt) to o["name"].asString
    }
    val sellerByHash = sellers.associateBy { it.hash }
    val advertById = adverts.associateBy { it.id }
    val projectById = projects.associateBy { it.id }

    /** Seconds; the adverts' ages in the data file count back from when the server started. */
    val startTime = System.currentTimeMillis() / 1000

    fun loc(id: Int): Loc? = locById[id]

    /** The location and all the locations above it. */
    fun ancestors(id: Int): List<Int> = generateSequence(locById[id]) { locById[it.parent] }.map { it.id }.toList()

    fun district(a: Advert): Loc? = ancestors(a.location).mapNotNull { locById[it] }.firstOrNull { it.level == 2 }

    fun created(a: Advert) = startTime - a.hoursCreated * 3600L
    fun updated(a: Advert) = startTime - a.hoursUpdated * 3600L

    /** The advert's map position: its own point, or its town's centre when it has none. */
    fun position(a: Advert): Gps = a.gps ?: locById.getValue(a.location).let { Gps(it.lat, it.lon) }

    // ---- searching

    /**
     * Does the advert match the filter object the app sends (keys are the search form inputs)?
     * Unknown keys are ignored.
     */
    fun matches(a: Advert, filter: JsonObject): Boolean {
        filter.ints("category")?.takeIf { it.isNotEmpty() }?.let { cats ->
            if (a.category !in cats && categoryParent[a.category] !in cats) return false
        }
        filter.ints("location")?.takeIf { it.isNotEmpty() }?.let { ids ->
            val km = filter.int("distance") ?: 0
            val inside = ancestors(a.location).any { it in ids }
            val near = km > 0 && ids.mapNotNull { locById[it] }.any { distanceKm(position(a), Gps(it.lat, it.lon)) <= km }
            if (!inside && !near) return false
        }
        filter.int("param3")?.let { if (a.type != it) return false }
        filter.int("param7")?.let { if (a.condition != it) return false }
        filter.int("param10")?.let { if ((if (sellerByHash[a.seller]?.isFirm == true) 2 else 1) != it) return false }
        if (!inRange(a.price, filter["param1"])) return false
        if (!inRange(a.area, filter["param11"])) return false
        if ((filter.int("foto") ?: 0) > 0 && a.photos == 0) return false
        filter.str("keyword")?.takeIf { it.isNotBlank() }?.let { keyword ->
            val text = listOf(a.title, a.content, a.street, locById[a.location]?.name ?: "").joinToString(" ")
            if (!fold(text).contains(fold(keyword.trim()))) return false
        }
        filter.ints("ids")?.let { if (a.id !in it) return false }
        filter.ints("exclude")?.let { if (a.id in it) return false }
        filter.objOrNull("project")?.ints("ids")?.let { if (a.project !in it) return false }
        return true
    }

    private fun inRange(value: Int, range: JsonElement?): Boolean {
        val r = range.asObj() ?: return true
        r.int("from")?.let { if (value < it) return false }
        r.int("to")?.let { if (value > it) return false }
        return true
    }

    /**
     * Adverts matching the filter, sorted by the app's order key (1 newest, 2 oldest, 11 most
     * expensive, 12 cheapest, 16 oldest by update, otherwise newest by update). Inactive adverts
     * only come back when asked for by id.
     */
    fun search(filter: JsonObject, order: Int?, extra: (Advert) -> Boolean = { true }): List<Advert> {
        val byIds = filter.has("ids")
        val found = adverts.filter { (it.isActive || byIds) && extra(it) && matches(it, filter) }
        val sorted = when (order) {
            1 -> found.sortedByDescending { created(it) }
            2 -> found.sortedBy { created(it) }
            11 -> found.sortedByDescending { it.price }
            12 -> found.sortedBy { it.price }
            16 -> found.sortedBy { updated(it) }
            else -> found.sortedByDescending { updated(it) }
        }
        return sorted
    }

    /** A short title for a search: its categories and locations. */
    fun searchTitle(filter: JsonObject): String? =
            ((filter.ints("category") ?: emptyList()).mapNotNull { categoryName[it] } +
                    (filter.ints("location") ?: emptyList()).mapNotNull { locById[it]?.name })
                    .takeIf { it.isNotEmpty() }?.joinToString(", ")

    /** Locations API: type letter from the level. */
    fun typeOf(l: Loc) = when (l.level) {
        0 -> "c"
        1 -> "r"
        2 -> "d"
        else -> "t"
    }

    fun levelOf(type: String?) = when (type) {
        "c" -> 0
        "r" -> 1
        "d" -> 2
        else -> 3
    }

    // ---- display

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun priceText(a: Advert): String = if (a.type == 1) "${thousands(a.price)} €" else "${thousands(a.price)} €/month"

    fun pricePerMeter(a: Advert): Int? = if (a.area > 0 && a.type == 1) Math.round(a.price.toDouble() / a.area).toInt() else null

    fun priceLines(a: Advert): List<String> = pricePerMeter(a)?.let { listOf("${thousands(it)} €/m²") } ?: emptyList()

    fun timeCreated(a: Advert): String = synchronized(dateFormat) { dateFormat.format(Date(created(a) * 1000)) }

    fun isNew(a: Advert) = a.hoursCreated <= 48

    companion object {
        fun load(): Listings = Listings(
                JsonParser.parseReader(
                        Listings::class.java.classLoader.getResourceAsStream("server/standin/listings.json")!!.reader(Charsets.UTF_8)
                ).asJsonObject
        )

        fun thousands(n: Int): String = String.format(Locale.US, "%,d", n).replace(',', ' ')

        /** Lower case without diacritics, so "kosice" finds "Košice". */
        fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase(Locale.ROOT)

        fun distanceKm(a: Gps, b: Gps): Double {
            val r = 6371.0
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLon = Math.toRadians(b.lon - a.lon)
            val h = Math.sin(dLat / 2).let { it * it } +
                    Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2).let { it * it }
            return 2 * r * Math.asin(Math.sqrt(h))
        }
    }
}

// ---- JSON helpers

/** An object from pairs; null values are left out, lists become arrays. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (k, v) -> if (v != null) add(k, element(v)) }
}

fun element(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(element(it)) } }
    else -> JsonPrimitive(v.toString())
}

/** An object, or JSON text of one (JsonBuilder sends some nested objects as strings). */
fun JsonElement?.asObj(): JsonObject? = when {
    this == null || isJsonNull -> null
    isJsonObject -> asJsonObject
    isJsonPrimitive && asString.trim().startsWith("{") -> JsonParser.parseString(asString).asJsonObject
    else -> null
}

fun JsonObject.objOrNull(key: String): JsonObject? = get(key).asObj()

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.int(key: String): Int? = try {
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.toDouble()?.toInt()
} catch (e: NumberFormatException) {
    null
}

fun JsonObject.double(key: String): Double? = str(key)?.trim()?.toDoubleOrNull()

fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.let { it == "true" || it == "1" }

/** A list of ids sent as numbers, as strings, or as the text of an array ("[]", "[1,2]"). */
fun JsonObject.ints(key: String): List<Int>? {
    val e = get(key) ?: return null
    val array = when {
        e.isJsonArray -> e.asJsonArray
        e.isJsonPrimitive && e.asString.trim().startsWith("[") -> JsonParser.parseString(e.asString).asJsonArray
        e.isJsonPrimitive -> JsonArray().apply { add(e) }
        else -> return null
    }
    return array.mapNotNull { it.takeIf { it.isJsonPrimitive }?.asString?.trim()?.toDoubleOrNull()?.toInt() }
}
