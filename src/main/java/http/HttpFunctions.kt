/*
 * Runs OkHttp requests and turns their failures into HttpError values inside an Either.
 * performHttp checks connectivity, builds the request from the Http variant and returns the open
 * Response on success. On failure, toHttpError reads the JSON body's "code" and "status" fields
 * and maps them, with the HTTP status, to an error category. The PropError and Either properties
 * then test for specific Login codes.
 */
package http

import api.PropError

import com.google.gson.JsonNull
import com.google.gson.JsonParser

import functional.Either
import functional.error
import functional.value

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder

import json.JsonBuilder
import json.JsonRoot
import json.get
import json.int
import json.nullString
import json.string

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

fun jsonBody(block: JsonBuilder.() -> Unit): RequestBody =
  RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), JsonBuilder().apply(block).toString())

/**
 * When the check returns false, nothing is sent and NetworkUnreachable is returned.
 */
fun performHttp(hasConnectionCheck: () -> Boolean, client: OkHttpClient, request: Http): Either<HttpError, Response> {
  val NO_ADDITIONAL_INFORMATION = "No more information"

  try {
    if (hasConnectionCheck()) {
      val requestBuilder = Request.Builder().url(request.url).headers(request.headers)
      // A null body on Post or Put throws here, and the generic catch below reports that as
      // ConnectionProblem.
      val builtRequest = when (request) {
        is Http.Post -> requestBuilder.post(request.body!!)
        is Http.Put -> requestBuilder.put(request.body!!)
        is Http.Get -> requestBuilder.get()
        is Http.Delete -> requestBuilder.delete(request.body)
      }
      val response = client.newCall(builtRequest.build()).execute()
      // A successful response is returned open, and the caller must close it. toHttpError()
      // reads and closes the body.
      return if (response.isSuccessful) response.value() else response.toHttpError().error()
    } else {
      return HttpError.NetworkUnreachable(NO_ADDITIONAL_INFORMATION).error()
    }
  } catch (e: SocketTimeoutException) {
    // Caught ahead of the generic Exception handler, which would otherwise also match a timeout.
    return HttpError.Timeout("${e.javaClass}: ${e.message ?: NO_ADDITIONAL_INFORMATION}").error()
  } catch (e: Exception) {
    // Only a ConnectException whose cause message contains "unreachable" counts as
    // NetworkUnreachable. Any other exception becomes ConnectionProblem and keeps its cause.
    return if (e is ConnectException && e.cause?.message?.contains("unreachable") == true)
      HttpError.NetworkUnreachable("${e.javaClass}: ${e.message ?: NO_ADDITIONAL_INFORMATION}").error()
    else
      HttpError.ConnectionProblem("${e.javaClass}: ${e.message ?: NO_ADDITIONAL_INFORMATION}", e.cause).error()
  }
}

// Maps the HTTP status and the "code"/"status" fields of the JSON body to an HttpError
fun Response.toHttpError(): HttpError {
  // A body that is not JSON reads as JSON null; the body is closed either way.
  val root = JsonRoot(try { JsonParser().parse(body?.charStream()) } catch (e: Exception) { JsonNull.INSTANCE } finally { body?.close() })

  // A missing or non-integer "code" becomes 0. That value matches no branch below, so it ends in
  // Uncategorized unless the HTTP status or the "status" field decides first.
  val code = try {
    root["code"].int
  } catch (e: Throwable) {
    0
  }

  val status = try {
    root["status"].string
  } catch (e: Throwable) {
    ""
  }

  // Order matters: HTTP status 500 or more wins over the body fields. For example, HTTP 503 with
  // body code 104 gives ConnectionProblem, not MissingParameter.
  return when {
    this.code >= 500 -> HttpError.ConnectionProblem(message, null)
    status.contains("LIMIT_EXCEEDED") -> HttpError.LimitExceeded
    // Codes 104 and 105 also lie in 100..105 below, but this branch is reached first.
    code == 104 || code == 105 -> HttpError.MissingParameter
    code == 501 || code in 510..512 -> HttpError.ServerError(this.code, headers, root.element.nullString)
    code == 700 || code == 416 -> HttpError.UserInteraction(this.code, headers, root.element.nullString)
    code == 402 || code in 410..415 -> HttpError.Unauthorized(this.code, headers, root.element.nullString)
    code == 422 -> HttpError.UserCanceled(code, headers, root.element.nullString)
    // Login keeps the body code, which the properties below compare with 202, 301, 302, 305 and
    // 306.
    code == 202 || code in 301..302 || code in 305..306-> HttpError.Login(code)
    code in 513..515 || code in 100..105 || code == 610 -> HttpError.BadResponse(this.code, headers, root.element.nullString)
    else -> HttpError.Uncategorized(this.code, headers, root.element.nullString)
  }
}

/**
 * A value result is never expired.
 */
val <T> Either<PropError, T>.isExpiredToken get() = (this as? Either.Error)?.value?.isExpiredToken ?: false

val <T> Either<PropError, T>.isExpiredPwdCode get() = (this as? Either.Error)?.value?.isExpiredPwdCode ?: false

val <T> Either<PropError, T>.isExpiredFBToken get() = (this as? Either.Error)?.value?.isExpiredFBToken ?: false

val PropError.isExpiredToken get() = this is PropError.Http && e is HttpError.Login && e.status == 301

val PropError.isExpiredPwdCode get() = this is PropError.Http && e is HttpError.Login && e.status == 305

val PropError.isExpiredFBToken get() = this is PropError.Http && e is HttpError.Login && e.status == 306

val PropError.instanceKeyAlreadyExists get() = this is PropError.Http && e is HttpError.Login && e.status == 302

/**
 * BadResponse carries the HTTP status, so onError runs only for an HTTP 404 in that category.
 * Every other case returns null.
 */
fun <V> PropError.onBadResponse(onError: (HttpError.BadResponse) -> V?): V? {
  if (this is PropError.Http) {
    if (e is HttpError.BadResponse && e.code == 404) {
      return onError(e)
    }
  }
  return null
}

/**
 * Uses let without ?., so a value result gives null, fails the is check and yields false.
 */
val <T> Either<PropError, T>.isExpiredInstanceKey get() = (this as? Either.Error)?.value.let {
  it is PropError.Http && it.e is HttpError.Login && it.e.status == 202
}

fun <T> Either<PropError, T>.instanceKeyAlreadyExists() = (this as? Either.Error)?.value?.instanceKeyAlreadyExists ?: false

fun String.urlEncode() = URLEncoder.encode(this, "UTF-8")

@Throws(IOException::class)
fun ResponseBody.copy(limit: Long): ResponseBody {
  // request(limit) is true once limit bytes are buffered, so a body of limit bytes or more throws.
  // Otherwise the buffer is cloned, which leaves the original source unread.
  source().let {
    if (it.request(limit)) throw IOException("body too long!")
    return ResponseBody.create(contentType(), contentLength(), it.buffer().clone())
  }
}
