/*
 * Serves each accepted connection on a daemon pool thread: it parses the request line, headers and
 * Content-Length body by hand, routes by path prefix to the placeholder photo, api or login,
 * writes one reply and closes the socket. Api and login work runs under one lock guarding all the
 * in-memory tables, such as sessions, favourites and saved searches. Login goes instance key, then
 * a nonce spent by the access-token call, then a session; every api path but auth needs an
 * unexpired session. A Failure answers its own HTTP status and body code, any other exception 400
 * MISSING_PARAMETER.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Cipher
import org.apache.commons.codec.binary.Base64

/**
 * Stand-in for the app's backend: the listings API and the login server, in one small HTTP/1.1
 * server on 127.0.0.1 (the real hosts can't be reached from here). It reads requests off the socket
 * itself: the app sends its JSON raw in the query (`?data={"page":1,…}`), which the JDK's
 * com.sun.net.httpserver refuses (400, URISyntaxException). The API answers under [apiBaseUrl]
 * (`/v1.3/`), the login server under [loginBaseUrl] (`/login/v1.0/`); point the app at them with
 * the Maven properties app.apiBaseUrl / app.apiLoginServerUrl or by setting
 * api.ServiceConstants.apiService. Data: listings.json beside this file.
 *
 * Known user (password login): user@example.com / secret123.
 * Facebook: the token System.getProperty("standin.facebook.token", "standin-facebook-token") logs in
 * "Facebook User" (facebook.user@example.com).
 * Access tokens live standin.token.ttl seconds (default 3600); an expired or unknown token answers
 * body code 301, which makes the app refresh it. [expireAccessTokens] expires them all at once.
 *
 * Run alone: `main` (port as the first argument, default 8080).
 */
class StandInServer private constructor(private val socket: ServerSocket, private val executor: ExecutorService) {

    val port: Int get() = socket.localPort
    val apiBaseUrl: String get() = "http://127.0.0.1:$port$API"
    val loginBaseUrl: String get() = "http://127.0.0.1:$port$LOGIN"

    private val data = Listings.load()
    private val random = SecureRandom()
    private val tokenTtl = System.getProperty("standin.token.ttl", "3600").toLong()
    private val facebookToken get() = System.getProperty("standin.facebook.token", "standin-facebook-token")

    /** The app id the login server knows, with its API key (the key also builds the AES IV): login.ApiData's defaults. */
    private val apps = mapOf("YOUR_APP_ID" to "YOUR_API_KEY")

    private class Session(val email: String?, val name: String?, var expires: Long)
    private class Favourite(val added: Long, var note: String? = null, var subscribed: Boolean = false)
    private class Reporter(
            val id: Int,
            val ownerEmail: String?,
            val ownerHash: String?,
            var name: String,
            var email: String,
            var push: Boolean,
            var emailEnabled: Boolean,
            var frequency: Int,
            var categories: List<Int>,
            var filter: JsonObject,
            var lastRequested: Long,
            var previousRequested: Long
    )

    private val lock = Any()
    private val instanceKeys = HashMap<String, String>()
    private val nonces = HashMap<String, String>()
    private val passwordCodes = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val favourites = HashMap<String, LinkedHashMap<Int, Favourite>>()
    private val reporters = ArrayList<Reporter>()
    private var nextReporterId = 1
    private val pushTokens = HashMap<String, String>()

    private class Failure(val http: Int, val code: Int, val status: String) : Exception(status)

    fun stop() {
        socket.close()
        executor.shutdownNow()
    }

    /** Expires every access token issued so far (the next API call answers 301). */
    fun expireAccessTokens() = synchronized(lock) { sessions.values.forEach { it.expires = 0 } }

    /** One request as read off the socket; [query] and [path] are still percent-encoded. */
    private class Exchange(val method: String, val path: String, val query: String?, val body: ByteArray)

    private fun serve(client: Socket) {
        client.use { serve(client, it.getInputStream().buffered()) }
    }

    private fun serve(client: Socket, input: InputStream) {
        val requestLine = readLine(input) ?: return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
        var read = 0
        while (read < body.size) read += input.read(body, read, body.size - read).takeIf { it >= 0 } ?: break
        val (method, target) = requestLine.split(' ')
        val (status, type, reply) = handle(Exchange(method, target.substringBefore('?'), target.substringAfter('?', "").ifEmpty { null }, body))
        val out = client.getOutputStream()
        out.write(("HTTP/1.1 $status ${if (status < 400) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
                "Content-Length: ${reply.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(reply)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.size() == 0) null else line.toString("ISO-8859-1")
            if (c == '\n'.code) return line.toString("ISO-8859-1").trimEnd('\r')
            line.write(c)
        }
    }

    /** Status, content type and body of the answer. */
    private fun handle(exchange: Exchange): Triple<Int, String, ByteArray> = try {
        when {
            exchange.path.startsWith(API + "photos/") -> Triple(200, "image/png", PLACEHOLDER_PNG)
            exchange.path.startsWith(API) -> json(200, synchronized(lock) { api(exchange, exchange.path.removePrefix(API)) })
            exchange.path.startsWith(LOGIN) -> json(200, synchronized(lock) { login(exchange.path.removePrefix(LOGIN), body(exchange)) })
            else -> throw Failure(404, 100, "NOT_FOUND")
        }
    } catch (f: Failure) {
        json(f.http, obj("code" to f.code, "status" to f.status))
    } catch (e: Exception) {
        e.printStackTrace()
        json(400, obj("code" to 104, "status" to "MISSING_PARAMETER"))
    }

    private fun json(status: Int, body: JsonElement) =
            Triple(status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun ok(data: Any? = null) = obj("code" to 200, "status" to "OK", "data" to data)

    /** The POST/PUT/DELETE body, or `{}`. */
    private fun body(exchange: Exchange): JsonObject =
            exchange.body.toString(Charsets.UTF_8).takeIf { it.isNotBlank() }
                    ?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()

    /** GET parameters: the `data` query parameter, percent-decoded once ('+' stays '+'). */
    private fun query(exchange: Exchange): JsonObject =
            exchange.query?.substringAfter("data=", "")?.takeIf { it.isNotBlank() }
                    ?.let { JsonParser.parseString(percentDecode(it)).asJsonObject } ?: JsonObject()

    private fun token() = (1..32).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    private fun now() = System.currentTimeMillis() / 1000

    // ------------------------------------------------------------------ login server

    private fun login(path: String, body: JsonObject): JsonObject {
        val insId = body.str("ins_id") ?: throw Failure(400, 104, "MISSING_PARAMETER")
        return when (path) {
            "instance-key.json" -> {
                if (body.str("app_id") !in apps) throw Failure(403, 410, "UNKNOWN_APPLICATION")
                ok(obj("ins_key" to token().also { instanceKeys[insId] = it }))
            }
            "nonce.json" -> {
                if (insId !in instanceKeys) throw Failure(401, 202, "INSTANCE_KEY_EXPIRED")
                ok(obj("nonce" to token().also { nonces[insId] = it }))
            }
            "access-token.json" -> {
                val key = instanceKeys[insId] ?: throw Failure(401, 202, "INSTANCE_KEY_EXPIRED")
                if (body.str("nonce") == null || nonces.remove(insId) != body.str("nonce")) throw Failure(400, 413, "INVALID_NONCE")
                val email = body.str("login")?.let { String(Base64.decodeBase64(it), Charsets.UTF_8) }
                when {
                    body.has("pswd") -> {
                        val user = data.users.map { it.asJsonObject }.firstOrNull { it.str("email").equals(email, ignoreCase = true) }
                        val password = try {
                            decryptPassword(body.str("pswd")!!, key, apps.getValue(body.str("app_id") ?: "").take(16))
                        } catch (e: Exception) {
                            null
                        }
                        if (user == null || password != user.str("password")) throw Failure(401, 401, "INVALID_LOGIN_OR_PASSWORD")
                        val code = token().also { passwordCodes[it] = user.str("email")!! }
                        ok(obj("access_token" to newSession(user.str("email"), user.str("name")), "pswd_code" to code))
                    }
                    body.has("pswd_code") -> {
                        val owner = passwordCodes[body.str("pswd_code")]
                        if (owner == null || !owner.equals(email, ignoreCase = true)) throw Failure(401, 305, "PASSWORD_CODE_EXPIRED")
                        val user = data.users.map { it.asJsonObject }.first { it.str("email") == owner }
                        ok(obj("access_token" to newSession(owner, user.str("name"))))
                    }
                    else -> ok(obj("access_token" to newSession(null, null)))
                }
            }
            "logout.json" -> {
                sessions.remove(body.str("access_token"))
                ok()
            }
            else -> throw Failure(404, 100, "NOT_FOUND")
        }
    }

    /**
     * The password the app encrypted with crypto.aes (key = the instance key, IV = the first 16
     * characters of the API key), decrypted with the same key and IV.
     */
    private fun decryptPassword(encrypted: String, instanceKey: String, iv: String): String =
            Cipher.getInstance("AES/CBC/PKCS5Padding")
                    .apply { init(Cipher.DECRYPT_MODE, crypto.aesKey(instanceKey), crypto.aesIv(iv)) }
                    .doFinal(Base64.decodeBase64(encrypted))
                    .toString(Charsets.UTF_8)

    private fun newSession(email: String?, name: String?): String =
            token().also { sessions[it] = Session(email, name, now() + tokenTtl) }

    // ------------------------------------------------------------------ listings API

    private fun api(exchange: Exchange, path: String): JsonObject {
        val method = exchange.method
        val p = if (method == "GET") query(exchange) else body(exchange)
        val parts = path.trim('/').split('/')
        if (parts == listOf("auth")) return facebookAuth(p)
        val session = sessions[p.str("access_token")]?.takeIf { it.expires > now() }
                ?: throw Failure(401, 301, "ACCESS_TOKEN_EXPIRED")
        val user = session.email
        fun logged(): String = user ?: throw Failure(403, 411, "USER_NOT_LOGGED")
        return when {
            parts[0] == "advertisements" && parts.size == 1 -> {
                val filter = p.objOrNull("filter") ?: JsonObject()
                p.int("category")?.let { filter.add("category", element(listOf(it))) }
                page(data.search(filter, p.int("order")), p, user, data.searchTitle(filter))
            }
            parts == listOf("advertisements", "counts") -> counts(p)
            parts[0] == "advertisements" && parts.size == 2 -> {
                val advert = parts[1].toIntOrNull()?.let { data.advertById[it] }
                        ?: throw Failure(404, 513, "ADVERTISEMENT_NOT_FOUND")
                ok(obj("advertisements" to listOf(detail(advert, user))))
            }
            parts == listOf("advertisements-map") -> ok(map(p.objOrNull("filter") ?: JsonObject()))
            parts == listOf("advertisements-map-slider") -> slider(p, user)
            parts == listOf("lookuptables", "version") ->
                ok(obj("version" to data.version, "project" to data.project, "type" to data.type))
            parts[0] == "lookuptables" && parts.size == 3 -> ok(obj("version" to data.version, "lookuptables" to when (parts[1]) {
                "parameters" -> data.parameters
                "categories" -> data.categories
                "parametervalues" -> data.parameterValues
                "categoryparameters" -> data.categoryParameters
                "parametercorelations" -> data.parameterCorelations
                "searchform" -> data.searchForm
                else -> throw Failure(404, 100, "NOT_FOUND")
            }))
            parts == listOf("locations") -> ok(obj("locations" to locations(p)))
            parts[0] == "static" && parts.size == 2 ->
                ok(data.staticPages.objOrNull(parts[1]) ?: throw Failure(404, 100, "NOT_FOUND"))
            parts == listOf("users", "advertisements", "observers") && method == "GET" -> favouritesPage(logged(), p)
            parts.take(3) == listOf("users", "advertisements", "observers") && parts.size == 4 -> {
                val id = advertId(parts[3])
                val favs = favourites.getOrPut(logged()) { LinkedHashMap() }
                if (method == "DELETE") favs.remove(id) else if (id !in favs) favs[id] = Favourite(now())
                ok()
            }
            parts.take(3) == listOf("users", "advertisements", "notes") && parts.size == 4 -> {
                val id = advertId(parts[3])
                val fav = favourites.getOrPut(logged()) { LinkedHashMap() }.getOrPut(id) { Favourite(now()) }
                fav.note = p.str("note")
                ok(obj("note" to fav.note))
            }
            parts.take(3) == listOf("push", "observers", "subscribe") && parts.size == 4 -> {
                val id = advertId(parts[3])
                val fav = favourites.getOrPut(logged()) { LinkedHashMap() }.getOrPut(id) { Favourite(now()) }
                fav.subscribed = method == "POST"
                ok(if (fav.subscribed) "ON" else "OFF")
            }
            parts == listOf("users", "account", "private") -> account(logged(), session)
            parts == listOf("users", "pushToken") -> {
                pushTokens[owner(user, p)] = p.str("reg_gcm") ?: throw Failure(400, 104, "MISSING_PARAMETER")
                ok()
            }
            parts == listOf("users", "logout") -> {
                pushTokens.remove(owner(user, p))
                ok()
            }
            parts[0] == "users" && parts.getOrNull(1) == "reporters" -> reporters(method, parts.getOrNull(2)?.toIntOrNull(), p, user)
            parts[0] == "users" && parts.size == 2 -> {
                val filter = p.objOrNull("filter") ?: JsonObject()
                page(data.search(filter, p.int("order")) { it.seller == parts[1] }, p, user, data.sellerByHash[parts[1]]?.name)
            }
            else -> throw Failure(404, 100, "NOT_FOUND")
        }
    }

    private fun owner(user: String?, p: JsonObject) = user ?: "hash:" + (p.str("hash") ?: p.str("ins_id"))

    private fun advertId(s: String): Int =
            s.toIntOrNull()?.takeIf { it in data.advertById } ?: throw Failure(404, 513, "ADVERTISEMENT_NOT_FOUND")

    private fun facebookAuth(p: JsonObject): JsonObject {
        val token = p.objOrNull("data")?.str("oauth_token")
        if (token != facebookToken) throw Failure(401, 306, "FACEBOOK_TOKEN_EXPIRED")
        val name = data.facebookUser.str("name")
        return ok(obj("nick" to name, "access_token" to newSession(data.facebookUser.str("email"), name)))
    }

    /** One page of adverts with the total count. */
    private fun page(found: List<Advert>, p: JsonObject, user: String?, title: String?): JsonObject {
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val limit = (p.int("limit") ?: PAGE).coerceIn(1, 100)
        val items = found.drop((page - 1) * limit).take(limit)
        return ok(obj("advertisements" to items.map { advert(it, user) }, "searchTitle" to title, "page" to page, "count" to found.size))
    }

    private fun photoUrl(id: Int, n: Int) = "${apiBaseUrl}photos/$id/$n.png"

    private fun displayStyle(a: Advert) = obj(
            "type" to a.display,
            "isPrivatePromo" to a.privatePromo,
            "previewPhotos" to if (a.display == "premium") (1 until minOf(a.photos, 4)).map { photoUrl(a.id, it) } else null
    )

    /** An advert as the lists show it. */
    private fun advert(a: Advert, user: String?) = obj(
            "id" to a.id.toString(),
            "title" to a.title,
            "content" to a.content,
            "price" to data.priceText(a),
            "priceText" to data.priceLines(a),
            "timestamp" to data.updated(a),
            "location" to data.loc(a.location)?.name,
            "street" to a.street,
            "displayStyle" to displayStyle(a),
            "highlight" to a.highlight,
            "hasObserver" to (user != null && favourites[user]?.containsKey(a.id) == true),
            "isFirm" to (data.sellerByHash[a.seller]?.isFirm == true),
            "photosCount" to a.photos,
            "videosCount" to (a.videos?.size() ?: 0),
            "photo" to if (a.photos > 0) photoUrl(a.id, 0) else null,
            "discountPercent" to a.discountPercent,
            "videos" to a.videos,
            "isNew" to data.isNew(a),
            "isActive" to a.isActive,
            "timeCreatedReal" to data.timeCreated(a)
    )

    private fun detail(a: Advert, user: String?): JsonObject {
        val seller = data.sellerByHash.getValue(a.seller)
        val town = data.loc(a.location)!!
        val position = data.position(a)
        val typeName = data.valueName[7000 to a.type] ?: ""
        val areaName = if (a.category / 10 == 3) "Land area" else "Usable area"
        val options = a.contentOptions.split(',').map { Listings.fold(it.trim()) }
        val extras = listOf(10060 to "balcony", 10050 to "cellar", 10100 to "lift", 10080 to "parking space", 10140 to "garden", 10110 to "garage")
                .filter { (_, name) -> name in options }
                .map { (id, name) -> obj("id" to id, "name" to name.replaceFirstChar { it.uppercase() }, "value" to "yes") }
        val fav = user?.let { favourites[it]?.get(a.id) }
        val sellerCount = data.adverts.count { it.seller == a.seller && it.isActive }
        return obj(
                "id" to a.id.toString(),
                "idCategory" to a.category,
                "title" to a.title,
                "categoryName" to data.categoryName[a.category],
                "price" to data.priceText(a),
                "priceForSquareMeter" to data.pricePerMeter(a),
                "priceText" to data.priceLines(a),
                "discountPercent" to a.discountPercent,
                "content" to a.content,
                "contentExtend" to a.contentExtend,
                "contentOptions" to a.contentOptions,
                "timestamp" to data.updated(a),
                "location" to obj(
                        "name" to town.name,
                        "street" to a.street,
                        "districtName" to data.district(a)?.name,
                        "gps" to obj("latitude" to position.lat, "longitude" to position.lon),
                        "streetview" to a.streetview?.let {
                            obj("latitude" to position.lat, "longitude" to position.lon,
                                    "heading" to it["heading"], "pitch" to it["pitch"], "zoom" to it["zoom"])
                        }
                ),
                "isActive" to a.isActive,
                "displayStyle" to displayStyle(a),
                "topToolTip" to if (a.display == "top") "This advert is shown at the top of the results." else null,
                "priceNote" to if (a.type == 1) "Price incl. VAT" else "Energy costs not included",
                "highlight" to a.highlight,
                "hasObserver" to (fav != null),
                "url" to "https://www.listings.example/detail/${a.id}",
                "photos" to (0 until a.photos).map { obj("photo" to photoUrl(a.id, it), "order" to it, "isPreview" to (it == 0)) },
                "parameters" to listOfNotNull(
                        obj("id" to 7000, "name" to "Type", "value" to typeName),
                        data.valueName[7 to a.condition]?.let { obj("id" to 7004, "name" to "Condition", "value" to it) },
                        obj("id" to 7005, "name" to areaName, "value" to "${a.area} m²"),
                        obj("id" to 7006, "name" to "Category", "value" to data.categoryName[a.category])
                ) + extras,
                "headlineParams" to listOf(
                        obj("codename" to "area", "name" to areaName, "value" to "${a.area} m²"),
                        obj("codename" to "type", "name" to "Type", "value" to typeName)
                ),
                "user" to obj("name" to seller.name, "advertisementCount" to sellerCount, "hash" to seller.hash, "rating" to seller.rating),
                "addresses" to listOf(seller.address.deepCopy().apply {
                    add("contacts", seller.contacts)
                    seller.brokers?.let { b -> add("brokers", b.deepCopy().apply { addProperty("photo", "${apiBaseUrl}photos/broker/${seller.hash}.png") }) }
                }),
                "isObserverSubscribed" to (fav?.subscribed == true),
                "similarSearch" to obj("category" to (data.categoryParent[a.category]?.takeIf { it != 0 } ?: a.category), "filter" to obj(
                        "param3" to a.type,
                        "location" to listOfNotNull(data.district(a)?.id),
                        "exclude" to listOf(a.id))),
                "showSellerAdvertisements" to (sellerCount > 1),
                "project" to a.project?.let { data.projectById[it] }?.let { pr ->
                    obj("advertisementsCount" to data.adverts.count { it.project == pr.id && it.isActive },
                            "dateCompletion" to pr.dateCompletion,
                            "idProject" to pr.id,
                            "photo" to "${apiBaseUrl}photos/project/${pr.id}.png",
                            "price" to pr.price,
                            "state" to pr.state,
                            "title" to pr.title)
                },
                "videos" to a.videos
        )
    }

    private fun favouritesPage(user: String, p: JsonObject): JsonObject {
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val favs = favourites[user].orEmpty().entries.sortedByDescending { it.value.added }
        return ok(obj("page" to page, "count" to favs.size, "advertisements" to favs.drop((page - 1) * PAGE).take(PAGE).map { (id, fav) ->
            advert(data.advertById.getValue(id), user).apply { fav.note?.let { addProperty("note", it) } }
        }))
    }

    private fun account(user: String, session: Session): JsonObject {
        val known = data.users.map { it.asJsonObject }.firstOrNull { it.str("email") == user }
        return ok(obj(
                "name" to (known?.str("name") ?: session.name ?: user),
                "gdprRemoveUrl" to "https://www.listings.example/account/remove",
                "gdprExportUrl" to "https://www.listings.example/account/export",
                "addresses" to (known?.get("addresses") ?: JsonArray())
        ))
    }

    /** Adverts counted per request and a price histogram (buckets 5000 wide, key = lower bound). */
    private fun counts(p: JsonObject): JsonObject {
        val requests = p["counts"]?.asJsonArray ?: throw Failure(400, 104, "MISSING_PARAMETER")
        return ok(obj("counts" to requests.map { it.asObj()!! }.map { request ->
            val found = data.search(request.objOrNull("filter") ?: JsonObject(), null)
            obj("name" to request.str("name"), "count" to found.size, "histogram" to (request["histogram"]?.asJsonArray ?: JsonArray()).map { h ->
                val histogram = h.asObj()!!
                val field: (Advert) -> Int = if (histogram.str("field") == "param11") Advert::area else Advert::price
                obj("name" to histogram.str("name"), "buckets" to found.groupBy { field(it) / BUCKET * BUCKET }.toSortedMap()
                        .map { (key, list) -> obj("key" to key, "doc_count" to list.size) })
            })
        }))
    }

    private fun locations(p: JsonObject): List<JsonObject> {
        val filter = p.objOrNull("filter") ?: JsonObject()
        val limit = p.int("limit") ?: 100
        val found = when {
            filter.has("ids") -> filter.ints("ids")!!.mapNotNull { data.loc(it) }
            filter.has("keyword") -> {
                val keyword = Listings.fold(filter.str("keyword") ?: "").trim()
                data.locations.filter { Listings.fold(it.name).contains(keyword) }
                        .sortedWith(compareBy({ !Listings.fold(it.name).startsWith(keyword) }, { it.level }, { it.name }))
            }
            else -> {
                val point = Gps(filter.double("lat") ?: 0.0, filter.double("lon") ?: 0.0)
                val radiusKm = (filter.double("radius") ?: 300000.0) / 1000
                val level = data.levelOf(filter.str("type"))
                data.locations.filter { it.level == level }
                        .map { it to Listings.distanceKm(point, Gps(it.lat, it.lon)) }
                        .filter { it.second <= radiusKm }
                        .sortedBy { it.second }
                        .map { it.first }
            }
        }
        return found.take(limit).map { obj("id" to it.id, "type" to data.typeOf(it), "name" to it.name, "gps" to obj("latitude" to it.lat, "longitude" to it.lon)) }
    }

    // ---- map

    private class Viewport(val swLat: Double, val swLon: Double, val neLat: Double, val neLon: Double) {
        fun contains(g: Gps) = g.lat in swLat..neLat && g.lon in swLon..neLon
    }

    private fun viewport(filter: JsonObject): Viewport {
        val v = filter.objOrNull("viewport") ?: throw Failure(400, 104, "MISSING_PARAMETER")
        return Viewport(v.double("south-west-lat")!!, v.double("south-west-lon")!!, v.double("north-east-lat")!!, v.double("north-east-lon")!!)
    }

    /** Grid cell size in degrees at a zoom: about 48 screen points. */
    private fun cell(zoom: Int) = 360.0 / (1 shl zoom) * 48 / 256

    /**
     * The adverts of the map: those with an exact position inside the viewport, grouped by town
     * below zoom 14 (location clusters) and by grid cell from zoom 14 on (geohash clusters, or
     * street clusters when every advert of the cell stands at one point); a group of one is a
     * price-label marker.
     */
    private fun map(filter: JsonObject): JsonObject {
        val view = viewport(filter)
        val zoom = filter.double("zoom")?.toInt() ?: 12
        val found = data.search(filter.withoutLocation(), null)
        val placed = found.filter { it.gps != null && view.contains(it.gps) }
        val groups: Map<String, List<Advert>> =
                if (zoom < 14) placed.groupBy { "location:${it.location}" }
                else placed.groupBy { "geohash:$zoom:${Math.floor(it.gps!!.lon / cell(zoom)).toLong()}:${Math.floor(it.gps.lat / cell(zoom)).toLong()}" }
        val clusters = JsonArray()
        val markers = JsonArray()
        groups.forEach { (key, list) ->
            if (list.size == 1) {
                val a = list[0]
                markers.add(obj("map-id" to "advertisement:${a.id}", "lat" to a.gps!!.lat, "lon" to a.gps.lon,
                        "label" to shortPrice(a), "type" to "priceLabel"))
            } else {
                val samePoint = list.all { it.gps!!.lat == list[0].gps!!.lat && it.gps.lon == list[0].gps!!.lon }
                val id = if (key.startsWith("geohash") && samePoint) "street:${list[0].gps!!.lat}:${list[0].gps!!.lon}" else key
                clusters.add(obj(
                        "map-id" to id,
                        "count" to list.size,
                        "lat" to list.map { it.gps!!.lat }.average(),
                        "lon" to list.map { it.gps!!.lon }.average(),
                        "viewport" to obj(
                                "south-west-lat" to list.minOf { it.gps!!.lat } - 0.002,
                                "south-west-lon" to list.minOf { it.gps!!.lon } - 0.002,
                                "north-east-lat" to list.maxOf { it.gps!!.lat } + 0.002,
                                "north-east-lon" to list.maxOf { it.gps!!.lon } + 0.002),
                        "type" to id.substringBefore(':')
                ))
            }
        }
        return obj("clusters" to clusters, "advertisements" to markers,
                "countOfAdsWithoutExactLocation" to found.count { it.gps == null && view.contains(data.position(it)) })
    }

    /** The adverts behind one map id (see [map]), a page at a time; count = adverts in this page. */
    private fun slider(p: JsonObject, user: String?): JsonObject {
        val filter = p.objOrNull("filter") ?: JsonObject()
        val view = viewport(filter)
        val mapId = filter.str("map-id") ?: throw Failure(400, 104, "MISSING_PARAMETER")
        val key = mapId.split(':')
        val belongs: (Advert) -> Boolean = when {
            mapId == NO_LOCATION_MAP_ID -> { a -> a.gps == null && view.contains(data.position(a)) }
            key[0] == "advertisement" -> { a -> a.id.toString() == key[1] }
            key[0] == "location" -> { a -> a.gps != null && view.contains(a.gps) && a.location.toString() == key[1] }
            key[0] == "geohash" && key.size == 4 -> { a ->
                val size = cell(key[1].toInt())
                a.gps != null && Math.floor(a.gps.lon / size).toLong().toString() == key[2] && Math.floor(a.gps.lat / size).toLong().toString() == key[3]
            }
            key[0] == "street" && key.size == 3 -> { a -> a.gps != null && a.gps.lat.toString() == key[1] && a.gps.lon.toString() == key[2] }
            else -> throw Failure(404, 100, "NOT_FOUND")
        }
        val found = data.search(filter.withoutLocation(), null, belongs)
        val page = (p.int("page") ?: 1).coerceAtLeast(1)
        val limit = (p.int("limit") ?: PAGE).coerceIn(1, 100)
        val items = found.drop((page - 1) * limit).take(limit)
        return ok(obj("advertisements" to items.map { advert(it, user) }, "page" to page, "count" to items.size))
    }

    private fun JsonObject.withoutLocation() = deepCopy().apply { remove("location") }

    private fun shortPrice(a: Advert): String = when {
        a.price >= 1000000 -> String.format(java.util.Locale.US, "%.1f M €", a.price / 1000000.0)
        a.price >= 1000 -> "${a.price / 1000}k €"
        else -> "${a.price} €"
    } + if (a.type == 1) "" else "/m"

    // ---- saved searches

    private fun reporters(method: String, id: Int?, p: JsonObject, user: String?): JsonObject {
        val hash = p.str("hash")?.takeIf { it.isNotEmpty() }
        fun mine(r: Reporter) = if (user != null) r.ownerEmail == user else hash != null && r.ownerHash == hash
        fun find(): Reporter = reporters.firstOrNull { it.id == id && mine(it) } ?: throw Failure(404, 514, "REPORTER_NOT_FOUND")
        fun hashReply(h: String?) = ok(obj("hash" to if (user == null) h else null))
        return when {
            method == "GET" && id == null -> ok(obj("reporters" to reporters.filter(::mine).sortedByDescending { it.id }.map { r ->
                val found = search(r)
                obj("name" to r.name,
                        "id" to r.id,
                        "email" to Base64.encodeBase64String(r.email.toByteArray()),
                        "pushNotificationsEnabled" to r.push,
                        "emailNotificationsEnabled" to r.emailEnabled,
                        "emailNotificationsFrequency" to r.frequency,
                        "search" to searchJson(r),
                        "is_enabled" to true,
                        "lastTimeRequested" to r.lastRequested,
                        "changedAdsCount" to found.count { data.updated(it) > r.lastRequested },
                        "count" to found.size,
                        "advertisements" to found.take(5).map { a ->
                            obj("id" to a.id.toString(), "title" to a.title, "content" to a.content, "price" to data.priceText(a),
                                    "displayStyle" to displayStyle(a), "timestamp" to data.updated(a), "location" to data.loc(a.location)?.name,
                                    "photo" to if (a.photos > 0) photoUrl(a.id, 0) else null, "timeCreatedReal" to data.timeCreated(a))
                        })
            }))
            method == "GET" -> {
                val r = find()
                val page = (p.int("page") ?: 1).coerceAtLeast(1)
                if (page == 1) {
                    r.previousRequested = r.lastRequested
                    r.lastRequested = now()
                }
                val found = search(r, p.int("order"))
                val limit = (p.int("limit") ?: PAGE).coerceIn(1, 100)
                ok(obj("advertisements" to found.drop((page - 1) * limit).take(limit).map { advert(it, user) },
                        "name" to r.name,
                        "email" to Base64.encodeBase64String(r.email.toByteArray()),
                        "count" to found.size,
                        "search" to searchJson(r),
                        "pushNotificationsEnabled" to r.push,
                        "emailNotificationsEnabled" to r.emailEnabled,
                        "emailNotificationsFrequency" to r.frequency,
                        "page" to page,
                        "lastTimeRequested" to r.previousRequested))
            }
            method == "POST" -> {
                val ownerHash = if (user == null) hash ?: token() else null
                val r = Reporter(nextReporterId++, user, ownerHash, "", "", false, false, 0, emptyList(), JsonObject(), now(), now())
                update(r, p)
                reporters.add(r)
                ok(obj("hash" to ownerHash, "count" to search(r).size, "idReporter" to r.id))
            }
            method == "PUT" -> hashReply(find().also { update(it, p) }.ownerHash)
            method == "DELETE" -> hashReply(find().also { reporters.remove(it) }.ownerHash)
            else -> throw Failure(404, 100, "NOT_FOUND")
        }
    }

    private fun update(r: Reporter, p: JsonObject) {
        r.name = p.str("name") ?: throw Failure(400, 104, "MISSING_PARAMETER")
        r.email = p.str("email")?.let { String(Base64.decodeBase64(it), Charsets.UTF_8) } ?: ""
        r.push = p.bool("pushNotificationsEnabled") ?: false
        r.emailEnabled = p.bool("emailNotificationsEnabled") ?: false
        r.frequency = p.int("emailNotificationsFrequency") ?: 0
        val search = p.objOrNull("search")
        r.categories = search?.ints("category") ?: emptyList()
        r.filter = search?.objOrNull("filter") ?: JsonObject()
    }

    /** The saved search's filter with its categories in it, as the app reads a filter back. */
    private fun searchJson(r: Reporter) = obj("category" to r.categories, "filter" to r.filter.deepCopy().apply {
        if (r.categories.isNotEmpty()) add("category", element(r.categories))
    })

    private fun search(r: Reporter, order: Int? = 1) = data.search(searchJson(r)["filter"].asJsonObject, order)

    companion object {
        private const val API = "/v1.3/"
        private const val LOGIN = "/login/v1.0/"
        private const val PAGE = 15
        private const val BUCKET = 5000
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        /** The map id the app sends for the adverts without an exact location (Map.kt). */
        private const val NO_LOCATION_MAP_ID = "eyJ0eXBlIjoiYWR2ZXJ0c05vbG9jYXRpb24ifQ=="

        /** Starts the server on 127.0.0.1 at [port] (0 = any free port). */
        fun start(port: Int = 0): StandInServer {
            val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = true } }
            val server = StandInServer(socket, executor)
            executor.execute {
                while (!socket.isClosed) {
                    val client = try {
                        socket.accept()
                    } catch (e: java.io.IOException) {
                        break
                    }
                    executor.execute { server.serve(client) }
                }
            }
            return server
        }

        /** Percent-decodes once, as UTF-8; '+' is left alone. */
        fun percentDecode(s: String): String {
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%' && i + 2 < s.length && s.substring(i + 1, i + 3).toIntOrNull(16) != null) {
                    out.write(s.substring(i + 1, i + 3).toInt(16))
                    i += 3
                } else {
                    out.write(c.toString().toByteArray(Charsets.UTF_8))
                    i++
                }
            }
            return out.toString("UTF-8")
        }

        /** A plain light-grey 64×48 PNG, the photo of every advert. */
        val PLACEHOLDER_PNG: ByteArray by lazy {
            val width = 64
            val height = 48
            val raw = ByteArrayOutputStream()
            repeat(height) {
                raw.write(0)
                repeat(width) { raw.write(byteArrayOf(0xD8.toByte(), 0xDC.toByte(), 0xE0.toByte())) }
            }
            val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val compressed = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
            fun chunk(type: String, body: ByteArray): ByteArray {
                val crc = CRC32().apply { update(type.toByteArray()); update(body) }.value
                return int32(body.size.toLong()) + type.toByteArray() + body + int32(crc)
            }
            val header = int32(width.toLong()) + int32(height.toLong()) + byteArrayOf(8, 2, 0, 0, 0)
            byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) +
                    chunk("IHDR", header) + chunk("IDAT", compressed.toByteArray()) + chunk("IEND", ByteArray(0))
        }

        private fun int32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    }
}

/** Runs the stand-in alone: `StandInServerKt [port]` (default 8080), until the process is stopped. */
fun main(args: Array<String>) {
    val server = StandInServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in listings API: ${server.apiBaseUrl}")
    println("Stand-in login server: ${server.loginBaseUrl}")
    Thread.currentThread().join()
}
