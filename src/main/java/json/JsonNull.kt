/*
 * Passed to the builder's rangeTo to write a literal null.
 */
package json

public object JsonNull
