/*
 * A key under a parent Json, resolved only when a value is read.
 */
package json

public data class JsonPath(val parent: Json, val key: String) : Json
