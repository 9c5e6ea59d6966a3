/*
 * Wraps a span of time counted in milliseconds.
 */
package units

data class Duration(val ms: Long)
