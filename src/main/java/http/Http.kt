/*
 * Describes an HTTP request whose method is picked by subclass, all sharing a URL and headers that
 * default to empty. Post, Put and Delete may carry a body, while Get cannot.
 */
package http

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.RequestBody

sealed class Http(val url: HttpUrl, val headers: Headers) {
    class Post(url: HttpUrl, headers: Headers = Headers.headersOf(), val body: RequestBody? = null): Http(url, headers)
    class Put(url: HttpUrl, headers: Headers = Headers.headersOf(), val body: RequestBody? = null): Http(url, headers)
    class Get(url: HttpUrl, headers: Headers = Headers.headersOf()): Http(url, headers)
    class Delete(url: HttpUrl, headers: Headers = Headers.headersOf(), val body: RequestBody? = null): Http(url, headers)
}
