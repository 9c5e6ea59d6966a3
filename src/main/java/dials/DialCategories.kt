/*
 * Bundles a list of DialCategory items with a code, status and version.
 */
package dials

data class DialCategories(val code: Int, val status: String, val version: String, val lookUpTables: List<DialCategory>)
