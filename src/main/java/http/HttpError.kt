/*
 * Models HTTP failures as a closed set of throwable cases. Transport cases carry only a message,
 * while response cases carry the status code, headers and optional body, and build their message
 * with the shared formatter in the companion object. Because the type is sealed, callers can match
 * every case exhaustively.
 */
package http

import okhttp3.Headers

sealed class HttpError : Throwable {
    /**
     * The private constructors mean only the cases nested below can extend this type.
     */
    private constructor(message: String, cause: Throwable?) : super(message, cause)
    private constructor(message: String) : super(message)
    private constructor() : super()

    data class NetworkUnreachable(override val message: String) : HttpError(message)
    data class ConnectionProblem(override val message: String, override val cause: Throwable?) : HttpError(message, cause)
    data class Timeout(override val message: String) : HttpError(message)
    data class BadResponse(val code: Int, val headers: Headers, val body: String?) :
        HttpError(formatErrorMessage(code, headers, body))
    data class Unauthorized(val code: Int, val headers: Headers, val body: String?) :
        HttpError(formatErrorMessage(code, headers, body))
    data class ServerError(val code: Int, val headers: Headers, val body: String?) :
        HttpError(formatErrorMessage(code, headers, body))
    data class UserInteraction(val code: Int, val headers: Headers, val body: String?) :
        HttpError(formatErrorMessage(code, headers, body))

    data class Uncategorized(val code: Int, val headers: Headers, val body: String?) :
        HttpError(formatErrorMessage(code, headers, body))
    data class UserCanceled(val code: Int, val headers: Headers, val body: String?) :
        HttpError(formatErrorMessage(code, headers, body))

    data class Login(val status: Int) : HttpError("STATUS CODE: $status")
    /**
     * This is a singleton built with no message, so its message is null.
     */
    object LimitExceeded : HttpError()

    object MissingParameter : HttpError()

    companion object {
        // With code 404 and a null body, the message ends with "BODY: null", since string
        // interpolation prints null as text.
        fun formatErrorMessage(code: Int, headers: Headers, body: String?): String =
            "HTTP CODE: $code \nHEADERS:$headers \nBODY: $body"
    }
}
