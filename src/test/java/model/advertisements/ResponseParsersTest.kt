/*
 * Tests that the advertisement response parsers turn server JSON into model objects, and that the
 * loaders fire the requests those models need. Each test builds JSON text with the advert and
 * advertList helpers and wraps it with json. It then calls one parser or loader and checks the
 * resulting Either. The loader tests replace HTTP with a lambda that records each request and
 * answers with canned bodies. Running the effect's single part makes the loader issue its requests
 * synchronously, so the test can check what was asked for.
 */
package model.advertisements

import api.PropError
import app.AppEvent
import com.google.gson.JsonParser
import filter.parseHistogramInfo
import functional.Either
import functional.State
import http.Http
import http.HttpError
import json.JsonRoot
import login.AccessToken
import login.ApiData
import login.InstanceId
import login.LoginType
import model.ContactsTypes
import model.Frequency
import model.ReporterAuth
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URI

class ResponseParsersTest {

    /**
     * Wraps Gson's parse tree in JsonRoot, the input type that every parser here takes.
     */
    private fun json(text: String) = JsonRoot(JsonParser.parseString(text))

    private fun advert(id: Int, style: String = "basic") = """{"id":"$id","title":"Flat $id","content":"c","price":"100 000 €",
        "priceText":["100 000 €"],"timestamp":1500000000,"location":"Bratislava","highlight":false,"hasObserver":true,
        "isFirm":false,"photosCount":4,"photo":"http://img.example/$id.jpg","discountPercent":5,
        "displayStyle":{"type":"$style","previewPhotos":["http://img.example/p.jpg"]},"timeCreatedReal":"2017-07-14 04:40:00"}"""

    /**
     * Wraps count adverts in a list answer. Only the first advert gets the "top" style. The
     * "count" field is always 40, whatever the list size, while "page" is taken as given.
     */
    private fun advertList(count: Int, page: Int) =
        """{"code":200,"data":{"advertisements":[${(1..count).joinToString(",") { advert(it, if (it == 1) "top" else "basic") }}],"page":$page,"count":40}}"""

    @Test
    fun advertListMapsFieldsAndFullPageAllowsMore() {
        // A page holding exactly ADVERTS_LIMIT adverts is expected to allow loading more. The page
        // and count fields are expected to come through unchanged.
        val full = (parseAdvertisements(json(advertList(ADVERTS_LIMIT, 2))) as Either.Value).value
        assertTrue(full.canLoadMore)
        assertEquals(2, full.page)
        assertEquals(40, full.count)
        // The answer has no title field, so the search title is expected to be empty rather than
        // missing.
        assertEquals("", full.searchTitle)
        val first = full.advertisements.first()
        assertEquals(AdvertisementId("1"), first.id)
        // The style "top" is expected to set top and leave premium false.
        assertTrue(first.top)
        assertFalse(first.premium)
        assertEquals(4, first.photosCount)
        // The JSON has no video count, so it is expected to default to 0.
        assertEquals(0, first.videosCount)
        assertEquals(listOf("http://img.example/p.jpg"), first.highlightPhotos)
        assertEquals(URI("http://img.example/1.jpg"), first.photo)

        // Three adverts, fewer than the limit, mean there is nothing more to load.
        assertFalse((parseAdvertisements(json(advertList(3, 3))) as Either.Value).value.canLoadMore)
        // a map pin's slider: a full page of its 40 adverts has more after it
        val key = AdvertFromMapKey(emptyMap(), 12f, Viewport(48.0, 17.0, 48.3, 17.3))
        assertTrue((parseAdvertsFromMapForSlider(key, MapID("location:1"), json(advertList(ADVERTS_LIMIT, 1))) as Either.Value).value.canLoadMore)
        // An advert that has only an id lacks required fields, so the whole list is expected to
        // fail as a parsing error.
        val broken = parseAdvertisements(json("""{"data":{"advertisements":[{"id":"1"}],"page":1,"count":1}}"""))
        assertTrue((broken as Either.Error).value is PropError.Parsing)
    }

    @Test
    fun detailIsLoadedWithTheAdvertsOfItsSimilarSearch() {
        val detail = """{"code":200,"data":{"advertisements":[{"id":"7","idCategory":3,"title":"House","categoryName":"Houses",
            "price":"200 000 €","priceText":[],"content":"c","contentExtend":"e","contentOptions":"o","timestamp":1500000000,
            "location":{"name":"Nitra","gps":{"latitude":48.3,"longitude":18.1},"streetview":{"latitude":48.3,"longitude":18.1,"heading":1,"pitch":2,"zoom":3}},
            "isActive":true,"displayStyle":{"type":"premium"},"topToolTip":"tip","highlight":false,"hasObserver":false,
            "url":"http://portal.example/7","photos":[{"photo":"http://img.example/7.jpg","order":1,"isPreview":true}],
            "parameters":[],"headlineParams":[],"user":{"name":"Agent","advertisementCount":3,"hash":"h","rating":{"percentage":90.0,"count":2}},
            "addresses":[{"city":"Nitra","zip":"949","street":"Main","streetNo":"1","contacts":[{"type":1,"value":"0900"}]}],
            "isObserverSubscribed":false,"similarSearch":{"category":3,"filter":{}},"showSellerAdvertisements":true,
            "project":{"advertisementsCount":2,"idProject":9,"photo":"p","price":"1","state":"s","title":"t"}}]}}"""
        val requested = mutableListOf<String>()
        // Records each path and answers every request with 200 and a JSON body. A path ending in
        // /7/ gets the detail body. Any other path gets a list of two adverts, which stands for
        // the similar search.
        val http: (Http) -> Either<HttpError, Response> = { request ->
            requested += request.url.encodedPath
            val body = if (request.url.encodedPath.endsWith("/7/")) detail else advertList(2, 1)
            Either.Value(Response.Builder().request(Request.Builder().url(request.url).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(body.toResponseBody("application/json".toMediaType())).build())
        }
        val auth = Triple(ApiData("device"), InstanceId("instance"), LoginType.Unauthorized(AccessToken("token")))
        val id = AdvertisementId("7")

        // The loader returns the Loading state at once. The requests happen only when the effect's
        // part is run on the next line.
        val (state, effect) = loadAdvertisementDetail(id, null, http, auth, AppEvent.LoadDetail(id))
        assertEquals(State.Loading, state)
        val loaded = effect.parts.single()() as AppEvent.DetailLoaded
        val advert = (loaded.result as Either.Value).value

        // There are two requests: one for the detail and one for the adverts of its similarSearch.
        assertEquals(2, requested.size)
        assertTrue(advert.premium && advert.active && advert.showSellerAdvertisements)
        assertEquals("tip", advert.tooltip)
        // The JSON latitude 48.3 is compared as the Float 48.3f, so the parsed location keeps it
        // as a Float.
        assertEquals(48.3f, advert.location.latitude)
        assertEquals(3, advert.location.streetView?.zoom)
        assertEquals(URI("http://img.example/7.jpg"), advert.photos.single().url)
        assertEquals(DevelopersProjectId(9), advert.project?.idProject)
        assertEquals(ContactsTypes.TELEPHONE, advert.addresses.single().contacts.single().type)
        // The similar-search filter is expected to be kept as the raw JSON text of the
        // similarSearch object, not as a parsed model.
        assertEquals("""{"category":3,"filter":{}}""", advert.similarAdvertFilter)
        // These ids come from the two-advert list that the fake HTTP returns for the second
        // request.
        assertEquals(listOf("1", "2"), advert.similarAdvertList.map { it.id.value })
    }

    @Test
    fun savedSearchesDecodeEmailFrequencyAndSearch() {
        // The email field is sent encoded and is expected to come out as the plain address
        // asserted below.
        val reporters = """{"code":200,"status":"OK","data":{"reporters":[{"name":"Flats","id":4,"email":"YUBiLmV4YW1wbGU=",
            "pushNotificationsEnabled":true,"emailNotificationsFrequency":3,"search":{"filter":{"category":[3]}},
            "is_enabled":true,"lastTimeRequested":1500000000,"count":12,
            "advertisements":[{"id":"5","title":"t","content":"c","price":"1","timestamp":1500000000,"displayStyle":{"type":"premium"}}]}]}}"""
        val reporter = (parseReporters(json(reporters)) as Either.Value).value.data.single()
        assertEquals(ReporterId(4), reporter.id)
        assertEquals("a@b.example", reporter.email)
        // The frequency code 3 is expected to map to ONCE_A_WEEK.
        assertEquals(Frequency.ONCE_A_WEEK, reporter.emailNotificationsFrequency)
        // The list entry has no emailNotificationsEnabled key, so it is expected to be false even
        // though push notifications are on.
        assertFalse(reporter.emailNotificationsEnabled)
        // Only the inner "filter" object of "search" is kept, as JSON text.
        assertEquals("""{"category":[3]}""", reporter.searches)
        assertTrue(reporter.isEnabled)
        assertTrue(reporter.advertisements.single().premium)

        val detail = """{"code":200,"status":"OK","data":{"advertisements":[${advert(1)}],"name":"Flats","email":"YUBiLmV4YW1wbGU=",
            "count":1,"search":{"filter":{"category":[3]}},"pushNotificationsEnabled":true,"emailNotificationsEnabled":true,
            "emailNotificationsFrequency":1,"page":3}}"""
        val loaded = (parseReporterDetail(ReporterId(4), json(detail)) as Either.Value).value
        val adverts = loaded.data
        assertEquals(ReporterId(4), adverts.reporterId)
        // The frequency code 1 is expected to map to ASAP.
        assertEquals(Frequency.ASAP, adverts.emailNotificationsFrequency)
        // The answer says page 3, and the parsed page is expected to be 4, one past the page
        // received.
        assertEquals(4, adverts.page)

        // a refresh replaces the list, so it asks for the first page again, not the next one
        val asked = mutableListOf<String?>()
        val auth = ReporterAuth.Logged(ApiData("device"), InstanceId("instance"), LoginType.Unauthorized(AccessToken("token")))
        // The fake HTTP records the JSON "data" query parameter and then fails with a timeout. The
        // error does not matter here; only the request sent is checked.
        refreshReporterAdvertisements(loaded, ReporterId(4), auth, { asked += it.url.queryParameter("data"); Either.Error(HttpError.Timeout("")) },
            AppEvent.RefreshReportersDetail(ReporterId(4))).second.parts.single()()
        // The query text is passed as the assertion message, so a failure prints what was actually
        // sent.
        assertTrue(asked.single(), asked.single()!!.contains("\"page\":1}"))
    }

    @Test
    fun noteAndHistogramAnswersKeepTheirStatusText() {
        val note = parseNoteToFavourites(json("""{"code":200,"status":"OK","data":{"note":"Call after six"}}"""))
        // The note answer is expected to keep its code and status text next to the note.
        assertEquals(NotesForFavourites(200, "OK", "Call after six"), (note as Either.Value).value)
        val histogram = parseHistogramInfo(json("""{"code":200,"status":"OK","data":{"counts":[]}}"""))
        assertEquals("OK", (histogram as Either.Value).value.status)
    }
}
