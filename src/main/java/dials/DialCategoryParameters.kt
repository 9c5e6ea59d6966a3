/*
 * Bundles a list of DialCategoryParameter items with a code, status and version.
 */
package dials

data class DialCategoryParameters(val code: Int,
                          val status: String,
                          val version: String,
                          val lookUpTables: List<DialCategoryParameter>)
