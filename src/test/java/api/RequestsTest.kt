/*
 * Checks the requests that adverts, lastAdverts, addToFavourite and removeFromFavourite build:
 * their URLs under BuildConfig.API_BASE_URL, the JSON that listings carry in the data query
 * parameter, and the JSON bodies of the favourite calls. Two session triples are compared: portal,
 * an Azet login whose JSON carries a login field and token, and anonymous, an Unauthorized token
 * with no login field.
 */
package api

import login.AccessToken
import login.ApiData
import login.InstanceId
import login.LoginType
import login.PasswordCode
import login.SessionData
import model.FilterItem
import model.FirebaseToken
import model.ImageDimensions
import model.Sort
import model.advertisements.AdvertisementId
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import sk.azet.nehnutelnosti.BuildConfig

class RequestsTest {

    private val portal = Triple(ApiData("dev"), InstanceId("ins"),
        LoginType.Azet(SessionData("a@b.sk", AccessToken("tok"), PasswordCode("pc"))))
    private val anonymous = Triple(ApiData("dev"), InstanceId("ins"), LoginType.Unauthorized(AccessToken("anon")))

    @Test
    fun advertListCarriesSessionPagingThumbAndTheFilterAsAnObject() {
        // The expected JSON shows how items are written: category pairs give only their second
        // numbers, as strings; a range with a null upper bound keeps only from; and a Select with
        // no value is left out entirely.
        val filter = mapOf(
            "category" to FilterItem.Category("category", listOf(1 to 10, 1 to 11)),
            "price" to FilterItem.RangeFromTo("price", 1000, null),
            "rooms" to FilterItem.Select("rooms", null)
        )
        val request = adverts(2, filter, Sort.newestByActualization, portal, ImageDimensions(320, 240))

        assertEquals(BuildConfig.API_BASE_URL + "advertisements/", request.url.toString().substringBefore("?"))
        assertEquals(
            """{"login":"YUBiLnNr","access_token":"tok","app_id":"YOUR_APP_ID","dev_id":"dev","ins_id":"ins",""" +
                """"page":2,"thumb":"MzIwLzI0MC8x","limit":15,"filter":{"category":["10","11"],"price":{"from":1000}}}""",
            request.url.queryParameter("data")
        )
        // Sort.newest adds "order":1 to the JSON, while newestByActualization above adds no order
        // key at all.
        val sorted = adverts(1, emptyMap(), Sort.newest, anonymous, ImageDimensions(320, 240))
        assertEquals("""{"access_token":"anon","app_id":"YOUR_APP_ID","dev_id":"dev","ins_id":"ins","order":1,""" +
                """"page":1,"thumb":"MzIwLzI0MC8x","limit":15,"filter":{}}""", sorted.url.queryParameter("data"))
        // lastAdverts uses a limit of 10 where adverts uses 15, and a MultiSelect writes its ids
        // as JSON numbers, not strings.
        val latest = lastAdverts(2, FilterItem.MultiSelect("ids", arrayOf(3L, 5L)), Sort.newest, anonymous, ImageDimensions(320, 240))
        assertEquals("""{"access_token":"anon","app_id":"YOUR_APP_ID","dev_id":"dev","ins_id":"ins","page":2,"thumb":"MzIwLzI0MC8x",""" +
                """"limit":10,"filter":{"ids":[3,5]}}""", latest.url.queryParameter("data"))
    }

    @Test
    fun favouritesArePostedAndDeletedWithTheSessionInTheBody() {
        // The FirebaseToken passed to the add call appears in its body as reg_gcm; the remove call
        // passes null and its body has no reg_gcm.
        val add = addToFavourite(AdvertisementId("42"), anonymous, FirebaseToken("push", true))
        val remove = removeFromFavourite(AdvertisementId("42"), portal, null)

        assertEquals(BuildConfig.API_BASE_URL + "users/advertisements/observers/42", add.url.toString())
        assertEquals(add.url, remove.url)
        assertEquals("""{"app_id":"YOUR_APP_ID","dev_id":"dev","ins_id":"ins","reg_gcm":"push","access_token":"anon"}""",
            Buffer().also { add.body!!.writeTo(it) }.readUtf8())
        assertEquals("""{"app_id":"YOUR_APP_ID","dev_id":"dev","ins_id":"ins","login":"YUBiLnNr","access_token":"tok"}""",
            Buffer().also { remove.body!!.writeTo(it) }.readUtf8())
    }
}
