/*
 * Start of a Json chain, holding the Gson element that lookups begin from.
 */
package json

import com.google.gson.JsonElement

public data class JsonRoot(val element: JsonElement) : Json
