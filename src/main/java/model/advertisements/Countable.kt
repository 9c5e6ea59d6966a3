/*
 * Declares one read-only count property for implementing types to expose.
 */
package model.advertisements

interface Countable {
	val count: Int
}
