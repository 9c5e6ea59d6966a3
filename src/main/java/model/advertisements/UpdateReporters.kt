/*
 * Immutable value holding a numeric code, status text and nullable hash.
 */
package model.advertisements

data class UpdateReporters(val code: Int,
                           val status: String,
                           val hash: String?)
