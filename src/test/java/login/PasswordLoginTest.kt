/*
 * Runs login against a server function that answers by the last path segment of each request and
 * records every request it gets. logIn calls login with fixed API data, instance key and id, email
 * and password. It runs the single part of the returned IO and casts its result to
 * AppEvent.LoggedIn. The tests check the order of the requests, the fields of the token request
 * body, and how a refused first request ends the login.
 */
package login

import api.PropError
import app.AppEvent
import com.google.gson.JsonParser
import crypto.aes
import functional.Either
import http.Http
import http.HttpError
import http.toHttpError
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordLoginTest {

    private val sent = mutableListOf<Http>()

    /**
     * The list is a field, so each test starts with a fresh one.
     */
    private fun server(replies: Map<String, Pair<Int, String>>): (Http) -> Either<HttpError, Response> = { request ->
        sent += request
        val (status, body) = replies.getValue(request.url.pathSegments.last())
        val response = Response.Builder()
            .request(Request.Builder().url(request.url).build())
            .protocol(Protocol.HTTP_1_1).code(status).message("m")
            .body(body.toResponseBody())
            .build()
        if (response.isSuccessful) Either.Value(response) else Either.Error(response.toHttpError())
    }

    private fun Http.bodyJson() =
        JsonParser.parseString(Buffer().also { (this as Http.Post).body!!.writeTo(it) }.readUtf8()).asJsonObject

    private fun logIn(http: (Http) -> Either<HttpError, Response>) =
        login(null, http, ApiData("dev"), InstanceKey("ik"), InstanceId("ins"), "a@b.sk", "secret")
            .second.parts.single()() as AppEvent.LoggedIn

    @Test
    fun takesANonceThenSendsTheEncryptedPasswordForATokenAndItsPasswordCode() {
        val event = logIn(server(mapOf(
            "nonce.json" to (200 to """{"data":{"nonce":"n1"}}"""),
            "access-token.json" to (200 to """{"data":{"access_token":"tok","pswd_code":"pc"}}""")
        )))

        assertEquals(Either.Value(LoginType.Azet(SessionData("a@b.sk", AccessToken("tok"), PasswordCode("pc")))), event.result)
        // The nonce request comes first, and its nonce goes into the token request.
        assertEquals(listOf("nonce.json", "access-token.json"), sent.map { it.url.pathSegments.last() })
        val token = sent[1].bodyJson()
        assertEquals("n1", token["nonce"].asString)
        // login holds a fixed encoded value, not the email as typed.
        assertEquals("YUBiLnNr", token["login"].asString)
        // The password is the aes output for the instance key, the password and the same IV
        // argument used in CryptoTest.
        assertEquals(aes("ik", "secret", "YOUR_API_KEY"), token["pswd"].asString)
        // hash is 64 characters long, the hex length of a 32-byte digest; its content is not
        // checked.
        assertEquals(64, token["hash"].asString.length)
    }

    @Test
    fun aRefusedNonceEndsTheLoginWithThatError() {
        val event = logIn(server(mapOf("nonce.json" to (401 to """{"code":9,"status":"BAD"}"""))))

        // Only the nonce request was made: the refusal stops the flow before the token request.
        assertEquals(1, sent.size)
        val error = (event.result as Either.Error).value
        // A 401 with body code 9 maps to Uncategorized, and the login returns it unchanged inside
        // PropError.Http.
        assertTrue(error is PropError.Http && error.e is HttpError.Uncategorized)
    }
}
