/*
 * Closed set of failure kinds carried on the Error side of Either results.
 */
package api

import http.HttpError

sealed class PropError {
    data class Http(val e: HttpError) : PropError()
    data class Parsing(val message: String, val source: String) : PropError()
    data class DBError(val message: String) : PropError()
    data class SharedPreferencesError(val key: String): PropError()
}
