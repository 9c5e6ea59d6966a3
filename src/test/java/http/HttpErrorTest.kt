/*
 * Checks how toHttpError reads an OkHttp error response from its status and from the code in its
 * JSON body, and how the Either helpers classify the result. Responses are built in memory around
 * one fixed request and message. failed wraps the mapped error in PropError.Http inside an
 * Either.Error, the shape that isExpiredToken and the other flags read.
 */
package http

import api.PropError
import functional.Either
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpErrorTest {

    private fun response(status: Int, body: String) = Response.Builder()
        .request(Request.Builder().url("http://localhost/").build())
        .protocol(Protocol.HTTP_1_1).code(status).message("m")
        .body(body.toResponseBody())
        .build()

    private fun failed(status: Int, body: String): Either<PropError, Unit> =
        Either.Error(PropError.Http(response(status, body).toHttpError()))

    @Test
    fun bodyCodesMapToTheErrorsTheAppActsOn() {
        // With status 400 the body code decides: 301 is an expired token, 305 an expired password
        // code, and 202 an expired instance key.
        assertTrue(failed(400, """{"code":301,"status":"EXPIRED"}""").isExpiredToken)
        assertTrue(failed(400, """{"code":305,"status":"EXPIRED"}""").isExpiredPwdCode)
        assertTrue(failed(400, """{"code":202,"status":"EXPIRED"}""").isExpiredInstanceKey)
        // onBadResponse hands the bad-response case to the lambda. Its code is the HTTP status,
        // 404, not the body's 513.
        assertEquals(404, response(404, """{"code":513,"status":"NOT_FOUND"}""").toHttpError()
            .let { PropError.Http(it).onBadResponse { bad -> bad.code } })
        // Status 429 maps to the LimitExceeded object itself.
        assertEquals(HttpError.LimitExceeded, response(429, """{"code":1,"status":"LIMIT_EXCEEDED"}""").toHttpError())
        // the HTTP status wins over the body code from 500 up
        assertTrue(response(503, """{"code":301,"status":"x"}""").toHttpError() is HttpError.ConnectionProblem)
        // Body code 9 under status 401 matches nothing and falls to Uncategorized.
        assertTrue(response(401, """{"code":9,"status":"x"}""").toHttpError() is HttpError.Uncategorized)
    }
}
